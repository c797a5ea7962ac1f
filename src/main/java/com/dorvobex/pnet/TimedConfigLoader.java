/*
 * Base for configs kept in preferences with a lifetime. The constructor reads a stored creation
 * time and passes the stored JSON string to the subclass through `applyConfig`. It then compares
 * the time's age with `ttl`; only when expired does it build a `RetryTask` and hand a runnable to
 * the subclass's `schedule`. Both abstract methods run from this constructor, so they execute
 * before any subclass field initializers or constructor body.
 */
package com.dorvobex.pnet;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TimedConfigLoader {

    /**
     * Serves both as the preference key holding the JSON text and as the tag appended in `log`.
     */
    public conf.ConfigKey config;
    /**
     * Compared with millisecond differences in `isExpired`, so 60000 means one minute; as an int
     * it cannot exceed about 24.8 days.
     */
    public int ttl;
    /**
     * Read once at construction. `isExpired` treats zero as "never stored".
     */
    private final long createdAt;
    /**
     * Set only on the expired path just before scheduling; otherwise it stays null.
     */
    public Callback task;

    public TimedConfigLoader(conf.ConfigKey config, conf.ConfigKey createKey, int ttl) {
        this(config, createKey, ttl, false);
    }

    /**
     * With `forceadd` true, only the three fields are set: nothing is parsed, logged or scheduled.
     */
    public TimedConfigLoader(conf.ConfigKey config, conf.ConfigKey createKey, int ttl, boolean forceadd) {
        this.config = config;
        this.ttl = ttl;
        createdAt = util.prefs.getLong(createKey);
        if (forceadd) return;

        int keySeed = pd_e1_u$1.toString_2();
        parseConfigJson(
                util.prefs.getString(this.config, pd_e1_u$1.toString(35, keySeed * 2 % keySeed == 0 ? "" : pd_e1_u$1.toString(56, ""))));
        long currentTime = new Date().getTime();

        // When `createdAt` is 0, this equals `currentTime` itself, and that value is what the task
        // later receives.
        long timeSinceCreated = currentTime - createdAt;
        int formatSeed = pd_e1_u$1.toString_2();
        log(zerr.LNOTICE, String.format(pd_e1_u$1.toString(3, formatSeed * 4 % formatSeed != 0 ? pd$3.copyValueOf("", 50) : ""), this.config, util.formatDuration(timeSinceCreated)));
        if (!isExpired(currentTime)) {
            int skipSeed = pd_e1_u$1.toString_2();
            log(zerr.LNOTICE, pd_e1_u$1.toString(53, skipSeed * 5 % skipSeed == 0 ? "" : pd_e1_u$1.toString(27, "")));
            return;
        }
        // Assigned before `schedule`, so `executeTask` finds `task` non-null even if the subclass
        // runs the runnable immediately.
        task = new RetryTask(this, createKey, currentTime);
        // The lambda captures the age computed now, not at run time. When and on which thread it
        // runs is decided by the subclass.
        schedule(() -> executeTask(timeSinceCreated));
    }

    /**
     * Static accessor that lets `RetryTask` read the private `createdAt`.
     */
    public static long getCreatedAt(TimedConfigLoader loader) {
        return loader.createdAt;
    }

    /**
     * Null or empty text is skipped silently. Malformed JSON is logged at error level with the
     * exception text, and `applyConfig` is then not called.
     */
    private void parseConfigJson(String configJson) {
        if (configJson == null || configJson.isEmpty()) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(configJson);
        } catch (JSONException e) {
            int errorSeed = pd$3.copyValueOf();
            String errorPrefix = errorSeed * 5 % errorSeed != 0 ? pd$3.copyValueOf("", 57) : "";
            log(Integer.parseInt("0") != 0 ? 1 : zerr.LERR, (Integer.parseInt("0") == 0 ? pd$3.copyValueOf(errorPrefix, 6) : errorPrefix) + e);
            return;
        }
        applyConfig(json);
    }

    private void executeTask(long timeSinceCreated) {
        // A `remote_config.Exception` from the task ends the run without logging.
        try {task.execute(timeSinceCreated);} catch (remote_config.Exception e) {}
    }

    public void log(int logLevel, String message) {
        int tagSeed = Integer.parseInt("0") != 0 ? 1 : pd$3.copyValueOf();
        String tagPrefix = tagSeed * 2 % tagSeed == 0 ? "" : pd$3.copyValueOf("", 8);
        util.errorLog._zerr(new StringBuilder(Integer.parseInt("0") == 0 ? pd$3.copyValueOf(tagPrefix, 6) : tagPrefix).append(config).toString(), logLevel, message);
    }

    public abstract void schedule(Runnable runnable);

    public abstract void applyConfig(JSONObject configJson);

    // True when no time was stored yet or the stored one is older than ttl
    public boolean isExpired(long currentTime) {
        // For example, with `createdAt` 1000 and `ttl` 500, `currentTime` 1600 gives 600 > 500 and
        // is expired, while 1400 gives 400 and is not. Equality with `ttl` counts as not expired.
        return createdAt == 0 || (Integer.parseInt("0") == 0 ? (currentTime - createdAt) : currentTime) > ttl;
    }

    /**
     * Receives the milliseconds elapsed since the stored creation time.
     */
    public abstract static class Callback {
        public abstract void execute(long timeSinceProvided);
    }
}
