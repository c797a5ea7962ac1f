package com.dorvobex.pnet;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingSchedulerTest {
    private static final long HOUR = 3600000L;

    @Before
    @After
    public void reset() throws Exception {
        PingScheduler.stop();
        util.SecureStore.clear();
        clearLogs();
    }

    private static void clearLogs() throws Exception {
        ((ArrayList<?>) field(zerr.class, "m_logs").get(util.errorLog)).clear();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Timer timer() throws Exception {
        return (Timer) field(PingScheduler.class, "timer").get(null);
    }

    private static String logs() {
        return util.errorLog.get_recent_logs();
    }

    // switched on, with a state saved the given hours ago and that many starts since
    private static void savedState(int starts, long hours) {
        util.SecureStore.putBoolean("" + conf.pingSchedulerEnabled, true);
        util.SecureStore.set(conf.pingStartId, (long) util.currentStartId());
        util.SecureStore.set(conf.pingStartTime, System.currentTimeMillis() - hours * HOUR);
        util.SecureStore.set(conf.pingCount, 0);
        util.settings.set(conf.START_ID, util.currentStartId() + starts);
    }

    @Test
    public void startSavesTheCurrentStateOnlyWhenSwitchedOn() throws Exception {
        PingScheduler.start();
        assertNull(timer());
        assertFalse(util.SecureStore.contains("" + conf.pingStartTime));

        util.SecureStore.putBoolean("" + conf.pingSchedulerEnabled, true);
        long now = System.currentTimeMillis();
        PingScheduler.start();
        assertNotNull(timer());
        assertEquals(util.currentStartId(), util.SecureStore.getLong(conf.pingStartId));
        assertTrue(util.SecureStore.getLong(conf.pingStartTime) >= now);

        PingScheduler.stop();
        util.SecureStore.set(conf.pingStartId, -1L);
        PingScheduler.start();
        assertNull(timer());
        assertTrue(logs().contains(" report"));
    }

    @Test
    public void checkReportsStartsPerHourAtPowersOfTwo() throws Exception {
        savedState(8, 3);
        PingScheduler.start();
        assertFalse(logs().contains("report"));
        assertEquals(3, util.SecureStore.getInt(conf.pingCount));

        reset();
        savedState(8, 4);
        PingScheduler.start();
        assertTrue(logs(), logs().contains("report 004 2"));
        assertEquals(4, util.SecureStore.getInt(conf.pingCount));

        // a second check in the same hour, and the next one n ms after it
        PingScheduler.stop();
        clearLogs();
        long t0 = System.currentTimeMillis();
        PingScheduler.restart(200);
        Timer next = timer();
        while (timer() == next && System.currentTimeMillis() - t0 < 5000) Thread.sleep(10);
        assertNotSame(next, timer());
        assertTrue(System.currentTimeMillis() - t0 >= 200);
        assertFalse(logs().contains("report"));
    }

    @Test
    public void stopCancelsTheTimer() throws Exception {
        util.SecureStore.putBoolean("" + conf.pingSchedulerEnabled, true);
        PingScheduler.start();
        Timer running = timer();
        PingScheduler.stop();
        assertNull(timer());
        assertThrows(IllegalStateException.class, () -> running.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }
}
