/*
 * Plain holder for the crop output Uri and for the aspect ratio and output size sent as crop
 * intent extras; the defaults give a 640x640 square.
 */
package com.velvifen.android.crop;

import android.net.Uri;

/**
 * 裁剪参数：uri 为选取/裁剪后图片的保存位置（BasePhotoCropActivity.onCreate 中设为应用缓存目录下的文件）
 */
public class CropParams {

	public Uri uri;

	public int aspectX = 1, aspectY = 1, outputX = 640, outputY = 640;
}
