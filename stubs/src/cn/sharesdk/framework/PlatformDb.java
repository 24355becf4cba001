package cn.sharesdk.framework;

import android.content.SharedPreferences;

/**
 * Stand-in for the ShareSDK share and sign-in service: the signed-in account of
 * one platform, read from where Platform.authorize keeps it.
 */
public class PlatformDb {

    private final SharedPreferences pref;

    PlatformDb(SharedPreferences pref) {
        this.pref = pref;
    }

    public String getUserId() {
        return pref.getString("id", "");
    }

    public String getUserName() {
        return pref.getString("name", "");
    }

    public String getUserIcon() {
        // Always empty: authorize stores no icon, unlike ShareSDK's avatar URL.
        return pref.getString("icon", "");
    }
}
