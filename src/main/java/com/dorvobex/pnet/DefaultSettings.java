package com.dorvobex.pnet;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// The SDK's options, saved as JSON in its settings, and the callers whose slow tasks are not reported.
public class DefaultSettings {
    public static JSONObject options = new JSONObject();
    public static final ArrayList<String> whitelist = new ArrayList<String>();

    public static JSONObject load(conf store) {
        try {
            options = new JSONObject(store.getString(conf.DEFAULT_SETTINGS, "{}"));
        } catch (JSONException e) {
            util.getLogger("DefaultSettings").err(e);
        }
        return options;
    }
}
