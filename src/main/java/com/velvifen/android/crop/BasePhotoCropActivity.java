/*
 * Base for screens that pick or shoot a photo to crop. onCreate points the subclass's
 * CropParams.uri at crop.jpg in the image loader's cache directory. onActivityResult forwards only
 * the two CropHelper request codes to CropHelper.handleResult, with this activity as the
 * CropHandler. Subclasses supply getCropParams and must return the same instance every time, since
 * the uri is written into it here.
 */
package com.velvifen.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * 选图/拍照后裁剪的基类：设置 CropParams.uri，并把 127/128 的结果交给 CropHelper
 */
public abstract class BasePhotoCropActivity extends Activity implements CropHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getCropParams().uri = Uri.fromFile(new File(StorageUtils.getCacheDirectory(this), "crop.jpg"));
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CropHelper.REQUEST_CROP || requestCode == CropHelper.REQUEST_CAMERA)
			CropHelper.handleResult(this, requestCode, resultCode, data);
	}
}
