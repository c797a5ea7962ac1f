package com.dorvobex.pnet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SettingsStore {

    // Notified when a setting of the store changes.
    public abstract static class ChangeObserver {
        public void on_changed(String key) {
        }

        public void on_changed(String key, Object value) {
            try {
                on_changed(key);
            } catch (SilentException ignored) {
            }
        }
    }

    private static volatile HashMap<String, ObservableMap> instances;

    static {
        try {
            instances = new HashMap<String, ObservableMap>();
        } catch (SilentException ignored) {
        }
    }

    public final List<ChangeObserver> listeners = new LinkedList<ChangeObserver>();
    public final Context appContext;

    private final PropertyChangeListener propertyListener = new ChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            try {
                onPropertyChanged(event.getPropertyName(), event.getNewValue());
            } catch (SilentException ignored) {
            }
        }
    };

    private final String storeName;
    private final String fileName;
    public final zerr.comp logger;
    private SharedPreferences prefs = null;
    private boolean usePrefs = false;
    private boolean registered;

    public SettingsStore(Context context, String module_name, String name) {
        appContext = context.getApplicationContext();
        storeName = module_name;
        fileName = name;
        int seed = StringDecoderHelper.copyValueOf();
        logger = util.getLogger(StringDecoderHelper.copyValueOf(seed * 4 % seed == 0 ? "" : StringDecoderHelper.copyValueOf("", 28), 22) + module_name);
        int seed2 = StringDecoderHelper.copyValueOf();
        if (module_name.equals(StringDecoderHelper.copyValueOf(seed2 * 3 % seed2 != 0 ? StringDecoder.toString(26, "") : "", 6)) || util.isEnabled(null)) {
            usePrefs = true;
        }
        if (usePrefs) {
            loadPrefs();
        }
        getOrCreateStore(true);
    }

    private ObservableMap getOrCreateStore(boolean createIfMissing) {
        try {
            ObservableMap s = instances.get(fileName);
            if (s == null) {
                if (!createIfMissing) {
                    boolean skip = Integer.parseInt("0") != 0;
                    int seed = skip ? 1 : StringDecoder.seed();
                    String message = StringDecoder.toString(skip ? 1 : 20, seed * 5 % seed != 0 ? StringDecoder.toString(39, "") : "");
                    if (Integer.parseInt("0") == 0) {
                        util.warn(message, storeName);
                    }
                    return getOrCreateStore(true);
                }
                s = new ObservableMap();
                if (usePrefs) {
                    //noinspection unchecked
                    s.putAll(prefs.getAll());
                }
                instances.put(fileName, s);
            }
            return s;
        } catch (SilentException ignored) {
        }
        return null;
    }

    private Object getValue(String key, Object dflt) {
        Object value = null;
        try {
            if (contains(key)) {
                value = getMap().get(key);
            }
        } catch (Exception ignored) {
        }
        return value != null ? value : dflt;
    }

    private void reportValue(String store, String key, Object value) {
        try {
            if (!util.isReportingEnabled()) {
                return;
            }
            String typeName = value.getClass().getSimpleName();
            util.reportSetting(store, key, String.valueOf(value), typeName);
        } catch (SilentException ignored) {
        }
    }

    private boolean warnIfNull(String key, Object value) {
        if (value != null) {
            return false;
        }
        boolean skip = Integer.parseInt("0") != 0;
        int seed = skip ? 1 : StringDecoder.seed();
        util.warn(StringDecoder.toString(skip ? 1 : 459, seed * 5 % seed == 0 ? "" : StringDecoder.toString(107, "")), key);
        return true;
    }

    private ObservableMap getMap() {
        try {
            return getOrCreateStore(false);
        } catch (SilentException ignored) {
        }
        return null;
    }

    private SharedPreferences openPrefs() {
        try {
            return appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        } catch (SilentException ignored) {
        }
        return null;
    }

    private void loadPrefs() {
        try {
            prefs = openPrefs();
        } catch (SilentException ignored) {
        }
    }

    final public float getFloat(String key, float aDefault) {
        try {
            return (float) getValue(key, aDefault);
        } catch (SilentException ignored) {
        }
        return 0.0f;
    }

    final public int getInt(String key, int aDefault) {
        try {
            return (int) getValue(key, aDefault);
        } catch (SilentException ignored) {
        }
        return 0;
    }

    final public long getLong(String key, long aDefault) {
        try {
            return (long) getValue(key, aDefault);
        } catch (SilentException ignored) {
        }
        return 0;
    }

    final public String getString(String key, String aDefault) {
        try {
            return (String) getValue(key, aDefault);
        } catch (SilentException ignored) {
        }
        return null;
    }

    @SuppressLint("ApplySharedPref")
    final public void clear() {
        boolean skip = Integer.parseInt("0") != 0;
        int seed = skip ? 1 : StringDecoderHelper.copyValueOf();
        String message = seed * (skip ? 1 : 4) % seed == 0 ? "" : StringDecoder.toString(104, "");
        logger.notice(Integer.parseInt("0") == 0 ? StringDecoderHelper.copyValueOf(message, 4) : message);
        if (usePrefs) {
            prefs.edit().clear().commit();
        }
        getMap().clear();
    }

    public final void addListener(ChangeObserver observer) {
        if (!registered) {
            getMap().addListener(propertyListener);
            registered = true;
        }

        synchronized (listeners) {
            listeners.add(observer);
        }
    }

    public void onPropertyChanged(String key, Object value) {
        throw null;
    }

    public final boolean contains(String key) {
        try {
            return getMap().containsKey(key);
        } catch (SilentException ignored) {
        }
        return false;
    }

    final public void remove(String key) {
        if (!contains(key)) {
            return;
        }
        boolean skip = Integer.parseInt("0") != 0;
        StringBuilder builder = skip ? null : new StringBuilder();
        int seed = StringDecoderHelper.copyValueOf();
        String message = seed * 5 % seed != 0 ? StringDecoderHelper.copyValueOf("", 2) : "";
        logger.debug(builder.append(Integer.parseInt("0") == 0 ? StringDecoderHelper.copyValueOf(message, 329) : message).append(key).toString());
        if (usePrefs) {
            prefs.edit().remove(key).apply();
        }
        getMap().remove(key);
    }

    final public void putBoolean(String key, Boolean val) {
        if (warnIfNull(key, val)) {
            return;
        }
        if (getBoolean(key, false) != val) {
            boolean skip = Integer.parseInt("0") != 0;
            int seed = skip ? 1 : StringDecoderHelper.copyValueOf();
            String message = seed * (skip ? 1 : 4) % seed == 0 ? "" : StringDecoderHelper.copyValueOf("", 27);
            if (Integer.parseInt("0") == 0) {
                message = StringDecoderHelper.copyValueOf(message, 6);
            }
            Object[] args = new Object[2];
            if (Integer.parseInt("0") == 0) {
                args[0] = key;
            }
            args[1] = val;
            logger.debug(message, args);
        }
        ObservableMap map = getMap();
        if (Integer.parseInt("0") == 0) {
            map.put(key, val);
        }
        if (usePrefs) {
            prefs.edit().putBoolean(key, val).apply();
        }
        reportValue(storeName, key, val);
    }

    final public void putFloat(String key, Float val) {
        if (warnIfNull(key, val)) {
            return;
        }
        if (getFloat(key, 0f) != val) {
            boolean skip = Integer.parseInt("0") != 0;
            int seed = skip ? 1 : StringDecoderHelper.copyValueOf();
            String message = seed * (skip ? 1 : 2) % seed == 0 ? "" : StringDecoderHelper.copyValueOf("", 22);
            if (Integer.parseInt("0") == 0) {
                message = StringDecoderHelper.copyValueOf(message, 4);
            }
            Object[] args = new Object[2];
            if (Integer.parseInt("0") == 0) {
                args[0] = key;
            }
            args[1] = val;
            logger.debug(message, args);
        }
        ObservableMap map = getMap();
        if (Integer.parseInt("0") == 0) {
            map.put(key, val);
        }
        if (usePrefs) {
            prefs.edit().putFloat(key, val).apply();
        }
        reportValue(storeName, key, val);
    }

    final public void putInt(String key, Integer val) {
        if (warnIfNull(key, val)) {
            return;
        }
        if (getInt(key, 0) != val) {
            boolean skip = Integer.parseInt("0") != 0;
            int seed = StringDecoder.seed();
            String message = StringDecoder.toString(skip ? 1 : 4, seed * 3 % seed != 0 ? StringDecoder.toString(89, "") : "");
            Object[] args = Integer.parseInt("0") != 0 ? null : new Object[2];
            args[0] = key;
            args[1] = val;
            logger.debug(message, args);
        }
        ObservableMap map = getMap();
        if (Integer.parseInt("0") == 0) {
            map.put(key, val);
        }
        if (usePrefs) {
            prefs.edit().putInt(key, val).apply();
        }
        reportValue(storeName, key, val);
    }

    final public void putLong(String key, Long val) {
        if (warnIfNull(key, val)) {
            return;
        }
        if (getLong(key, 0) != val) {
            boolean skip = Integer.parseInt("0") != 0;
            int seed = StringDecoder.seed();
            String message = StringDecoder.toString(skip ? 1 : 5, seed * 5 % seed == 0 ? "" : StringDecoder.toString(115, ""));
            Object[] args = Integer.parseInt("0") != 0 ? null : new Object[2];
            args[0] = key;
            args[1] = val;
            logger.debug(message, args);
        }
        ObservableMap map = getMap();
        if (Integer.parseInt("0") == 0) {
            map.put(key, val);
        }
        if (usePrefs) {
            prefs.edit().putLong(key, val).apply();
        }
        reportValue(storeName, key, val);
    }

    public final boolean getBoolean(String key, boolean aDefault) {
        try {
            return (boolean) getValue(key, aDefault);
        } catch (SilentException ignored) {
        }
        return false;
    }

    public final void unregister() {
        if (!registered) {
            return;
        }
        ObservableMap map = getMap();
        if (Integer.parseInt("0") == 0) {
            map.removeListener(propertyListener);
        }
        registered = false;
    }

    public final void removeListener(ChangeObserver observer) {
        synchronized (listeners) {
            listeners.remove(observer);
        }
    }

    final public void putString(String key, String val) {
        if (warnIfNull(key, val)) {
            return;
        }
        if (!key.equals("" + conf.UNLOGGED_KEY) && !getString(key, "").equals(val)) {
            boolean skip = Integer.parseInt("0") != 0;
            int seed = skip ? 1 : StringDecoderHelper.copyValueOf();
            String message = seed * (skip ? 1 : 2) % seed != 0 ? StringDecoder.toString(82, "") : "";
            if (Integer.parseInt("0") == 0) {
                message = StringDecoderHelper.copyValueOf(message, -32);
            }
            Object[] args = new Object[2];
            if (Integer.parseInt("0") == 0) {
                args[0] = key;
            }
            args[1] = val;
            logger.debug(message, args);
        }
        ObservableMap map = getMap();
        if (Integer.parseInt("0") == 0) {
            map.put(key, val);
        }
        if (usePrefs) {
            prefs.edit().putString(key, val).apply();
        }
        reportValue(storeName, key, val);
    }

    public static class ChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

        }
    }

    public static class ObservableMap<K, V> {

        public HashMap<K, V> map = new HashMap<K, V>();
        private final PropertyChangeSupport support = new PropertyChangeSupport(this);

        public V put(K key, V value) {
            V old = map.containsKey(key) ? map.get(key) : null;
            V old2 = Integer.parseInt("0") != 0 ? null : map.put(key, value);
            support.firePropertyChange(key.toString(), old, value);
            return old2;
        }

        public void clear() {
            try {
                map.clear();
            } catch (SilentException ignored) {
            }
        }

        public void addListener(PropertyChangeListener listener) {
            try {
                support.addPropertyChangeListener(listener);
            } catch (SilentException ignored) {
            }
        }

        public void putAll(Map m) {
            try {
                map.putAll(m);
            } catch (SilentException ignored) {
            }
        }

        public boolean containsKey(K key) {
            try {
                return map.containsKey(key);
            } catch (SilentException ignored) {
            }
            return false;
        }

        public V get(K key) {
            try {
                return map.get(key);
            } catch (SilentException ignored) {
            }
            return null;
        }

        public void removeListener(PropertyChangeListener listener) {
            try {
                support.removePropertyChangeListener(listener);
            } catch (SilentException ignored) {
            }
        }

        public V remove(K key) {
            V old = map.containsKey(key) ? map.get(key) : null;
            V removed = Integer.parseInt("0") != 0 ? null : map.remove(key);
            support.firePropertyChange(key.toString(), old, null);
            return removed;
        }
    }
}
