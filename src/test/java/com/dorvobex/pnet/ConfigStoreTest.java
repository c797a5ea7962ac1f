package com.dorvobex.pnet;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void firstStart() throws Exception {
        field(ConfigStore.class, "instance").set(null, null);
        util.settings.clear();
        ((ArrayList<?>) field(zerr.class, "m_logs").get(util.errorLog)).clear();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static JSONObject json(ConfigStore cs) throws Exception {
        return (JSONObject) field(ConfigStore.class, "json").get(cs);
    }

    @Test
    public void firstStartStoresDeviceIdWithItsSource() throws Exception {
        ConfigStore cs = ConfigStore.getInstance(app);
        assertFalse(Build.SERIAL.isEmpty());
        assertEquals(Build.SERIAL, util.settings.getString(conf.DEVICE_ID));
        assertEquals(Build.SERIAL, json(cs).getString("" + conf.DEVICE_ID));
        // the source's name is a hidden string (""), so it is kept in the JSON only
        assertEquals("", json(cs).getString("" + conf.DEVICE_ID_SOURCE));
    }

    @Test
    public void setStoresRefusesASecondExpiringIdAndDefersLastSaved() throws Exception {
        ConfigStore cs = ConfigStore.getInstance(app);
        cs.set(conf.SID, "sid2");
        assertEquals("sid2", json(cs).getString("" + conf.SID));
        assertEquals("sid2", util.settings.getString(conf.SID));

        String guid = util.settings.getString(conf.GUID);
        String logs = util.errorLog.get_recent_logs();
        cs.set(conf.GUID, "other");
        assertEquals(guid, json(cs).getString("" + conf.GUID));
        assertEquals(guid, util.settings.getString(conf.GUID));
        assertNotEquals(logs, util.errorLog.get_recent_logs());

        long saved = util.settings.getLong(conf.LAST_SAVED);
        cs.set(conf.LAST_SAVED, saved + 60000L);
        assertEquals(saved, util.settings.getLong(conf.LAST_SAVED));
    }

    @Test
    public void rebuildWithoutVersionCountsAndReportsAtSetCounts() throws Exception {
        util.settings.set(conf.REBUILD_COUNT, 1);
        ConfigStore.getInstance(app);
        assertEquals(2, util.settings.getInt(conf.REBUILD_COUNT));
        assertTrue(util.settings.getInt(conf.GUUID) > 0);
        assertNotNull(util.settings.getString(conf.GUID));
        assertTrue(util.errorLog.get_recent_logs().contains("report 01"));

        firstStart();
        util.settings.set(conf.REBUILD_COUNT, 3);
        ConfigStore.getInstance(app);
        assertEquals(4, util.settings.getInt(conf.REBUILD_COUNT));
        assertFalse(util.errorLog.get_recent_logs().contains("report 03"));
    }

    @Test
    public void persistedBackupRestores() throws Exception {
        ConfigStore cs = ConfigStore.getInstance(app);
        // the hidden file name leaves the backup path at the files folder: point it at a readable file
        String path = new File(app.getFilesDir(), "backup").getPath();
        field(ConfigStore.class, "backupPath").set(cs, path);
        cs.set(conf.SID, "restored");
        String written = json(cs).toString();
        assertEquals(written, util.decrypt(util.decode(util.readFile(path))));

        field(ConfigStore.class, "json").set(cs, new JSONObject());
        Method initialise = ConfigStore.class.getDeclaredMethod("initialise", android.content.Context.class);
        initialise.setAccessible(true);
        assertEquals(true, initialise.invoke(cs, app));
        assertEquals(written, json(cs).toString());

        new FileOutputStream(path).close();  // a backup with no text: logged, and the settings rebuilt
        util.settings.set(conf.REBUILD_COUNT, 3);
        assertEquals(true, initialise.invoke(cs, app));
        assertEquals(4, util.settings.getInt(conf.REBUILD_COUNT));
    }
}
