package cn.sharesdk.framework;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the ShareSDK share and sign-in service: hands out the three
 * platforms the app signs in with; accounts are local (see Platform).
 */
public class ShareSDK {

    private static final List<String> NAMES = Arrays.asList("SinaWeibo", "QQ", "Wechat");
    private static Context context;

    public static void initSDK(Context ctx) {
        // Only keeps the application context; ShareSDK also reads the app's platform configuration
        // here.
        context = ctx.getApplicationContext();
    }

    /** null for a platform the app does not know. */
    public static Platform getPlatform(String name) {
        return platformNameToId(name) == 0 ? null : new Platform(context, name);
    }

    /** 1-based id of the platform, 0 if unknown. */
    public static int platformNameToId(String name) {
        return NAMES.indexOf(name) + 1;
    }
}
