/*
 * Measures battery drain and network data use over time and folds the hourly rates into running
 * statistics kept in util.config. A battery broadcast enters through handleBatteryIntent, which
 * first stores the level fraction in util.appState and then, under a shared lock, compares a fresh
 * BatterySample with the last one saved in config. Pairs that pass the checks update the per-hour
 * drain, average, maximum and data-rate keys, and the new sample is saved as the baseline for the
 * next call. updateStatus must set sessionActive before any sampling happens; it also sets the
 * text that getStatusText returns.
 */
package com.dorvobex.pnet;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;

import java.util.Locale;

import org.json.JSONObject;

public abstract class BatteryTracker {

    /**
     * Shared logger, built once in the static initializer and reached from the nested classes
     * through getLog.
     */
    private static final zerr.comp log;

    static {
        int check = StringDecoderHelper.seed();
        log = util.getLogger(StringDecoderHelper.decode(check * 3 % check != 0 ? StringDecoderHelper.decode("", 7) : "", 5));
    }

    /**
     * Written only by updateStatus; accumulateUsage reads it under lock and does nothing while it
     * is false.
     */
    private static boolean sessionActive = false;
    /**
     * Null while a session is active; otherwise it holds the text that getStatusText returns
     * before it looks at any statistics.
     */
    private static String lastStatus = null;
    /**
     * Serializes accumulateUsage so that two callers cannot interleave the load, compare and store
     * steps on the saved baseline and aggregates.
     */
    private static final Object lock = new Object();

    // Returns num / den, or -1 when num is negative or den is not positive
    public static float ratio(int num, int den) {
        // ratio(50, 100) gives 0.5, while ratio(-1, 100) and ratio(50, 0) both give -1, so missing
        // extras and a zero scale never cause a division.
        return (num > -1 && den > 0)
                ? ((float) num / den)
                : -1.f;
    }

    /**
     * Delegates to recordLevel against util.appState, so a mismatch with the stored level is still
     * logged; a BatteryException gives 0 instead of propagating.
     */
    public static float getLevelFraction(Intent levelInfo) {
        try {
            return recordLevel(levelInfo, util.appState);
        } catch (BatteryException ignore) {
        }
        return 0.f;
    }

    /**
     * Computes the level but writes nothing to batteryState. A null intent gives -1, and missing
     * extras default to -1 and 0, so ratio also gives -1 for them.
     */
    public static float recordLevel(Intent levelInfo, state batteryState) {

        if (levelInfo == null) {
            return -1.f;
        }

        int check = StringDecoderHelper.seed();
        final int rawLevel = levelInfo.getIntExtra(StringDecoderHelper.decode(check * 5 % check != 0 ? StringDecoderHelper.decode("", 8) : "", 2025), -1);
        int check1 = StringDecoderHelper.seed();
        final int scale = levelInfo.getIntExtra(StringDecoderHelper.decode(check1 * 4 % check1 == 0 ? "" : StringDecoder.decode(93, ""), 86), 0);
        float reportedLevel = ratio(rawLevel, scale);
        float currentLevel = readStoredLevel(batteryState);

        // A stored level of 0 or below counts as unknown, so the first reading, or one after a
        // read failure, is not logged as a mismatch.
        if (currentLevel > 0 && currentLevel != reportedLevel) {

            int check2 = StringDecoderHelper.seed();
            log.debug(StringDecoderHelper.decode(check2 * 4 % check2 == 0 ? "" : StringDecoder.decode(67, ""), 74), new Object[]{currentLevel, reportedLevel, rawLevel, scale});
        }

        return reportedLevel;
    }

    /**
     * Returns 0 when the state store throws; recordLevel treats this 0 as no stored value.
     */
    public static float readStoredLevel(state batteryState) {
        try {
            return batteryState.getFloat(state.KEY_LEVEL);
        } catch (BatteryException ignore) {
        }

        return 0f;
    }

    public static zerr.comp getLog() {
        return log;
    }

    /**
     * Skips the write when the value has not changed; a failed write is swallowed and leaves the
     * previous value in place.
     */
    private static void storeLevel(float currentLevel, state batteryState) {
        try {
            if (readStoredLevel(batteryState) == currentLevel) {
                return;
            }
            batteryState.set(state.KEY_LEVEL, currentLevel);
        } catch (BatteryException ignore) {
        }
    }

    // Compares the stored sample with a fresh one and folds the hourly rates into the saved stats
    private static void accumulateUsage(Context ctx) {

        synchronized (lock) {

            // Until updateStatus enables a session, no sample is taken and the saved baseline is
            // not moved.
            if (!sessionActive) {
                return;
            }

            BatterySample last = loadSample();
            BatterySample current = createSample(ctx);

            // current is the later sample and last the earlier one. The pair is accepted only if
            // the level did not rise, dropped by at most 0.03, the gap is between 0 and 6 hours
            // and the data delta is between 0 and 100 MiB.
            if (current.isUsable(last)) {

                // The drop is positive while the battery discharges; for example, 0.80 then 0.78
                // gives 0.02.
                float deltaLevel = BatterySample.getLevel(last);
                deltaLevel -= BatterySample.getLevel(current);

                // Returns before logSample, so the old baseline stays and elapsed keeps growing
                // until the level moves or the six-hour limit rejects the pair.
                if (deltaLevel == 0) {
                    return;
                }

                long deltaData = BatterySample.getDataUsage(current);
                deltaData -= BatterySample.getDataUsage(last);

                long elapsed = BatterySample.getTimestamp(current);
                elapsed -= BatterySample.getTimestamp(last);

                int check = StringDecoderHelper.seed();
                log.notice(StringDecoderHelper.decode(check * 4 % check == 0 ? "" : StringDecoderHelper.decode("", 19), 130), new Object[]{last, current, deltaLevel, util.formatDuration(elapsed)});

                // Scales the drop to one hour. For example, 0.02 over 1,800,000 ms gives 0.02 ×
                // 3,600,000 / 1,800,000 = 0.04 per hour.
                float drainPerHour = deltaLevel;
                drainPerHour *= DateUtils.HOUR_IN_MILLIS;
                drainPerHour /= elapsed;

                // Long arithmetic multiplies before dividing to keep precision: 10 MiB over 30
                // minutes gives 20 MiB per hour. The product stays well within the long range for
                // deltas up to 100 MiB.
                long dataRate = deltaData;
                dataRate *= DateUtils.HOUR_IN_MILLIS;
                dataRate /= elapsed;

                float averageDrain = drainPerHour;
                float maxDrain = drainPerHour;

                // Number of pairs accepted before this one; at zero this rate seeds the average
                // and the maximum directly.
                int count = util.config.getInt(conf.SAMPLE_COUNT);

                // Incremental mean (old × count + new) / (count + 1). For example, an average of
                // 0.04 over 3 samples plus a new 0.08 gives (0.12 + 0.08) / 4 = 0.05.
                if (count > 0) {
                    averageDrain = util.config.getFloat(conf.AVERAGE_DRAIN_RATE);
                    averageDrain *= count;
                    averageDrain += drainPerHour;
                    averageDrain /= count + 1;

                    maxDrain = Math.max(util.config.getFloat(conf.MAX_DRAIN_RATE), drainPerHour);

                    // Same running mean for the data rate, with integer division truncating the
                    // result.
                    long storedRate = util.config.getLong(conf.AVERAGE_DATA_RATE) * count;
                    storedRate += dataRate;
                    dataRate = storedRate / (count + 1);
                }

                // All five aggregate keys are written together so that getStatusText reads a
                // consistent set.
                int newCount = count + 1;
                util.config.set(conf.DRAIN_RATE, drainPerHour);
                util.config.set(conf.SAMPLE_COUNT, newCount);
                util.config.set(conf.AVERAGE_DRAIN_RATE, averageDrain);
                util.config.set(conf.MAX_DRAIN_RATE, maxDrain);
                util.config.set(conf.AVERAGE_DATA_RATE,
                        dataRate);

                int check1 = StringDecoderHelper.seed();
                // The label combines the raw drop and the elapsed milliseconds; this summary is
                // only logged.
                ChargeSummary summary = new ChargeSummary(drainPerHour, averageDrain, maxDrain, newCount, dataRate,
                        String.format(Locale.ENGLISH, StringDecoderHelper.decode(check1 * 2 % check1 == 0 ? "" : StringDecoder.decode(81, ""), 1953), deltaLevel, elapsed));

                log.notice(
                        new StringBuilder().append("").append(summary).toString());
            } else {

                // A rejected pair still reaches logSample below, so current replaces the baseline
                // and the next comparison starts from it.
                int check = StringDecoderHelper.seed();
                log.notice(StringDecoderHelper.decode(check * 2 % check != 0 ? StringDecoderHelper.decode("", 36) : "", 115));
            }

            // Runs after both accepted and rejected pairs; only the zero-drop return above skips
            // it.
            logSample(current);
        }
    }

    /**
     * Reads the sticky battery broadcast and stores the level and the flag under KEY_CHARGING in
     * batteryState. When there is no broadcast, it reports the problem and stores false.
     */
    public static void checkBatteryState(Context ctx, state batteryState) {

        Intent batteryIntent = registerBatteryReceiver(ctx);
        boolean discharging = false;

        if (batteryIntent == null) {

            int check = StringDecoderHelper.seed();
            String tag = StringDecoderHelper.decode(check * 5 % check != 0 ? StringDecoderHelper.decode("", 111) : "", 5);
            int check1 = StringDecoderHelper.seed();
            util.report(tag, StringDecoderHelper.decode(check1 * 3 % check1 != 0 ? StringDecoderHelper.decode("", 113) : "", 4));
            batteryState.set(state.KEY_CHARGING, false);
            return;
        }

        // The value stored under KEY_CHARGING at the end is this isDischarging result, forced to
        // false when tracking is disabled.
        discharging = isDischarging(batteryIntent);

        if (discharging) {

            boolean trackingDisabled = util.isTrackingDisabled(ctx);

            float level = 0.f;
            // With tracking disabled, the level is stored as 0 and the flag as false, after a
            // warning is reported.
            if (trackingDisabled) {
                int check = StringDecoderHelper.seed();
                util.report(zerr.LWARNING, StringDecoderHelper.decode(check * 4 % check == 0 ? "" : StringDecoderHelper.decode("", 83), -71), true);
                discharging = false;
            } else {
                level = recordLevel(batteryIntent, batteryState);
                // Only an exact 0 is reported here; the -1 that comes from missing extras passes
                // without a warning.
                if (level == 0.f) {
                    int check = StringDecoderHelper.seed();
                    util.report(zerr.LWARNING, StringDecoderHelper.decode(check * 3 % check == 0 ? "" : StringDecoder.decode(78, ""), 41), true);
                }
            }
            storeLevel(level, batteryState);
        } else {
            // Outside the discharging branch, the reported level is stored without any warning
            // checks.
            storeLevel(recordLevel(batteryIntent, batteryState), batteryState);
        }

        batteryState.set(state.KEY_CHARGING, discharging);
    }

    /**
     * recordIntent stores the level from levelInfo first. accumulateUsage then takes its own fresh
     * reading through another sticky-broadcast query, not from levelInfo.
     */
    public static void handleBatteryIntent(final Intent levelInfo,
                                           final Context ctx) {

        try {
            recordIntent(levelInfo);
            accumulateUsage(ctx);
        } catch (BatteryException ignore) {
        }
    }

    /**
     * Persists the three fields that loadSample reads back as the baseline on the next
     * accumulateUsage call.
     */
    private static void logSample(BatterySample current) {

        int check = StringDecoder.seed();
        log.notice(StringDecoder.decode(441, check * 4 % check == 0 ? "" : StringDecoderHelper.decode("", 83)), new Object[]{current});

        util.config.set(conf.LAST_TIMESTAMP, BatterySample.getTimestamp(current));
        util.config.set(conf.LAST_LEVEL, BatterySample.getLevel(current));
        util.config.set(conf.LAST_DATA_USAGE, BatterySample.getDataUsage(current));
    }

    /**
     * The constructor stamps the current wall-clock time; any BatteryException makes this return
     * null.
     */
    private static BatterySample createSample(Context ctx) {

        try {
            return new BatterySample(
                    getCurrentLevel(ctx), util.getDataUsage());
        } catch (BatteryException ignore) {
        }
        return null;
    }

    /**
     * Removes only the saved baseline keys; the sample count, averages, maximum and data rate
     * remain.
     */
    private static void resetStats() {

        int check = StringDecoderHelper.seed();
        log.notice(StringDecoderHelper.decode(check * 3 % check != 0 ? StringDecoderHelper.decode("", 118) : "", 2183));

        util.config.remove(conf.LAST_TIMESTAMP);
        util.config.remove(conf.LAST_LEVEL);
        util.config.remove(conf.LAST_DATA_USAGE);
    }

    /**
     * A missing extra defaults to -1, so it also counts as discharging; any value below 1 gives
     * true.
     */
    private static boolean isDischarging(Intent levelInfo) {
        int check = StringDecoderHelper.seed();
        return levelInfo.getIntExtra(StringDecoderHelper.decode(check * 4 % check == 0 ? "" : StringDecoderHelper.decode("", 95), -69), -1) < 1;
    }

    /**
     * Queries the sticky broadcast and converts it to a fraction, so a missing broadcast goes
     * through the null-intent path of recordLevel and gives -1.
     */
    public static float getCurrentLevel(Context ctx) {
        try {
            return getLevelFraction(registerBatteryReceiver(ctx));
        } catch (BatteryException ignore) {
        }
        return 0.f;
    }

    /**
     * Order of precedence: the text set by updateStatus, then a fixed text when config is absent,
     * then a fixed text when no samples exist, and otherwise a summary of the stored aggregates.
     */
    public static String getStatusText() {

        String result = lastStatus;
        if (result != null) {
            return result;
        }

        if (util.config == null) {

            int check = StringDecoder.seed();
            return StringDecoder.decode(4, check * 3 % check != 0 ? StringDecoder.decode(16, "") : "");
        }

        int totalCount = util.config.getInt(conf.SAMPLE_COUNT);
        if (totalCount < 1) {

            int check = StringDecoder.seed();
            return StringDecoder.decode(73, check * 2 % check != 0 ? StringDecoderHelper.decode("", 63) : "");
        }

        try {
            // The label is null here, so toString leaves the label part empty.
            return new ChargeSummary(util.config.getFloat(conf.DRAIN_RATE),
                    util.config.getFloat(conf.AVERAGE_DRAIN_RATE),
                    util.config.getFloat(conf.MAX_DRAIN_RATE),
                    totalCount,
                    util.config.getLong(conf.AVERAGE_DATA_RATE),
                    null).toString();
        } catch (Exception ex) {
            // Any failure while reading config becomes the returned status text.
            return ex.getLocalizedMessage();
        }
    }

    /**
     * Immutable snapshot of the drain and data statistics. Its toString prefixes the label with a
     * space when one is present and prints the data rate both as a raw number and through
     * formatSize.
     */
    public static class ChargeSummary {

        public final float maxDrainRate, drainRate, averageDrainRate;
        public final int sampleCount;
        public final long dataRate;
        public final String label;

        /**
         * The argument order (drain, average, max, samples, dataRate, label) differs from the
         * order of the field declarations.
         */
        public ChargeSummary(float drainRate, float averageDrainRate,
                             float maxDrainRate, int samples, long dataRate, String label) {
            this.drainRate = drainRate;
            this.averageDrainRate = averageDrainRate;
            this.maxDrainRate = maxDrainRate;
            sampleCount = samples;
            this.dataRate = dataRate;
            this.label = label;
        }

        @Override
        public String toString() {
            try {

                int check = StringDecoderHelper.seed();
                return String.format(Locale.ENGLISH, StringDecoderHelper.decode(check * 2 % check == 0 ? "" : StringDecoderHelper.decode("", 65), 2205),
                        drainRate, label == null ? "" : (" " + label),
                        averageDrainRate,
                        maxDrainRate,
                        sampleCount,
                        dataRate,
                        util.formatSize(dataRate));
            } catch (Exception ex) {
                return ex.getLocalizedMessage();
            }
        }
    }

    public static void recordIntent(Intent levelInfo) {
        try {
            // A missing extra gives a fraction of -1, and that value is stored as is.
            storeLevel(getLevelFraction(levelInfo), util.appState);
        } catch (BatteryException ignore) {
        }
    }


    /**
     * Immutable triple of wall-clock milliseconds, level fraction and a data-usage counter;
     * accumulateUsage only ever uses the differences between two samples.
     */
    public static class BatterySample {
        private final long
                timestamp;
        private final float
                batteryLevel;
        private final long
                dataUsage;

        public BatterySample(float batteryLevel, long dataUsage) {
            this(System.currentTimeMillis(), batteryLevel,
                    dataUsage);
        }

        public BatterySample(long timestamp, float batteryLevel, long dataUsage) {
            this.timestamp = timestamp;
            this.batteryLevel = batteryLevel;
            this.dataUsage = dataUsage;
        }

        public static long getTimestamp(BatterySample batterySample) {
            return batterySample.timestamp;
        }

        /**
         * Passing null skips the pair checks in describeRejection, so this checks only this
         * sample's own ranges.
         */
        private boolean isUsable() {
            try {
                return isUsable(
                        null);
            } catch (BatteryException ignore) {
            }
            return false;
        }

        public static float getLevel(BatterySample batterySample) {
            return batterySample.batteryLevel;
        }

        public static long getDataUsage(BatterySample batterySample) {
            return batterySample.dataUsage;
        }

        // Returns why the sample pair is rejected, or null when it is usable
        public String describeRejection(BatterySample sample) {

            // The argument is the earlier sample and this is the later one; the pair checks run
            // only when an earlier sample is given.
            if (sample != null) {

                int check = StringDecoderHelper.seed();
                getLog().debug(StringDecoderHelper.decode(check * 3 % check != 0 ? StringDecoder.decode(21, "") : "", 45));

                // The earlier sample must first pass its own range checks.
                if (!sample.isUsable()) {
                    int check1 = StringDecoderHelper.seed();
                    return new StringBuilder().append(StringDecoderHelper.decode(check1 * 5 % check1 != 0 ? StringDecoderHelper.decode("", 50) : "", 897)).append(sample).toString();
                }

                // Earlier level minus this level gives the drop; a negative drop means the level
                // rose.
                float level = sample.batteryLevel;
                level -= batteryLevel;

                if (level < 0) {

                    int check1 = StringDecoderHelper.seed();
                    final String format = StringDecoderHelper.decode(check1 * 2 % check1 != 0 ? StringDecoderHelper.decode("", 99) : "", 5);
                    return String.format(format,
                            sample.batteryLevel,
                            batteryLevel);
                }

                // A drop above 0.03 is rejected: 0.80 then 0.76 gives 0.04 and fails, while 0.80
                // then 0.78 passes.
                if (level > .03f) {
                    int check1 = StringDecoderHelper.seed();
                    return String.format(StringDecoderHelper.decode(check1 * 4 % check1 == 0 ? "" : StringDecoder.decode(24, ""), 30),
                            sample.batteryLevel, batteryLevel, level, .03f);
                }

                // The gap must be between 0 and 6 hours inclusive; a later timestamp that comes
                // before the earlier one is rejected.
                long diff = timestamp;
                diff -= sample.timestamp;

                if (diff < 0) {
                    int check1 = StringDecoderHelper.seed();
                    return new StringBuilder().append(StringDecoderHelper.decode(check1 * 3 % check1 == 0 ? "" : StringDecoder.decode(75, ""), 2565)).append(util.formatDuration(diff)).toString();
                } else if (diff > 6 * DateUtils.HOUR_IN_MILLIS) {
                    int check1 = StringDecoderHelper.seed();
                    return new StringBuilder().append(StringDecoderHelper.decode(check1 * 2 % check1 == 0 ? "" : StringDecoderHelper.decode("", 72), 3)).append(util.formatDuration(diff)).toString();
                }

                // The counter delta must lie between 0 and 104,857,600 (100 × 1,048,576); a
                // counter that went down is rejected.
                long drain = dataUsage;
                drain -= sample.dataUsage;

                if (drain < 0) {
                    int check1 = StringDecoderHelper.seed();
                    return String.format(StringDecoderHelper.decode(check1 * 5 % check1 != 0 ? StringDecoderHelper.decode("", 10) : "", 35), util.formatSize(sample.dataUsage), util.formatSize(dataUsage));
                } else if (drain > 100 * 1048576) {
                    int check1 = StringDecoderHelper.seed();
                    return new StringBuilder().append(StringDecoderHelper.decode(check1 * 4 % check1 == 0 ? "" : StringDecoderHelper.decode("", 106), 4)).append(util.formatSize(drain)).toString();
                }
            }

            // These single-sample checks apply to this sample in both modes: timestamp not
            // negative, level within 0 to 1, data usage not negative. A -1 level from missing
            // extras fails here.
            if (timestamp < 0) {
                int check = StringDecoderHelper.seed();
                return StringDecoderHelper.decode(check * 3 % check == 0 ? "" : StringDecoder.decode(86, ""), 3);
            }

            float level = batteryLevel;
            if (level < 0) {
                int check = StringDecoderHelper.seed();
                return StringDecoderHelper.decode(check * 3 % check == 0 ? "" : StringDecoder.decode(87, ""), 575);
            }
            if (level > 1) {
                int check = StringDecoderHelper.seed();
                return StringDecoderHelper.decode(check * 4 % check == 0 ? "" : StringDecoder.decode(49, ""), 4);
            }
            if (dataUsage < 0) {
                int check = StringDecoderHelper.seed();
                return StringDecoderHelper.decode(check * 2 % check != 0 ? StringDecoder.decode(1, "") : "", 5);
            }

            return null;
        }

        /**
         * Logs the pair at debug level and logs the rejection reason at notice level only when the
         * pair fails.
         */
        public boolean isUsable(BatterySample sample) {

            int check = StringDecoder.seed();
            getLog().debug(StringDecoder.decode(4, check * 3 % check == 0 ? "" : StringDecoderHelper.decode("", 88)), new Object[]{this,
                    sample});

            String rejection = describeRejection(sample);

            boolean usable = rejection == null;

            if (!usable) {
                int check1 = StringDecoder.seed();
                getLog().notice(StringDecoder.decode(44, check1 * 3 % check1 == 0 ? "" : StringDecoderHelper.decode("", 77)), new Object[]{this, usable,
                        new StringBuilder().append(" ").append(rejection).toString()});
            }

            return usable;
        }

        @Override
        public String toString() {

            try {

                // Age relative to now; a zero or negative age takes a separate text in place of
                // the formatted duration.
                long diff = System.currentTimeMillis() - timestamp;

                int check = StringDecoder.seed();
                String loggedAs = StringDecoder.decode(15, check * 4 % check != 0 ? StringDecoderHelper.decode("", 124) : "");

                String age;
                if (diff <= 0) {
                    int check1 = StringDecoder.seed();
                    age = StringDecoder.decode(-32, check1 * 3 % check1 != 0 ? StringDecoder.decode(64, "") : "");
                } else {
                    StringBuilder builder = new StringBuilder().append(util.formatDuration(diff));
                    int check1 = StringDecoder.seed();
                    age = builder.append(StringDecoder.decode(-69, check1 * 5 % check1 != 0 ? StringDecoderHelper.decode("", 81) : "")).toString();
                }

                return String.format(loggedAs, age,
                        batteryLevel, util.formatSize(dataUsage));
            } catch (BatteryException ignore) {
            }

            // Reached only when the formatting throws a BatteryException.
            return null;
        }
    }


    /**
     * Clears the KEY_CHARGING flag in appState and removes the saved baseline; the aggregates in
     * config are left as they are.
     */
    public static void clearStats(Context ctx) {
        try {

            util.appState.set(state.KEY_CHARGING, false);

            resetStats();
        } catch (BatteryException ignore) {
        }
    }

    /**
     * Only sets the KEY_CHARGING flag; sessionActive still depends on updateStatus.
     */
    public static void startTracking(Context ctx) {
        try {
            util.appState.set(state.KEY_CHARGING, true);
        } catch (BatteryException ignore) {
        }
    }

    private static Intent registerBatteryReceiver(Context ctx) {
        int check = StringDecoder.seed();
        // Registering a null receiver returns the current sticky broadcast for the filter without
        // subscribing, or null when none exists.
        return ctx
                .registerReceiver(
                        null,
                        new IntentFilter(
                                StringDecoder.decode(87, check * 5 % check != 0 ? StringDecoderHelper.decode("", 92) : "")));
    }

    /**
     * Rebuilds the baseline from the keys written by logSample; a BatteryException gives null.
     */
    private static BatterySample loadSample() {

        try {

            return new BatterySample(util.config
                    .getLong(conf.LAST_TIMESTAMP), util.config
                    .getFloat(conf.LAST_LEVEL), util.config
                    .getLong(conf.LAST_DATA_USAGE));
        } catch (BatteryException ignore) {
        }

        return null;
    }

    /**
     * The session becomes active only when tracking is not disabled, util.mode has the required
     * prefix and the settings flag is true. Every other path stores a reason in lastStatus and
     * clears sessionActive.
     */
    public static void updateStatus(Context ctx) {

        try {
            if (util.isTrackingDisabled(ctx)) {
                int check = StringDecoder.seed();
                lastStatus = StringDecoder.decode(-68, check * 4 % check == 0 ? "" : StringDecoder.decode(51, ""));
                sessionActive = false;
            } else {

                int check = StringDecoder.seed();
                if (!util.mode.startsWith(StringDecoder.decode(1925, check * 4 % check == 0 ? "" : StringDecoder.decode(28, "")))) {
                    int check1 = StringDecoder.seed();
                    lastStatus = StringDecoder.decode(5, check1 * 2 % check1 == 0 ? "" : StringDecoderHelper.decode("", 56)) + util.mode;
                    sessionActive = false;
                } else {
                    JSONObject obj = DefaultSettings.load(util.settings);

                    int check1 = StringDecoder.seed();
                    if (obj
                            .optBoolean(StringDecoder.decode(5, check1 * 4 % check1 != 0 ? StringDecoder.decode(102, "") : ""))) {
                        sessionActive = true;
                        lastStatus = null;
                    } else {
                        int check2 = StringDecoder.seed();
                        lastStatus = StringDecoder.decode(109, check2 * 2 % check2 != 0 ? StringDecoder.decode(1, "") : "");
                        sessionActive = false;
                    }
                }
            }

            int check = StringDecoder.seed();
            String format = StringDecoder.decode(104, check * 5 % check != 0 ? StringDecoder.decode(86, "") : "");
            String detail;
            // When the session is inactive, the stored reason is appended to the logged line.
            if (!sessionActive) {
                int check1 = StringDecoder.seed();
                detail = new StringBuilder().append(StringDecoder.decode(135, check1 * 4 % check1 == 0 ? "" : StringDecoder.decode(98, ""))).append(lastStatus).toString();
            } else {
                detail = "";
            }
            getLog().notice(format, new Object[]{sessionActive,
                    detail});
        } catch (BatteryException ignore) {
        }
    }
}
