package com.dorvobex.pnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.PowerManager;

import java.lang.reflect.Field;

import com.dorvobex.pnet.BatteryTracker.BatterySample;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// The battery action and extra names are hidden (blank): level and scale are both the extra "".
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BatteryTrackerTest.Traffic.class)
public class BatteryTrackerTest {

    // Robolectric's TrafficStats has no per-uid counts (-1 each): this one gives the app's received bytes
    @Implements(TrafficStats.class)
    public static class Traffic {
        static long rx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() throws Exception {
        util.config.clear();
        util.appState.clear();
        util.settings.clear();
        util.errorLog.set_is_debug(false);  // lines keep their tag
        staticField("sessionActive").set(null, false);
        staticField("lastStatus").set(null, null);
        DefaultSettings.options = new JSONObject();
    }

    private static Field staticField(String name) throws Exception {
        Field f = BatteryTracker.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void levelIsRatioOfIntentExtras() {
        assertEquals(0.5f, BatteryTracker.ratio(1, 2), 0);
        assertEquals(-1f, BatteryTracker.ratio(-1, 2), 0);
        assertEquals(-1f, BatteryTracker.ratio(1, 0), 0);
        assertEquals(-1f, BatteryTracker.recordLevel(null, util.appState), 0);
        Intent battery = new Intent("").putExtra("", 40);
        assertEquals(1f, BatteryTracker.recordLevel(battery, util.appState), 0);
        BatteryTracker.recordIntent(battery);
        assertEquals(1f, util.appState.getFloat(state.KEY_LEVEL), 0);
    }

    @Test
    public void startTrackingAndClearStats() {
        BatteryTracker.startTracking(app);
        assertTrue(util.appState.getBoolean(state.KEY_CHARGING, false));
        conf.Key[] last = {conf.LAST_TIMESTAMP, conf.LAST_LEVEL, conf.LAST_DATA_USAGE};
        for (conf.Key k : last) util.config.set(k, 5L);
        BatteryTracker.clearStats(app);
        assertFalse(util.appState.getBoolean(state.KEY_CHARGING, false));
        for (conf.Key k : last) assertFalse(util.config.contains("" + k));
    }

    @Test
    public void handleBatteryIntentKeepsSamplesInSession() {
        Intent battery = new Intent("").putExtra("", 80);
        app.sendStickyBroadcast(battery);
        Traffic.rx = 1000;
        BatteryTracker.handleBatteryIntent(battery, app);
        assertEquals(1f, util.appState.getFloat(state.KEY_LEVEL), 0);
        assertFalse(util.config.contains("" + conf.LAST_TIMESTAMP));

        util.settings.set(conf.DEFAULT_SETTINGS, "{\"\":true}");
        BatteryTracker.updateStatus(app);
        BatteryTracker.handleBatteryIntent(battery, app);  // level rose from none: unusable, kept
        assertEquals(1f, util.config.getFloat(conf.LAST_LEVEL), 0);
        assertEquals(1000, util.config.getLong(conf.LAST_DATA_USAGE));
        Traffic.rx = 1000 + 200 * 1048576L;  // data grew over 100 MB: unusable, replaces it
        BatteryTracker.handleBatteryIntent(battery, app);
        assertEquals(Traffic.rx, util.config.getLong(conf.LAST_DATA_USAGE));
        // usable, but level == scale: the level never falls, so nothing is folded in or kept
        Traffic.rx += 1048576;
        BatteryTracker.handleBatteryIntent(battery, app);
        assertEquals(Traffic.rx - 1048576, util.config.getLong(conf.LAST_DATA_USAGE));
        assertEquals(0, util.config.getInt(conf.SAMPLE_COUNT));
    }

    private static BatterySample sample(long t, float level, long data) {
        return new BatterySample(t, level, data);
    }

    @Test
    public void badSamplesAreRejected() {
        long t = 1000000;
        BatterySample last = sample(t, 0.5f, 1000);
        assertNull(sample(t + 1000, 0.48f, 2000).describeRejection(last));
        // level rose, fell by over 3%, time went back, over 6 hours, data shrank, data grew over 100 MB
        for (BatterySample s : new BatterySample[]{sample(t + 1000, 0.6f, 2000), sample(t + 1000, 0.4f, 2000),
                sample(t - 1000, 0.5f, 2000), sample(t + 7 * 3600000, 0.5f, 2000),
                sample(t + 1000, 0.5f, 0), sample(t + 1000, 0.5f, 200 * 1048576L)}) {
            assertNotNull(s.describeRejection(last));
        }
        // a bad time, level or data: rejected alone and as the last sample
        for (BatterySample s : new BatterySample[]{sample(-1, 0.5f, 0), sample(t, -1f, 0),
                sample(t, 2f, 0), sample(t, 0.5f, -2)}) {
            assertNotNull(s.describeRejection(null));
            assertNotNull(sample(t, 0.5f, 1000).describeRejection(s));
        }
    }

    @Test
    public void statusTextIsSummaryOrLastStatus() throws Exception {
        util.config.set(conf.SAMPLE_COUNT, 2);
        for (conf.Key k : new conf.Key[]{conf.DRAIN_RATE, conf.AVERAGE_DRAIN_RATE, conf.MAX_DRAIN_RATE}) {
            util.config.set(k, 0.02f);
        }
        util.config.set(conf.AVERAGE_DATA_RATE, 4096L);
        assertEquals("", BatteryTracker.getStatusText());  // hidden format: blank, no error text
        BatteryTracker.updateStatus(app);
        assertEquals("", staticField("lastStatus").get(null));
        staticField("lastStatus").set(null, "off");
        assertEquals("off", BatteryTracker.getStatusText());

        // a session that starts drops the old status; power saving ends it
        util.settings.set(conf.DEFAULT_SETTINGS, "{\"\":true}");
        BatteryTracker.updateStatus(app);
        assertNotEquals("off", BatteryTracker.getStatusText());
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        BatteryTracker.updateStatus(app);
        assertEquals(false, staticField("sessionActive").get(null));
    }

    @Test
    public void checkBatteryStateWithoutStickyIntentReports() {
        BatteryTracker.startTracking(app);
        BatteryTracker.checkBatteryState(app, util.appState);
        assertFalse(util.appState.getBoolean(state.KEY_CHARGING, false));
        String logs = util.errorLog.get_recent_logs();
        assertTrue(logs.substring(logs.lastIndexOf('\n') + 1).endsWith(" report"));
    }
}
