package com.velvifen.android.crop;

import android.app.Activity;
import android.net.Uri;

/**
 * Supplies crop parameters and an Activity; receives the cropped Uri, a cancel, or a failure
 * message.
 */
public interface CropHandler {

	/**
	 * 裁剪图片的参数
	 */
	public CropParams getCropParams();

	/**
	 * 获取上下文
	 */
	public Activity getContext();

	/**
	 * Called when the image is cropped
	 */
	public void onPhotoCropped(Uri uri);

	/**
	 * Called when a crop is canceled
	 */
	public void onCropCancel();

	/**
	 * Called when a crop has failed
	 */
	public void onCropFailed(String message);

}
