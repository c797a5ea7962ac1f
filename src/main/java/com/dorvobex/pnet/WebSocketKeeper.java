/*
 * Watches a WebSocket for silence and reports a dead link through a caller-supplied handler. The
 * constructor wraps the socket's pong, ping, string, data and close callbacks so the existing ones
 * still run first, and then any inbound traffic cancels both timers and arms a fresh ping timer.
 * When that timer fires after pingInterval ms it sends a ping and arms a timeout timer. If nothing
 * arrives within pongTimeout ms, the failure handler runs. Closing cancels both timers, and one
 * lock guards the timer fields.
 */
package com.dorvobex.pnet;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.dorvobex.pnet.async.http.WebSocket;

import java.util.Timer;
import java.util.TimerTask;

public class WebSocketKeeper {

    /**
     * Java monitors are reentrant, so closeConnection can hold this lock while cancelTimers takes
     * it again.
     */
    private final Object lock = new Object();
    private final zerr.comp log;
    private final WebSocket socket;
    private final int pingInterval;
    private final int pongTimeout;
    private final Runnable failureHandler;
    private final Runnable pingHandler;
    private final Runnable pongHandler;
    private Timer timeoutTimer = null;
    /**
     * Stays non-null after its ping is sent; scheduleTimers relies on this to avoid arming a
     * second ping until cancelTimers clears it.
     */
    private Timer pingTimer = null;

    /**
     * Each existing callback is read before its replacement is set and is passed into the new
     * lambda, so the caller's handlers keep working and run before the timers reset.
     */
    private WebSocketKeeper(String tag, WebSocket sock, int pingInterval, int pongTimeout, Runnable failureHandler, Runnable pingHandler, Runnable pongHandler) {
        log = util.getLogger(tag);
        socket = sock;
        this.pingInterval = pingInterval;
        this.pongTimeout = pongTimeout;
        this.failureHandler = failureHandler;
        this.pingHandler = pingHandler;
        this.pongHandler = pongHandler;

        final WebSocket.PongCallback pongCallback = sock.getPongCallback();
        sock.setPongCallback(s -> handlePong(pongCallback, s));

        final WebSocket.PingCallback pingCallback = sock.getPingCallback();
        sock.setPingCallback(s -> handlePing(pingCallback, s));

        final WebSocket.StringCallback stringCallback = sock.getStringCallback();
        sock.setStringCallback(s -> handleString(stringCallback, s));

        final DataCallback dataCallback = sock.getDataCallback();
        sock.setDataCallback((emitter, bb) -> handleData(dataCallback, emitter, bb));

        final CompletedCallback completedCallback = sock.getClosedCallback();
        sock.setClosedCallback(e2 -> handleCompleted(completedCallback, e2));

        log.notice(StringDecoder.toString(39, ""));

        scheduleTimers();
    }

    private void cancelTimers() {
        synchronized (lock) {
            cancelTimer(timeoutTimer);
            timeoutTimer = null;
            cancelTimer(pingTimer);
            pingTimer = null;
        }
    }

    /**
     * Passes the same exception to the original close callback, then stops both timers so no ping
     * or timeout fires on a closed socket.
     */
    private void handleCompleted(CompletedCallback callback, Exception e2) {
        if (callback != null) {
            callback.onCompleted(e2);
        }
        closeConnection();
    }

    /**
     * Any inbound frame counts as a sign of life, so each handler ends in restart.
     */
    private void handleData(DataCallback callback, DataEmitter emitter, ByteBufferList bb) {
        if (callback != null) {
            callback.onDataAvailable(emitter, bb);
        }
        restart();
    }

    private void handlePing(WebSocket.PingCallback callback, String s) {
        if (callback != null) {
            callback.onPingReceived(s);
        }
        // The ping and pong handlers are optional and skipped when null; failureHandler is run by
        // onTimeout without a check, so it must be non-null.
        if (pingHandler != null) {
            pingHandler.run();
        }
        log.debug(StringDecoder.toString(3, ""));
        restart();
    }

    private void handlePong(WebSocket.PongCallback callback, String s) {
        if (callback != null) {
            callback.onPongReceived(s);
        }
        if (pongHandler != null) {
            pongHandler.run();
        }
        log.debug(StringDecoder.toString(-12, ""));
        restart();
    }

    private void handleString(WebSocket.StringCallback callback, String s) {
        if (callback != null) {
            callback.onStringAvailable(s);
        }
        restart();
    }

    /**
     * Values below the minimums are replaced rather than raised to them: a 5000 ms interval
     * becomes 60000 and a 3000 ms timeout becomes 10000.
     */
    public static void start(String tag, WebSocket sock, int pingInterval, int pongTimeout, Runnable failureHandler, Runnable pingHandler, Runnable pongHandler) {

        int interval = pingInterval;
        int timeout = pongTimeout;
        if (pingInterval < 10000) {
            interval = 60000;
        }
        if (pongTimeout < 5000) {
            timeout = 10000;
        }
        // The instance is not kept here; it stays reachable through the lambdas it registers on
        // the socket.
        new WebSocketKeeper(tag, sock, interval, timeout, failureHandler, pingHandler, pongHandler);
    }

    private void cancelTimer(Timer timer) {
        if (timer == null) {
            return;
        }
        timer.cancel();
    }

    private void closeConnection() {
        synchronized (lock) {
            log.notice(StringDecoderHelper.copyValueOf("", 26));
            cancelTimers();
        }
    }

    private TimerTask createPingTask() {
        try {
            return wrapTask(this::sendPing);
        } catch (ws_ping.IOException inf) {
            return null;
        }
    }

    private TimerTask createTimeoutTask() {
        try {
            return wrapTask(this::onTimeout);
        } catch (ws_ping.IOException inf) {
            return null;
        }
    }

    /**
     * Runs on the ping timer's thread. No further ping follows until incoming traffic makes
     * restart clear and re-arm pingTimer, so a pong both ends this timeout and schedules the next
     * ping.
     */
    private void sendPing() {
        synchronized (lock) {
            log.debug(StringDecoder.toString(77, ""));
            socket.ping(log.tag());

            // wait for any incoming traffic before the timeout fires
            cancelTimer(timeoutTimer);
            timeoutTimer = new Timer();
            timeoutTimer.schedule(createTimeoutTask(), pongTimeout);
        }
    }

    private TimerTask wrapTask(final Runnable task) {
        try {
            return new TimerTask() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (ws_ping.IOException e) {
                    }
                }
            };
        } catch (ws_ping.IOException inf) {
            return null;
        }
    }

    /**
     * Runs on the timeout timer's thread while holding the lock; neither timer field is cleared,
     * so a later restart or close still cancels both.
     */
    private void onTimeout() {
        synchronized (lock) {
            log.err(StringDecoderHelper.copyValueOf("", 1131));
            failureHandler.run();
        }
    }

    /**
     * Cancelling and scheduling each take the lock separately, so two restarts can overlap. The
     * null check in scheduleTimers keeps them from arming two ping timers.
     */
    private void restart() {
        log.debug(StringDecoder.toString(4, ""));
        cancelTimers();
        scheduleTimers();
    }

    private void scheduleTimers() {
        synchronized (lock) {
            if (pingTimer != null) return;
            log.debug(StringDecoderHelper.copyValueOf("", 131));
            pingTimer = new Timer();
            pingTimer.schedule(createPingTask(), pingInterval);
        }
    }
}
