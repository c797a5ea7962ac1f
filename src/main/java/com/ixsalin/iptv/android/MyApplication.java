package com.ixsalin.iptv.android;

import android.app.Application;

import com.dorvobex.pnet.util;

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
        util.start(this);
    }

    public AppPreferences getPreferences() {
        return preferences;
    }
}
