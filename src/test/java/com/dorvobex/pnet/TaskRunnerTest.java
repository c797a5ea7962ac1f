/*
 * Exercises TaskRunner.startThread: the task runs on a thread named after its type, failures and
 * time-limit overruns are written to util.errorLog, and every twentieth call stores peak thread
 * and task counts in util.settings. TaskRunner keeps static state, a call counter and a
 * pendingTasks map, which the tests read by reflection. setUp resets that state together with the
 * settings and whitelist, and tearDown clears buildName. Assertions read the last lines of the
 * shared log, so the order of logging inside a test matters.
 */
package com.dorvobex.pnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {
    // a log line of TaskRunner's logger: its tag and formats are hidden (blank), so only the date shows
    private static final String BLANK_LINE = "[-\\d]+ [:.\\d]+";

    @Before
    public void setUp() throws Exception {
        // The counter reset makes the twentieth-call cadence count from this test's first call;
        // the cleared settings and whitelist give every test the same start.
        util.buildName = null;
        DefaultSettings.whitelist.clear();
        util.settings.clear();
        ((AtomicInteger) field("callCounter")).set(0);
    }

    @After
    public void tearDown() {
        util.buildName = null;
    }

    /**
     * Reads a private static field of TaskRunner; get(null) works only because the field is
     * static.
     */
    private static Object field(String name) throws Exception {
        Field f = TaskRunner.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * String.split drops trailing empty strings, so this returns the last non-empty log line.
     */
    private static String lastLog() {
        String[] lines = util.errorLog.get_recent_logs().split("\n");
        return lines[lines.length - 1];
    }

    /**
     * The task sleeps 10 s and counts the latch down only when interrupted, which is how
     * cancellation by a time limit becomes visible.
     */
    private static Runnable sleeper(CountDownLatch cancelled) {
        return () -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                cancelled.countDown();
            }
        };
    }

    @Test
    public void runsOnThreadNamedAsTypeAndLogsFailure() throws Exception {
        String[] name = new String[1];
        // join(5000) waits for the task before name is read; the thread's name must equal the type
        // argument.
        TaskRunner.startThread(() -> name[0] = Thread.currentThread().getName(), "plain", "Caller", 0).join(5000);
        assertEquals("plain", name[0]);
        // No entry remains in pendingTasks once the task has ended.
        assertTrue(((Map<?, ?>) field("pendingTasks")).isEmpty());

        String before = util.errorLog.get_recent_logs();
        // A task that throws still lets the thread end, adds a log line and leaves pendingTasks
        // empty.
        TaskRunner.startThread(() -> { throw new IllegalStateException(); }, "fails", "Caller", 0).join(5000);
        assertNotEquals(before, util.errorLog.get_recent_logs());
        assertTrue(lastLog().matches(BLANK_LINE));
        assertTrue(((Map<?, ?>) field("pendingTasks")).isEmpty());
    }

    @Test
    public void timeLimitLogsBucketCancelsAndReportsOverrun() throws Exception {
        boolean[] ran = new boolean[1];
        // With a 1000 ms limit and a task that ends at once, nothing is cancelled, but a report
        // line ending in the measured duration is written.
        TaskRunner.startThread(() -> ran[0] = true, "quick", "Caller", 1000).join(5000);
        assertTrue(ran[0]);
        assertTrue(lastLog().matches(".* report  \\d+")); // bucket report: its name is hidden, the duration shows

        CountDownLatch cancelled = new CountDownLatch(1);
        // A 50 ms limit on a 10 s sleep: the task is interrupted, and the report carries a JSON
        // object whose value is the limit, 50.
        TaskRunner.startThread(sleeper(cancelled), "slow", "Caller", 50).join(5000);
        assertTrue(cancelled.await(5, TimeUnit.SECONDS));
        assertTrue(util.errorLog.get_recent_logs().contains("report  {\"\":50}"));
        assertTrue(lastLog().matches(BLANK_LINE));

        // the whitelisted types are hidden (blank): type "" from the SDK's package, or from a listed caller
        TaskRunner.startThread(sleeper(new CountDownLatch(1)), "", getClass().getName(), 60).join(5000);
        // After "Listed" is added to the whitelist, caller x.Listed is exempt as well, so neither
        // limit 60 nor limit 70 appears in a report.
        DefaultSettings.whitelist.add("Listed");
        TaskRunner.startThread(sleeper(new CountDownLatch(1)), "", "x.Listed", 70).join(5000);
        String logs = util.errorLog.get_recent_logs();
        assertFalse(logs.contains("{\"\":60}") || logs.contains("{\"\":70}"));
    }

    /**
     * Each empty task is joined before the next one starts, so each call adds exactly one to the
     * call counter.
     */
    private static void runQuick(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) TaskRunner.startThread(() -> { }, "t", "Caller", 0).join(5000);
    }

    @Test
    public void everyTwentiethCallStoresAndReportsMaxima() throws Exception {
        util.buildName = "build";
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        // Call 1: this task blocks until release, so it is still running when the twentieth call
        // is made.
        Thread held = TaskRunner.startThread(() -> {
            started.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }, "held", "Caller", 0);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Calls 2 to 19 store no maximum, so MAX_THREADS still reads 0.
        runQuick(18);
        assertEquals(0, util.settings.getInt(conf.MAX_THREADS));
        // Call 20 stores the maxima, a positive thread peak and a task peak of 1, while no
        // max_tasks report line appears yet.
        runQuick(1);
        release.countDown();
        held.join(5000);
        assertTrue(util.settings.getInt(conf.MAX_THREADS) > 0);
        assertEquals(1, util.settings.getInt(conf.MAX_TASKS));
        assertFalse(util.errorLog.get_recent_logs().contains("report max_tasks"));

        // Backdating the check time by two hours makes call 40 report both maxima and set the
        // check time to now.
        util.settings.set(conf.THREADS_CHECK_TIME, System.currentTimeMillis() - 7200000L);
        runQuick(20);
        String logs = util.errorLog.get_recent_logs();
        assertTrue(logs.contains("report max_threads " + util.settings.getInt(conf.MAX_THREADS)));
        assertTrue(logs.contains("report max_tasks 1"));
        assertTrue(util.settings.getLong(conf.THREADS_CHECK_TIME) > System.currentTimeMillis() - 60000L);
    }
}
