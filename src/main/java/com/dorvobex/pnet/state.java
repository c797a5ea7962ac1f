/*
 * A conf over the "state" store that reads and writes floats and booleans under plain string keys
 * such as KEY_LEVEL and KEY_CHARGING; an unset float reads as 0.
 */
package com.dorvobex.pnet;

import android.content.Context;

// The SDK's runtime state: battery level and charging.
public class state extends conf {
    public static final String KEY_LEVEL = "level";
    public static final String KEY_CHARGING = "charging";

    public state(Context context) {
        super(context, "state");
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    public void set(String key, float value) {
        putFloat(key, value);
    }

    public void set(String key, boolean value) {
        putBoolean(key, value);
    }
}
