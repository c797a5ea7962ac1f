/*
 * Runs as the loader's scheduled callback when the stored config has expired. It logs a notice
 * through the loader, then writes `time` under `key`. When built by `TimedConfigLoader`, `key` is
 * the same createKey its constructor reads `createdAt` from, so the next loader built with that
 * key measures its age from this run. Finally it reports a notice whose form depends on whether
 * any earlier time was stored.
 */
package com.dorvobex.pnet;

public class RetryTask extends TimedConfigLoader.Callback {
    public final TimedConfigLoader loader;
    public final conf.ConfigKey key;
    /**
     * Moment in milliseconds from `Date.getTime`, captured by the loader before scheduling, so it
     * can trail the real run time by the scheduling delay.
     */
    public final long time;

    public RetryTask(TimedConfigLoader loader, conf.ConfigKey key, long time) {
        this.loader = loader;
        this.key = key;
        this.time = time;
    }

    @Override
    public void execute(long timeSinceProvided) {
        int startSeed = Integer.parseInt("0") != 0 ? 1 : pd$3.copyValueOf();
        String startPrefix = startSeed * 4 % startSeed == 0 ? "" : pd_e1_u$1.toString(18, "");
        loader.log(zerr.LNOTICE, Integer.parseInt("0") == 0 ? pd$3.copyValueOf(startPrefix, 37) : startPrefix);
        // Storing the current moment here is what resets expiry: a later loader reads it back as
        // `createdAt`, and `isExpired` counts ttl from it.
        util.prefs.set(Integer.parseInt("0") != 0 ? null : key, Integer.parseInt("0") != 0 ? 0 : time);
        // A `createdAt` of zero means nothing was stored before. `timeSinceProvided` would then
        // equal the whole current epoch time, so this branch reports without any duration.
        if (TimedConfigLoader.getCreatedAt(loader) == 0) {
            int noteSeed = pd$3.copyValueOf();
            String notePrefix = noteSeed * 5 % noteSeed == 0 ? "" : pd$3.copyValueOf("", 112);
            util.report(zerr.LNOTICE, new StringBuilder().append(Integer.parseInt("0") == 0 ? loader.config : null).append(Integer.parseInt("0") == 0 ? pd$3.copyValueOf(notePrefix, 2021) : notePrefix).toString(), true);
        } else {
            int tagSeed = pd$3.copyValueOf();
            String tagPrefix = tagSeed * 2 % tagSeed != 0 ? pd_e1_u$1.toString(77, "") : "";
            int elapsedSeed = pd$3.copyValueOf();
            String elapsedPrefix = elapsedSeed * 5 % elapsedSeed == 0 ? "" : pd_e1_u$1.toString(80, "");
            // The else branch formats `timeSinceProvided`, which is `currentTime - createdAt` from
            // the loader. For example, 7200000 ms since the previous stored run is passed to
            // `util.formatDuration`.
            util.report(zerr.LNOTICE, new StringBuilder().append(Integer.parseInt("0") != 0 ? null : loader.config).append(Integer.parseInt("0") == 0 ? pd$3.copyValueOf(tagPrefix, 5) : tagPrefix).toString(), new StringBuilder(Integer.parseInt("0") == 0 ? pd$3.copyValueOf(elapsedPrefix, 481) : elapsedPrefix).append(util.formatDuration(Integer.parseInt("0") != 0 ? 0 : timeSinceProvided)).toString(), "", true);
        }
    }

}
