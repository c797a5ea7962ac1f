/*
 * Keeps runtime settings as strings in an in-memory JSON object, mirrors that object to an
 * encrypted backup file, and copies typed values into util.settings. On first construction the
 * file at filesPath is moved to the backup path, then initialise either restores the JSON from the
 * backup or rebuilds it from system values when the stored version compares lower. When either
 * succeeds, a device ID from the registered sources is stored or compared with the saved one, and
 * saveAll writes every known value to util.settings. Outside code writes through set, which goes
 * through storeValue and refuses to replace an expiring entry that already holds a non-empty
 * value.
 */
package com.dorvobex.pnet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Key-value JSON store for runtime settings, kept in an encrypted file, with device ID tracking.
public class ConfigStore {
    /**
     * Every value is held as its string form under the key's string form; getValue turns it back
     * into Integer or Long using the key's ValueSpec.
     */
    private JSONObject json = new JSONObject();
    private final String filesPath;
    private final String backupPath;

    /**
     * Per-key rules: expires makes a non-empty JSON value permanent in storeValue and triggers a
     * report in writeValue when util.settings changes; typeName selects int, long or string
     * handling; deferred keeps set from writing to util.settings, so only saveAll copies it.
     */
    public static class ValueSpec {
        public boolean expires;
        public String typeName;
        public boolean deferred;
        /**
         * Type names are simple class names, so any typeName other than these three behaves as a
         * string.
         */
        private static final String LONG_TYPE = Long.class.getSimpleName();
        private static final String INT_TYPE = Integer.class.getSimpleName();
        private static final String STRING_TYPE = String.class.getSimpleName();
        /**
         * Defaults to a non-expiring, non-deferred string.
         */
        public ValueSpec() {
            this(false);
        }
        public ValueSpec(String type) {
            this(false, type, false);
        }
        public ValueSpec(boolean expires) {
            this(expires, STRING_TYPE, false);
        }

        public ValueSpec(boolean expires, boolean deferred) {
            this(expires, STRING_TYPE, deferred);
        }

        public ValueSpec(boolean expires, String typeName, boolean deferred) {
            this.expires = expires;
            this.typeName = typeName;
            this.deferred = deferred;
        }
        public static String intTypeName() {
            return INT_TYPE;
        }
        public static String longTypeName() {
            return LONG_TYPE;
        }
        public boolean isInt() {
            return INT_TYPE.equals(typeName);
        }
        public boolean isLong() {
            return LONG_TYPE.equals(typeName);
        }
    }

    /**
     * Registry of known keys; a key missing here has no spec, is logged by getSpec, and is never
     * copied to util.settings by storeValue.
     */
    private static final HashMap<conf.Key, ValueSpec> entries = new HashMap<conf.Key, ValueSpec>();
    // Rebuild counts at which a report is sent.
    private static final ArrayList<Integer> reportedRebuilds = new ArrayList<Integer>();
    private static final zerr.comp log = util.getLogger(TextDecoder.toString(-20, ""));
    /**
     * Created lazily under the synchronized getInstance, so the constructor's file move and
     * initialise run at most once per process.
     */
    private static volatile ConfigStore instance;


    public static synchronized ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context);
        }
        return instance;
    }

    public interface IdSource {
        String fetch(Context context);
    }

    /**
     * A HashMap, so findIds walks sources in no fixed order; registerIdSources adds one source.
     */
    private static final HashMap<String, IdSource> idSources = new HashMap<String, IdSource>();

    static {
        entries.put(conf.GUUID, new ValueSpec(ValueSpec.intTypeName()));
        entries.put(conf.INSTALL_TIME, new ValueSpec(ValueSpec.longTypeName()));
        entries.put(conf.UPDATE_TIME, new ValueSpec(ValueSpec.longTypeName()));
        entries.put(conf.PROXY_LAST_SEEN, new ValueSpec(ValueSpec.longTypeName()));
        // LAST_SAVED is refreshed by each persist; being deferred, it reaches util.settings only
        // through saveAll.
        entries.put(conf.LAST_SAVED, new ValueSpec(false, ValueSpec.longTypeName(), true));
        entries.put(conf.GUID, new ValueSpec(true));
        entries.put(conf.SID, new ValueSpec());
        // The device ID and its source cannot be replaced once recorded, and they reach
        // util.settings only through saveAll.
        entries.put(conf.DEVICE_ID, new ValueSpec(true, true));
        entries.put(conf.DEVICE_ID_SOURCE, new ValueSpec(true, true));
        reportedRebuilds.addAll(Arrays.asList(1, 2, 5, 10, 50, 100));
        registerIdSources();
    }

    /**
     * Milliseconds since the JSON's last persist; for example, a save 90000 ms ago gives 90000.
     * Returns null if the JSON has never been saved or parsing fails.
     */
    private Long ageMillis() {
        try {
            Long lastMs = (Long) getValue(conf.LAST_SAVED);
            if (lastMs == null) return null;
            return System.currentTimeMillis() - lastMs;
        } catch (secure_conf.ParseException e) {
            return null;
        }
    }

    private static ValueSpec getSpec(conf.Key key) {
        if (!entries.containsKey(key)) {
            log.err(TextDecoder.toString(4, "") + key);
            return null;
        }
        return entries.get(key);
    }

    /**
     * Reads the copy held in util.settings, not the JSON, choosing the getter from the spec's
     * type.
     */
    private Object readValue(conf.Key key, ValueSpec spec) {
        if (spec.isLong()) return util.settings.getLong(key);
        if (spec.isInt()) return util.settings.getInt(key);
        return util.settings.getString(key);
    }

    /**
     * Skips the write when the util.settings value already has the same string form. For expiring
     * keys it still overwrites but first reports when the JSON is at least 60000 ms old; for
     * example, previous "a", new "b", last save 90 s ago gives a report and then the write. Int
     * and long specs need a boxed Integer or Long, or the casts fail.
     */
    private void writeValue(conf.Key key, Object value, ValueSpec spec) {
        Object prev = readValue(key, spec);
        if (sameValue(prev, value)) return;
        if (spec.expires && prev != null && !"".equals(prev)) {
            Long age_ms = ageMillis();
            if (age_ms != null && age_ms >= 60000L) {
                util.report(zerr.LERR, TextCodec.copyValueOf("", 3),
                        String.format(TextCodec.copyValueOf("", 230), value, prev, age_ms), "", true);
            }
        }
        if (spec.isInt()) {
            util.settings.set(key, ((Integer) value).intValue());
        } else if (spec.isLong()) {
            util.settings.set(key, ((Long) value).longValue());
        } else {
            util.settings.set(key, (String) value);
        }
    }

    /**
     * A null value is logged and dropped, and an unchanged string form returns early. An expiring
     * key with a non-empty stored value is logged and kept, not replaced.
     */
    private void storeValue(conf.Key key, Object value, boolean persistNow) {
        if (value == null) {
            log.err(TextCodec.copyValueOf("", 475) + key);
            return;
        }
        ValueSpec spec = getSpec(key);
        String stored = json.optString("" + key, null);
        if (value.toString().equals(stored)) return;
        if (spec != null && spec.expires && stored != null && !stored.isEmpty()) {
            log.err(String.format(TextCodec.copyValueOf("", 5), key, stored, "" + value));
        } else {
            try {
                json.put("" + key, "" + value);
            } catch (JSONException e) {
                log.err(TextCodec.copyValueOf("", -71) + zerr.e2s(e));
            }
            // Callers passing false must later call persist or saveAll themselves, as
            // loadFromSystem and resetIds do.
            if (!persistNow) return;
            persist();
            // Keys without a spec are persisted but never written to util.settings.
            if (spec != null && !spec.deferred) {
                writeValue(key, value, spec);
            }
        }
    }

    /**
     * Compares by string form, so Integer 5 and "5" count as equal; two nulls are equal.
     */
    private boolean sameValue(Object a, Object b) {
        if (a == null) return b == null;
        if (b == null) return false;
        try {
            return a.toString().equals(b.toString());
        } catch (secure_conf.ParseException e) {
            return false;
        }
    }

    private ConfigStore(Context context) {
        // Moving any existing file onto the backup path means initialise reads that file if
        // present, or else the backup left from an earlier run.
        this.filesPath = context.getFilesDir() + TextCodec.copyValueOf("", 5);
        this.backupPath = context.getFilesDir() + TextCodec.copyValueOf("", 1003);
        if (util.file_exists(filesPath)) {
            util.move_file(filesPath, backupPath);
        }
        // True only when the JSON was restored from the backup or rebuilt.
        boolean fresh = initialise(context);
        if (fresh) {
            Pair<String, String> ids = findIds(context);
            if (ids == null) {
                util.report(zerr.LNOTICE, TextCodec.copyValueOf("", 5), true);
            }
            else if (getValue(conf.DEVICE_ID) == null) {
                storeValue(conf.DEVICE_ID, ids.first, false);
                storeValue(conf.DEVICE_ID_SOURCE, ids.second, false);
                util.report(zerr.LNOTICE, TextCodec.copyValueOf("", 4), ids.first,
                        TextCodec.copyValueOf("", 235) + ids.second, true);
                util.report(zerr.LNOTICE, TextCodec.copyValueOf("", 1813) + ids.second, true);
            }
            else {
                // A saved ID exists, so the found one is only compared and reported on, never
                // stored.
                checkIds(ids);
            }
            // Copies every stored value, deferred ones included, into util.settings.
            saveAll();
        }
    }

    /**
     * Returns the first source giving a non-empty ID that does not match the rejected string, as
     * (id, source name), or null when none qualifies.
     */
    private static Pair<String, String> findIds(Context context) {
        for (Map.Entry<String, IdSource> entry : idSources.entrySet()) {
            String id = entry.getValue().fetch(context);
            String source_name = entry.getKey();
            if (id == null || id.isEmpty() || id.equals(TextCodec.copyValueOf("", -31))) {
                continue;
            }
            return new Pair<String, String>(id, source_name);
        }
        return null;
    }

    @SuppressLint("HardwareIds")
    private static void registerIdSources() {
        idSources.put(TextCodec.copyValueOf("", 22),
                context -> readSerial(context));
    }

    /**
     * Ignores the context and returns the platform's serial field.
     */
    private static String readSerial(Context context) {
        return Build.SERIAL;
    }

    /**
     * Copies GUUID, SID and GUID from util.settings into the JSON, dropping null strings, then
     * writes the backup once. A parse error abandons the rest silently.
     */
    private void resetIds() {
        try {
            storeValue(conf.GUUID,
                    util.settings.getInt(conf.GUUID),
                    false);
            storeValue(conf.SID,
                    util.settings.getString(conf.SID),
                    false);
            storeValue(conf.GUID,
                    util.settings.getString(conf.GUID),
                    false);
            persist();
        } catch (secure_conf.ParseException e) {
            return;
        }

    }

    private synchronized void checkIds(Pair<String, String> ids) {
        try {
            migrateLegacy();
            applyIds(ids);
        } catch (secure_conf.ParseException e) {
            return;
        }
    }

    /**
     * When the found ID differs from the saved one, it reports both pairs. It reports a second
     * time if the source name also differs. Nothing is stored.
     */
    private void applyIds(Pair<String, String> ids) {
        if (ids == null) return;
        String prevDeviceId = (String) getValue(conf.DEVICE_ID);
        if (ids.first.equals(prevDeviceId)) return;
        String prevSource = (String) getValue(conf.DEVICE_ID_SOURCE);

        String message = String.format(TextDecoder.toString(1539, ""),
                ids.first, ids.second, prevDeviceId, prevSource);
        util.report(zerr.LERR, TextDecoder.toString(75, ""), message, "", true);
        if (ids.second != null && !ids.second.equals(prevSource)) {
            util.report(zerr.LERR, TextDecoder.toString(-1, ""), message, "", true);
        }
    }

    /**
     * Reports when the JSON has no GUUID but util.settings holds a non-zero one, including the
     * JSON's age.
     */
    private void migrateLegacy() {
        Integer newVal = (Integer) getValue(conf.GUUID);
        ValueSpec spec = getSpec(conf.GUUID);
        if (newVal == null && spec != null) {
            Integer legacyVal = (Integer) readValue(conf.GUUID, spec);
            if (legacyVal != null && legacyVal != 0) {
                util.report(zerr.LERR, TextCodec.copyValueOf("", 44),
                        String.format(TextCodec.copyValueOf("", 4), legacyVal, ageMillis()), "", true);
            }
        }
    }

    private void saveAll() {
        for (Map.Entry<conf.Key, ValueSpec> entry : entries.entrySet()) {
            conf.Key key = entry.getKey();
            ValueSpec spec = entry.getValue();
            Object value = getValue(key);
            if (value == null) continue;
            log.debug(String.format(TextCodec.copyValueOf("", 33), key, value));
            writeValue(key, value, spec);
        }
    }

    private void loadFromSystem(Context context) {
        // Each value comes from a util resolver given the current util.settings value; only
        // positive numbers and non-empty strings are kept.
        int guuid_int = util.resolveGuuid(context, util.settings.getInt(conf.GUUID));
        if (guuid_int > 0) {
            storeValue(conf.GUUID, guuid_int, false);
        }

        long iproxy_last_seen = util.resolveLastSeen(context, util.settings.getLong(conf.PROXY_LAST_SEEN));
        if (iproxy_last_seen > 0) {
            set(conf.PROXY_LAST_SEEN, iproxy_last_seen);
        }

        String guid = util.resolveGuid(context, util.settings.getString(conf.GUID));
        if (guid != null && !guid.isEmpty()) {
            storeValue(conf.GUID, guid, false);
        }

        String sid = util.resolveSid(context, util.settings.getString(conf.SID));
        if (sid != null && !sid.isEmpty()) {
            storeValue(conf.SID, sid, false);
        }

        persist();
    }

    /**
     * Returns true after a successful restore or a rebuild, and false otherwise; a failed restore
     * falls through to the version check.
     */
    private synchronized boolean initialise(Context context) {
        boolean restore = util.file_exists(backupPath);
        if (restore) {
            try {
                String decoded = util.decode(util.readFile(backupPath));
                // A null decode becomes an exception so it takes the same logged path as
                // decryption or JSON errors.
                if (decoded == null) {
                    throw new Exception(TextDecoder.toString(903, ""));
                }
                json = new JSONObject(util.decrypt(decoded));
                log.debug(TextDecoder.toString(3, "") + json);
                return true;
            } catch (Exception e) {
                log.err(TextDecoder.toString(162, "") + zerr.e2s(e));
            }
        }

        String version = util.settings.getString(conf.VERSION);
        if (util.compareVersions(version, TextDecoder.toString(171, "")) < 0) {
            // The count is checked before it is incremented: a stored 4 gives no report and
            // becomes 5, and the next rebuild sees 5 and reports.
            int rebuilds = util.settings.getInt(conf.REBUILD_COUNT);
            if (reportedRebuilds.contains(rebuilds)) {
                util.report(zerr.LERR, TextDecoder.toString(4, "") + util.formatNumber(rebuilds, 2), true);
            }
            loadFromSystem(context);
            util.settings.set(conf.REBUILD_COUNT, rebuilds + 1);
            return true;
        } else {
            // The report differs according to whether a restore was attempted and failed.
            util.report(zerr.LERR, restore
                    ? TextDecoder.toString(81, "")
                    : TextDecoder.toString(29, ""), true);
        }
        // Resets the IDs from util.settings only when the default options enable it.
        boolean should_reset = DefaultSettings.options.optBoolean(TextDecoder.toString(4, ""));
        if (should_reset) {
            resetIds();
        }
        return false;
    }

    private synchronized void persist() {
        try {
            // An empty JSON is never written, so the backup file is left unchanged.
            if (json.length() == 0) return;
            // The timestamp is stored first so the written file carries it; persistNow false keeps
            // storeValue from calling persist again.
            storeValue(conf.LAST_SAVED, System.currentTimeMillis(), false);
            String encrypted = util.encrypt(json.toString());
            util.writeFile(backupPath, new ByteArrayInputStream(encrypted.getBytes()));
        } catch (Exception e) {
            log.err(TextCodec.copyValueOf("", 229) + zerr.e2s(e));
        }
    }

    /**
     * Public write path; a ParseException is swallowed, so the caller gets no sign of failure.
     */
    public void set(conf.Key key, Object value) {
        try {
            storeValue(key, value, true);
        } catch (secure_conf.ParseException e) {
            return;
        }
    }

    /**
     * optString without a fallback gives an empty string for a missing key, so known keys come
     * back as null and unknown keys as an empty string; a non-numeric stored value for an int or
     * long key makes valueOf throw.
     */
    private Object getValue(conf.Key key) {
        ValueSpec spec = getSpec(key);
        String stored = json.optString("" + key);
        if (stored == null) return null;
        if (spec == null) {
            return stored;
        }
        if (stored.isEmpty()) {
            return null;
        }
        if (spec.isInt()) {
            return Integer.valueOf(stored);
        }
        else if (spec.isLong()) {
            return Long.valueOf(stored);
        }
        return stored;
    }
}
