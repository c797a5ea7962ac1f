/*
 * Runs WebSocketKeeper against a local WsServer over a real socket that open() connects and
 * close() shuts. The keeper is started with the values 10000 and 5000, a failure callback and a
 * pong callback that count into atomics. The tests check pongs while the server answers and a
 * single failure once it stops. They also check that callbacks set earlier still fire and that
 * closing the socket reports no failure.
 */
package com.dorvobex.pnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvobex.pnet.async.http.WebSocket;
import com.dorvobex.pnet.async.http.WebSocketImpl;
import com.dorvobex.pnet.stub.WsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WebSocketKeeperTest {
    /**
     * The counters are atomic because the keeper's callbacks run on threads other than the test
     * thread.
     */
    private final AtomicInteger failures = new AtomicInteger();
    private final AtomicInteger pongs = new AtomicInteger();
    private WsServer server;
    private WebSocket socket;

    @Before
    public void open() throws Exception {
        server = new WsServer();
        socket = WebSocketImpl.connect(server.url()).get(10, TimeUnit.SECONDS);
    }

    @After
    public void close() {
        socket.close();
        server.stop();
    }

    private void keep() {
        // Failures and pongs are counted through method references; the null argument is passed
        // through unchanged.
        WebSocketKeeper.start("ws", socket, 10000, 5000, failures::incrementAndGet, null, pongs::incrementAndGet);
    }

    /**
     * Polls every 50 ms until done is true or ms have passed; it never fails on its own, the
     * assertions after it do.
     */
    private static void await(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    @Test
    public void pingsAfterSilenceAndPongRestartsTimers() throws Exception {
        keep();
        // 25 s leaves room for two 10 s silences, and two pongs with no failure are expected.
        await(() -> pongs.get() == 2, 25000);
        assertEquals(2, pongs.get());
        assertEquals(0, failures.get());
    }

    @Test
    public void silentServerFailsOnceAfterPongTimeout() throws Exception {
        server.goSilent();
        long start = System.currentTimeMillis();
        keep();
        await(() -> failures.get() > 0, 20000);
        // The failure comes no sooner than 15 s after the start, 10000 plus 5000, and it comes
        // only once.
        assertTrue(System.currentTimeMillis() - start >= 15000);
        assertEquals(1, failures.get());
        assertEquals(0, pongs.get());
    }

    @Test
    public void keepsEarlierCallbacksAndStopsOnClose() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        // Callbacks set before keep() still receive the echoed string and the pong, while the
        // keeper's own pong counter also sees that pong.
        socket.setStringCallback(s -> got.add("string " + s));
        socket.setPongCallback(s -> got.add("pong " + s));
        keep();
        socket.send("hi");
        socket.ping("p");
        await(() -> got.size() == 2, 5000);
        assertTrue(got.contains("string hi") && got.contains("pong p"));
        assertEquals(1, pongs.get());
        // After close, waiting past 15 s shows that no failure is reported for a closed socket.
        socket.close();
        Thread.sleep(16000);
        assertEquals(0, failures.get());
    }
}
