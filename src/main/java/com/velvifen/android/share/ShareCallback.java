/*
 * Single callback run when sharing finishes; it carries no result data.
 */
package com.velvifen.android.share;

/**
 * 分享完成回调
 */
public interface ShareCallback {

    void onComplete();

}
