package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push SDK: the broadcast actions and extra the
 * notification receiver reads, and setting the alias (nothing to register with,
 * so it always succeeds).
 */
public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        // Calls back at once with code 0, unlike JPush, which answers asynchronously.
        callback.gotResult(0, alias, null);
    }
}
