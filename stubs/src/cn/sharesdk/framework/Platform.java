package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for the ShareSDK share and sign-in service: one platform (QQ,
 * SinaWeibo, Wechat). Signing in makes a local account at once, kept in the
 * app's SharedPreferences; sharing reports success at once.
 */
public class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

    private final Context context;
    private final String name;
    private PlatformActionListener listener;

    Platform(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private SharedPreferences pref() {
        return context.getSharedPreferences("sharesdk_" + name, Context.MODE_PRIVATE);
    }

    public boolean isValid() {
        return pref().getBoolean("valid", false);
    }

    public void removeAccount() {
        pref().edit().clear().commit();
    }

    public PlatformDb getDb() {
        return new PlatformDb(pref());
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Signs in with this device's local account: id = platform name + a per-install device id. */
    public void authorize() {
        SharedPreferences device = context.getSharedPreferences("sharesdk", Context.MODE_PRIVATE);
        String deviceId = device.getString("device", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            device.edit().putString("device", deviceId).commit();
        }
        String id = name + "_" + deviceId;
        String userName = name + "用户";
        pref().edit().putString("id", id).putString("name", userName).putBoolean("valid", true).commit();
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", id);
        res.put("name", userName);
        res.put("icon", "");
        // No sign-in page or client app opens, and the listener runs before authorize returns,
        // where ShareSDK signs in with the platform and calls back later.
        listener.onComplete(this, ACTION_AUTHORIZING, res);
    }

    public void share(ShareParams params) {
        // Nothing is sent; the listener gets this object's own map back as the result at once.
        listener.onComplete(this, ACTION_SHARE, params.map);
    }

    /** What to share; kept as name → value. */
    public static class ShareParams {

        final HashMap<String, Object> map = new HashMap<String, Object>();

        public void setTitle(String title) {
            map.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            map.put("titleUrl", titleUrl);
        }

        public void setText(String text) {
            map.put("text", text);
        }

        public void setImagePath(String imagePath) {
            map.put("imagePath", imagePath);
        }

        public void setUrl(String url) {
            map.put("url", url);
        }

        public void setSiteUrl(String siteUrl) {
            map.put("siteUrl", siteUrl);
        }
    }
}
