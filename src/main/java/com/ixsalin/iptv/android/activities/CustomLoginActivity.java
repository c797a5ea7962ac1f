package com.ixsalin.iptv.android.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixsalin.iptv.android.MyApplication;
import com.ixsalin.iptv.android.fragments.CustomLoginFragment;
import com.ixsalin.iptv.android.fragments.RegisterFragment;

public class CustomLoginActivity extends AppCompatActivity {
    public AppConfig appConfig = new AppConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String server = MyApplication.getInstance().getPreferences().getServerAddress();
        appConfig.onlineLogin = server + "/login";
        appConfig.onlineRegister = server + "/register";
        if (savedInstanceState == null) showFragment(1);
    }

    // 1: login screen, 2: register screen
    public void showFragment(int screen) {
        Fragment fragment = screen == 2 ? new RegisterFragment() : CustomLoginFragment.newInstance(null, null);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    public static class AppConfig {
        public String onlineLogin;
        public String onlineRegister;
        public boolean showAds = true;
        public boolean is_private_access_on;

        public boolean isShowAds() {
            return showAds;
        }

        public void setShowAds(boolean showAds) {
            this.showAds = showAds;
        }

        public void setIs_private_access_on(boolean on) {
            is_private_access_on = on;
        }
    }
}
