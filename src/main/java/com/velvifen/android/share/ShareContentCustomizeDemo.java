/*
 * Looks up the platform's numeric id from its name, discards it, and leaves paramsToShare
 * unchanged.
 */
package com.velvifen.android.share;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {


    @Override
    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
        ShareSDK.platformNameToId(platform.getName());
    }
}
