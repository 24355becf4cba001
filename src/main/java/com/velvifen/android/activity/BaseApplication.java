/*
 * Keeps the process-wide Application in a static field set in onCreate, and initialises the image
 * loader with default settings and ShareSDK once per process.
 */
package com.velvifen.android.activity;

import android.app.Application;
import android.content.Context;

import cn.sharesdk.framework.ShareSDK;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：保存全局Context（DBHelper打开数据库用），初始化图片加载和分享
 */
public class BaseApplication extends Application {
	private static BaseApplication instance;

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		ShareSDK.initSDK(this);
	}
}
