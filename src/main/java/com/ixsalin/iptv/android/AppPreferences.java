package com.ixsalin.iptv.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsalin.iptv.android.models.OnlineUserModel;
import com.nova.tv.player.R;

public class AppPreferences {
    private final Context context;
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public String getServerAddress() {
        return prefs.getString("server_address", context.getString(R.string.server_address));
    }

    public OnlineUserModel getOnlineUser() {
        if (!prefs.contains("user_id")) return null;
        OnlineUserModel user = new OnlineUserModel();
        user.setUserId(prefs.getString("user_id", null));
        user.setPrivateAccess(prefs.getBoolean("private_access", false));
        user.setPremium(prefs.getBoolean("premium", false));
        return user;
    }

    public void setOnlineUser(OnlineUserModel user) {
        prefs.edit().putString("user_id", user.getUserId()).putBoolean("private_access", user.isPrivateAccess())
                .putBoolean("premium", user.isPremium()).apply();
    }

    public String getRememberedUserId() {
        return prefs.getString("remembered_user_id", "");
    }

    public void setRememberedUserId(String userId) {
        prefs.edit().putString("remembered_user_id", userId).apply();
    }

    public String getRememberedPasscode() {
        return prefs.getString("remembered_passcode", "");
    }

    public void setRememberedPasscode(String passcode) {
        prefs.edit().putString("remembered_passcode", passcode).apply();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("session_active", false);
    }

    public void setSessionActive(boolean active) {
        prefs.edit().putBoolean("session_active", active).apply();
    }

    public void setLoginCompleted(boolean completed) {
        prefs.edit().putBoolean("login_completed", completed).apply();
    }
}
