/*
 * Runs a check that reschedules itself when enabled: it compares the current start id and clock
 * against a stored snapshot, then logs and reports how much both have moved. start loads the
 * snapshot, and each check arms a one-shot java.util.Timer whose firing calls restart with twice
 * the delay, so the gaps run 1h, 2h, 4h and onwards. The timer, the snapshot and the logger are
 * static and shared, so start must run before any check.
 */
package com.dorvobex.pnet;

import android.text.format.DateUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PingScheduler {
    private static Timer timer = null;
    private static PingState state;
    private static zerr.comp log;

    /**
     * When the stored flag is unset nothing is armed; otherwise schedule runs the first check at
     * once and arms the next for one hour later.
     */
    public static void start() {
        if (!util.SecureStore.getBoolean(conf.pingSchedulerEnabled)) {
            return;
        }

        state = PingState.load();

        log = util.getLogger(StringDecoderHelper.copyValueOf("", 235));

        schedule(DateUtils.HOUR_IN_MILLIS);
    }

    public static void restart(long delay) {
        schedule(delay);
    }

    public static void stop() {
        try {
            Timer timer = PingScheduler.timer;
            if (timer == null) {
                return;
            }
            timer.cancel();
            PingScheduler.timer = null;
        } catch (usage.ArrayOutOfBoundsException e) {
        }
    }

    /**
     * The check comes before stop, so a false result arms no new timer and the doubling chain ends
     * there.
     */
    private static void schedule(final long delay) {
        if (!validateState()) {
            return;
        }
        // java.util.Timer allows cancel from inside its own running task, which then finishes as
        // the last one, so each round starts a fresh Timer.
        stop();
        Timer timer = new Timer();
        PingScheduler.timer = timer;

        // each run checks again and doubles the delay
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    restart(delay * 2);
                } catch (usage.ArrayOutOfBoundsException e) {
                }
            }
        };
        timer.schedule(task, delay);
    }

    /**
     * Returns false only for a negative saved start id. An unset start time or a start id that
     * went backwards replaces the snapshot with the current values, counting from zero.
     */
    private static boolean validateState() {
        PingState old = state,
                now = new PingState();

        if (old.startId < 0) {
            log.err(StringDecoderHelper.copyValueOf("", 147));
            util.report(zerr.LERR, StringDecoderHelper.copyValueOf("", -22), true);
            return false;
        }

        if (old.startTime == 0) {
            state = now.save();
            return true;
        }

        long idDelta = now.startId - state.startId;
        if (idDelta < 0) {
            state = now.save();
            return true;
        }

        long elapsed = now.startTime - state.startTime;
        // whole hours since the saved state
        int hours = Math.round(elapsed / DateUtils.HOUR_IN_MILLIS);
        // 120 new ids over 1,800,000 ms gives 240 per hour.
        long perHour = Math.round(idDelta * 3600000.0 / elapsed);

        String message = String.format(StringDecoderHelper.copyValueOf("", 68),
                idDelta, util.formatDuration(elapsed), hours);

        if (hours > state.count) {
            // report after the first hour and after each power of two up to 512
            if (hours == 1 || hours <= 512 && (hours - 1 & hours) == 0) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(StringDecoderHelper.copyValueOf("", -18));
                util.reportEvent(stringBuilder.append(util.formatNumber(hours, 3)).toString(), "" + perHour,
                        message);
            }
            // Stored even when nothing was reported, so a later run with the same hour value skips
            // this branch.
            state.setCount(hours);
        }

        log.notice(message);

        return true;
    }

    /**
     * Holds the start id, the wall-clock time it was taken and the highest hour handled, kept in
     * the secure store under three keys.
     */
    public static class PingState {
        public long startId;
        public long startTime;
        public int count;

        public PingState(long startId, long startTime, int count) {
            this.startId = startId;
            this.startTime = startTime;
            this.count = count;
        }

        public PingState() {
            this(util.currentStartId(), System.currentTimeMillis(), 0);
        }

        public static PingState load() {
            try {
                return new PingState(util.SecureStore.getLong(conf.pingStartId), util.SecureStore.getLong(conf.pingStartTime), util.SecureStore.getInt(conf.pingCount));
            } catch (usage.ArrayOutOfBoundsException e) {
                return null;
            }
        }

        public void setCount(int n) {
            try {
                this.count = n;
                util.SecureStore.set(conf.pingCount, n);
            } catch (usage.ArrayOutOfBoundsException e) {
            }
        }

        /**
         * Writes all three fields and returns this, so a fresh snapshot can be built, stored and
         * assigned in one expression.
         */
        public PingState save() {
            util.SecureStore.set(conf.pingStartId, startId);
            util.SecureStore.set(conf.pingStartTime, startTime);
            util.SecureStore.set(conf.pingCount, count);
            return this;
        }
    }
}
