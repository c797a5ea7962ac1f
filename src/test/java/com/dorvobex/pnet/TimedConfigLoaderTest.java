/*
 * Tests TimedConfigLoader through a subclass that records the JSON given to applyConfig and the
 * Runnable given to schedule, instead of acting on them. The constructor applies JSON stored in
 * util.prefs under the config key. Using the creation-time key and the TTL, it decides whether to
 * schedule a task that stores a new time and logs a report; forceadd skips both steps. Each test
 * starts from cleared prefs.
 */
package com.dorvobex.pnet;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimedConfigLoaderTest {

    /**
     * The config key and its creation-time key; the name cfg is what the checked log lines
     * contain.
     */
    private static final conf.ConfigKey CFG = new conf.ConfigKey("cfg"), CREATED = new conf.ConfigKey("cfg_created");

    // a caller's loader: keeps what it is given
    static class Loader extends TimedConfigLoader {
        JSONObject applied;
        Runnable scheduled;

        Loader(int ttl, boolean forceadd) {
            super(CFG, CREATED, ttl, forceadd);
        }

        @Override
        public void schedule(Runnable runnable) {
            scheduled = runnable;
        }

        @Override
        public void applyConfig(JSONObject configJson) {
            applied = configJson;
        }
    }

    @Before
    public void clear() {
        util.prefs.clear();
        util.errorLog.set_is_debug(false);  // lines keep their tag
    }

    /**
     * The text after the last newline is the most recent log line.
     */
    private static String lastLog() {
        String logs = util.errorLog.get_recent_logs();
        return logs.substring(logs.lastIndexOf('\n') + 1);
    }

    @Test
    public void storedJsonIsApplied() {
        util.prefs.set(CFG, "{\"a\":1}");
        // Valid stored JSON reaches applyConfig during construction; an empty string applies
        // nothing, and malformed JSON is logged with the key and the JSONException class name.
        assertEquals(1, new Loader(3600000, false).applied.optInt("a"));
        util.prefs.set(CFG, "");
        assertNull(new Loader(3600000, false).applied);
        util.prefs.set(CFG, "{a");
        Loader malformed = new Loader(3600000, false);
        assertNull(malformed.applied);
        assertTrue(util.errorLog.get_recent_logs().contains(" cfg org.json.JSONException"));
    }

    @Test
    public void taskStoresTimeWhenMissingOrOld() {
        Loader first = new Loader(3600000, false);
        // With no creation time stored, the scheduled task writes its own time and logs a report
        // without an age.
        first.scheduled.run();
        assertEquals(((RetryTask) first.task).time, util.prefs.getLong(CREATED));
        assertTrue(lastLog().endsWith(" report cfg"));

        // A creation time three hours old with a one-hour TTL: the task replaces it and reports
        // the age as 3h0m.
        long old = System.currentTimeMillis() - 3 * 3600000;
        util.prefs.set(CREATED, old);
        Loader later = new Loader(3600000, false);
        later.scheduled.run();
        assertTrue(util.prefs.getLong(CREATED) > old);
        assertTrue(lastLog().endsWith(" report cfg 3h0m"));

        // The time stored just above is fresh, so a new loader schedules nothing.
        assertNull(new Loader(3600000, false).scheduled);
    }

    @Test
    public void forceaddSkipsLoadAndSchedule() {
        util.prefs.set(CFG, "{\"a\":1}");
        // With forceadd true, the stored JSON is not applied and no task is scheduled.
        Loader loader = new Loader(3600000, true);
        assertNull(loader.applied);
        assertNull(loader.scheduled);
    }
}
