package com.dorvobex.pnet;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        util.settings.remove(conf.REPORT_SETTINGS);
    }

    private static String lastLog() {
        String[] lines = util.errorLog.get_recent_logs().split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void valuesOfEachTypeAreSharedPersistedAndLoaded() {
        conf a = new conf(app, "kv"), b = new conf(app, "kv");
        SharedPreferences sp = app.getSharedPreferences("kv", 0);
        a.clear();
        a.putBoolean("b", true);
        a.putFloat("f", 1.5f);
        a.putInt("i", 7);
        a.putLong("l", 8L);
        a.putString("s", "v");
        assertTrue(b.getBoolean("b", false));
        assertEquals(1.5f, b.getFloat("f", 0f), 0f);
        assertEquals(7, b.getInt("i", 0));
        assertEquals(8L, b.getLong("l", 0L));
        assertEquals("v", b.getString("s", null));
        assertEquals(Arrays.asList(true, 1.5f, 7, 8L, "v"), Arrays.asList(sp.getBoolean("b", false),
                sp.getFloat("f", 0f), sp.getInt("i", 0), sp.getLong("l", 0L), sp.getString("s", null)));
        b.remove("i");
        assertEquals(-1, a.getInt("i", -1));
        assertFalse(sp.contains("i"));
        a.clear();
        assertTrue(sp.getAll().isEmpty());
        assertEquals(Arrays.asList(false, 2f, 3L, "d"), Arrays.asList(b.getBoolean("b", false), b.getFloat("f", 2f),
                b.getLong("l", 3L), b.getString("s", "d")));
        // a store's map is made once per file: a fresh file loads what its SharedPreferences hold
        app.getSharedPreferences("fresh", 0).edit().putInt("i", 3).putString("s", "x").commit();
        conf fresh = new conf(app, "fresh");
        assertEquals(3, fresh.getInt("i", 0));
        assertEquals("x", fresh.getString("s", null));
    }

    @Test
    public void observerHearsPutsAndRemovesUntilRemovedOrUnregistered() {
        conf s = new conf(app, "obs");
        s.clear();
        List<String> heard = new ArrayList<>();
        SettingsStore.ChangeObserver o = new SettingsStore.ChangeObserver() {
            @Override
            public void on_changed(String key, Object value) {
                heard.add(key + "=" + value);
            }
        };
        s.addListener(o);
        s.putInt("a", 1);
        new conf(app, "obs").putString("b", "x");
        s.remove("a");
        assertEquals(Arrays.asList("a=1", "b=x", "a=null"), heard);
        s.removeListener(o);
        s.putInt("a", 2);
        s.addListener(o);
        s.unregister();
        s.putInt("a", 3);
        assertEquals(3, heard.size());
    }

    @Test
    public void nullPutIsRefusedWithWarning() {
        conf s = new conf(app, "nul");
        s.putString("s", "v");
        s.putInt("i", 1);
        util.getLogger("mark").notice("m");
        s.putString("s", null);
        s.putInt("i", null);
        assertEquals("v", s.getString("s", null));
        assertEquals(1, s.getInt("i", 0));
        String[] lines = util.errorLog.get_recent_logs().split("\n");
        assertTrue(lines[lines.length - 3].endsWith(" mark m") && lines[lines.length - 2].endsWith(" report"));
        assertTrue(lines[lines.length - 1].endsWith(" report"));
    }

    @Test
    public void valueIsReportedOnlyWhenReportingEnabled() {
        conf s = new conf(app, "rep");
        s.putInt("r", 1);
        util.settings.putBoolean("" + conf.REPORT_SETTINGS, true);
        s.putInt("r", 2);
        String logs = util.errorLog.get_recent_logs();
        assertFalse(logs.contains(" r=1 "));
        assertTrue(lastLog().endsWith(" report  r=2 Integer"));
    }

    @Test
    public void typedCallsShareStringKeyedValues() {
        conf c = new conf(app, "typed");
        c.clear();
        c.set(conf.MAX_THREADS, 5);
        c.set(conf.THREADS_CHECK_TIME, 9L);
        c.set(conf.DRAIN_RATE, 1.5f);
        c.set(conf.GUID, "g");
        assertEquals(5, c.getInt("" + conf.MAX_THREADS, 0));
        assertEquals(9L, c.getLong("" + conf.THREADS_CHECK_TIME, 0L));
        assertEquals(1.5f, c.getFloat("" + conf.DRAIN_RATE, 0f), 0f);
        assertEquals("g", c.getString("" + conf.GUID, null));
        c.putInt("" + conf.MAX_TASKS, 4);
        c.putLong("" + conf.LAST_TIMESTAMP, 6L);
        c.putFloat("" + conf.MAX_DRAIN_RATE, 2.5f);
        assertEquals(Arrays.asList(4, 4, 6L, 2.5f, "g"), Arrays.asList(c.getInt(conf.MAX_TASKS),
                c.getIntOrDefault(conf.MAX_TASKS, 1), c.getLong(conf.LAST_TIMESTAMP), c.getFloat(conf.MAX_DRAIN_RATE), c.getString(conf.GUID)));
        c.remove(conf.MAX_TASKS);
        c.remove(conf.GUID);
        assertEquals(1, c.getIntOrDefault(conf.MAX_TASKS, 1));
        assertEquals("d", c.getString(conf.GUID, "d"));
        assertFalse(c.isEnabled(conf.NETWORK_OVERRIDE));
        c.putBoolean("" + conf.NETWORK_OVERRIDE, true);
        assertTrue(c.isEnabled(conf.NETWORK_OVERRIDE));
    }
}
