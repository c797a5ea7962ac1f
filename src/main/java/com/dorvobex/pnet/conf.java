/*
 * Gives typed access to one named key-value store, keyed by Key objects. Each accessor turns its
 * Key into a string with "" + key, which calls toString and so uses the key's name. Reads fall
 * back to false, 0, 0L, 0f or null when nothing is stored. Changes reported through
 * onPropertyChanged are passed to each registered ChangeObserver in turn.
 */
package com.dorvobex.pnet;

import android.content.Context;

// The SDK's settings store, with its keys; one store a file, shared by every conf over that file.
public class conf extends SettingsStore {

    /**
     * Its name is the stored key, so changing the string passed here makes values saved under the
     * old name unreachable.
     */
    public static class Key {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Behaves exactly as a plain Key; only its type differs.
     */
    public static class ConfigKey extends Key {
        public ConfigKey(String name) {
            super(name);
        }
    }

    public static final Key GUUID = new Key("guuid");
    public static final Key INSTALL_TIME = new Key("install_time");
    public static final Key UPDATE_TIME = new Key("update_time");
    public static final Key PROXY_LAST_SEEN = new Key("proxy_last_seen");
    public static final Key LAST_SAVED = new Key("last_saved");
    public static final Key GUID = new Key("guid");
    public static final Key SID = new Key("sid");
    public static final Key DEVICE_ID = new Key("device_id");
    public static final Key DEVICE_ID_SOURCE = new Key("device_id_source");
    public static final Key VERSION = new Key("version");
    public static final Key REBUILD_COUNT = new Key("rebuild_count");
    public static final Key SAMPLE_COUNT = new Key("sample_count");
    public static final Key DRAIN_RATE = new Key("drain_rate");
    public static final Key AVERAGE_DRAIN_RATE = new Key("average_drain_rate");
    public static final Key MAX_DRAIN_RATE = new Key("max_drain_rate");
    public static final Key AVERAGE_DATA_RATE = new Key("average_data_rate");
    public static final Key LAST_TIMESTAMP = new Key("last_timestamp");
    public static final Key LAST_LEVEL = new Key("last_level");
    public static final Key LAST_DATA_USAGE = new Key("last_data_usage");
    public static final Key MAX_THREADS = new Key("max_threads");
    public static final Key MAX_TASKS = new Key("max_tasks");
    public static final Key THREADS_CHECK_TIME = new Key("threads_check_time");
    public static final Key THREADS_CHECK_INTERVAL = new Key("threads_check_interval");
    public static final Key NETWORK_OVERRIDE = new Key("network_override");
    public static final Key UNLOGGED_KEY = new Key("unlogged_key");
    public static final Key pingSchedulerEnabled = new Key("ping_scheduler_enabled");
    public static final Key pingStartId = new Key("ping_start_id");
    public static final Key pingStartTime = new Key("ping_start_time");
    public static final Key pingCount = new Key("ping_count");
    // the count of SDK starts, the saved default settings and the switch for setting reports
    public static final Key START_ID = new Key("start_id");
    public static final Key DEFAULT_SETTINGS = new Key("default_settings");
    public static final Key REPORT_SETTINGS = new Key("report_settings");

    public conf(Context context) {
        // The no-name form opens the "settings" store, the one util.settings uses.
        this(context, "settings");
    }

    // every conf store is kept in SharedPreferences as well
    public conf(Context context, String name) {
        super(context, "", name);
    }

    @Override
    public void onPropertyChanged(String key, Object value) {
        // Observers run while the lock on listeners is held. An exception from one observer ends
        // the loop, so later observers miss that change.
        synchronized (listeners) {
            for (ChangeObserver observer : listeners) {
                observer.on_changed(key, value);
            }
        }
    }

    public boolean isEnabled(Key key) {
        // Same as getBoolean, so a switch that was never set reads false.
        return getBoolean(key);
    }

    public boolean getBoolean(Key key) {
        return getBoolean("" + key, false);
    }

    public int getInt(Key key) {
        return getInt("" + key, 0);
    }

    public int getIntOrDefault(Key key, int dflt) {
        // This is the only getter where the caller picks the fallback; for example,
        // getIntOrDefault(MAX_THREADS, 4) gives 4 on an empty store.
        return getInt("" + key, dflt);
    }

    public long getLong(Key key) {
        return getLong("" + key, 0L);
    }

    public float getFloat(Key key) {
        return getFloat("" + key, 0f);
    }

    public String getString(Key key) {
        // Returns null when the key was never stored, so callers must check before use.
        return getString("" + key, null);
    }

    public String getString(Key key, String dflt) {
        return getString("" + key, dflt);
    }

    public void set(Key key, int value) {
        putInt("" + key, value);
    }

    public void set(Key key, long value) {
        putLong("" + key, value);
    }

    public void set(Key key, float value) {
        putFloat("" + key, value);
    }

    public void set(Key key, String value) {
        putString("" + key, value);
    }

    public void remove(Key key) {
        // Removes by the key's name; reading it afterwards gives the type's fallback.
        remove("" + key);
    }
}
