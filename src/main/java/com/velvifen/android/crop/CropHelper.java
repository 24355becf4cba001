/*
 * Builds the gallery-crop and camera intents and turns their results into CropHandler callbacks.
 * Both flows write the image to a file Uri, and handleResult judges success by whether that file
 * has nonzero length; this is why the gallery builder deletes the previous file first. When a
 * picker returns only a content Uri without writing the file, the content is copied into the file,
 * so callers always receive params.uri.
 */
package com.velvifen.android.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 从相册选图裁剪 / 拍照的 Intent 与结果处理
 */
public class CropHelper {

	/**
	 * Request codes that BasePhotoCropActivity matches before it calls handleResult.
	 */
	public static final int REQUEST_CROP = 127;
	public static final int REQUEST_CAMERA = 128;

	/**
	 * 相册选图并裁剪，结果写入 params.uri
	 */
	public static Intent buildCropFromGalleryIntent(CropParams params) {
		// 删掉上次的结果，据此判断这次是否写入
		new File(params.uri.getPath()).delete();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", params.aspectX);
		intent.putExtra("aspectY", params.aspectY);
		intent.putExtra("outputX", params.outputX);
		intent.putExtra("outputY", params.outputY);
		intent.putExtra("scale", true);
		// Asks for the image in the EXTRA_OUTPUT file rather than as a bitmap in the result
		// intent.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
		return intent;
	}

	public static Intent buildCaptureIntent(Uri uri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		return intent;
	}

	/**
	 * 读取失败返回 null
	 */
	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 处理 REQUEST_CROP / REQUEST_CAMERA 的结果；图片总以 params.uri 交给 onPhotoCropped
	 */
	public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
		// Cancel is checked first and skips all file checks, so a cancelled pick never reports
		// failure.
		if (resultCode == Activity.RESULT_CANCELED) {
			handler.onCropCancel();
			return;
		}
		CropParams params = handler.getCropParams();
		File file = new File(params.uri.getPath());
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CROP && file.length() == 0
				&& data != null && data.getData() != null) {
			// 选图程序没有裁剪写入，只返回了图片 Uri：复制过来
			try {
				InputStream in = handler.getContext().getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at end of stream; the > 0 test also stops on a zero-byte read.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				in.close();
				out.close();
			} catch (Exception e) {
				handler.onCropFailed(e.toString());
				return;
			}
		}
		// Example: a crop that wrote 0 bytes and returned no data Uri reaches this point with
		// length 0 and fails; any nonzero length counts as a picture.
		if (resultCode == Activity.RESULT_OK && file.length() > 0)
			handler.onPhotoCropped(params.uri);
		else
			handler.onCropFailed("没有获取到图片");
	}
}
