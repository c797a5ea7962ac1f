package com.ixsalin.iptv.android;

import android.app.Application;

public class MyApplication extends Application {
    private static MyApplication instance;
    private AppPreferences preferences;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = new AppPreferences(this);
        // The SDK is started here.
    }

    public AppPreferences getPreferences() {
        return preferences;
    }
}
