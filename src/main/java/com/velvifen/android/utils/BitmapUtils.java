/*
 * Bitmap helpers for sending pictures: downscale a file to fit a box, write a bitmap as JPEG at
 * quality 90, and rotate a bitmap and then save it. rotateImage calls saveFile and returns the
 * rotated bitmap without passing back whether the save succeeded.
 */
package com.velvifen.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;

/**
 * 发送图片的缩放、保存、旋转
 */
public class BitmapUtils {

	/**
	 * 按比例缩小到 maxWidth x maxHeight 以内：先用 inSampleSize 粗缩，仍超出时再精确缩放；无法解码时返回 null
	 */
	public static Bitmap getWriteWeiboPictureThumblr(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// scale is the fraction of the original that fits both bounds; for example, 4000x3000 into
		// 1000x1000 gives min(0.25, 0.333) = 0.25.
		float scale = Math.min((float) maxWidth / opts.outWidth, (float) maxHeight / opts.outHeight);
		int sample = 1;
		// Doubles the sample while twice the sample still leaves the image at least as large as
		// the box: with scale 0.25 it stops at 4 and decodes 1000x750, which needs no further
		// resize.
		while (sample * 2 * scale <= 1)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight))
			return bitmap;
		scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		// Math.max stops a side from rounding down to 0 for extreme aspect ratios.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		// The unscaled decode is freed at once; callers get only the scaled bitmap.
		bitmap.recycle();
		return scaled;
	}

	/**
	 * 以 JPEG 写入 path，成功返回 true
	 */
	public static boolean saveFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 旋转 degrees 度并保存到 path，返回旋转后的图
	 */
	public static Bitmap rotateImage(Bitmap bitmap, int degrees, String path) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		saveFile(rotated, path);
		return rotated;
	}
}
