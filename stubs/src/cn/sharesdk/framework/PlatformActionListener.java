package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for the ShareSDK share and sign-in service: outcome of a platform
 * action (Platform.ACTION_AUTHORIZING or Platform.ACTION_SHARE).
 */
public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
