package com.velvifen.android.share;

import cn.sharesdk.framework.Platform;

/**
 * 自定义分享内容
 */

public interface ShareContentCustomizeCallback {
    /**
     * 进行自定义的功能
     *
     * @param platform 分享的平台
     * @param paramsToShare 实质上是一个hashmap，系统默认放进去的keyValue
     */
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
