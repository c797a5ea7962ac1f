/*
 * Tests b.a(), which returns a buffered duration taken from the PlayerInteractor held by
 * P2pConfig. query runs a() on a worker thread while the test thread idles the main looper,
 * because a() waits on work done there. The tests cover a normal answer, a negative answer, a late
 * answer and the case with no interactor.
 */
package com.galvilor.core.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.PlayerInteractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class bTest {

    // a() off the main thread, while this (main) thread runs the main looper
    static long query(PlayerInteractor interactor) throws Exception {
        // Wrapping a() in a FutureTask brings its result, or its exception, back to the test
        // thread.
        FutureTask<Long> call = new FutureTask<>(new b(new P2pConfig(interactor), null, true)::a);
        new Thread(call).start();
        // The main looper is idled up to 2000 times, about 2 s, or until a() finishes.
        for (int i = 0; i < 2000 && !call.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return call.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void reportsAndLogsThePlayersBufferedDuration() throws Exception {
        // An answer of 4200 from the interactor comes back unchanged and is also logged.
        assertEquals(4200, query(() -> 4200));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("onBufferedDuration: 4200")));
    }

    @Test
    public void negativeAnswerKeepsDefaultAndLateAnswerGives6000() throws Exception {
        // A negative answer keeps 10000, while an answer that takes 300 ms gives 6000.
        assertEquals(10000, query(() -> -1));
        assertEquals(6000, query(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return 4200;
        }));
    }

    @Test
    public void withoutInteractorReports10sOr0AfterB() {
        b piece = new b(new P2pConfig(null), null, true);
        assertEquals(10000, piece.a());
        // After b(), a() gives 0 once and then 10000 again.
        piece.b();
        assertEquals(0, piece.a());
        assertEquals(10000, piece.a());
    }
}
