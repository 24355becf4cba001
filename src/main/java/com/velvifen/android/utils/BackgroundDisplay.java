/*
 * Image loader displayer that sets a blurred copy of the loaded bitmap as the background of the
 * wrapped view, instead of showing the bitmap itself. BoxBlurFilter shrinks the bitmap by SCALE,
 * then runs PASSES rounds of a horizontal box blur, each followed by a second blur over the
 * transposed result, and builds a drawable from the pixels.
 */
package com.velvifen.android.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * 把加载的图片模糊后设为 View 的背景
 */
public class BackgroundDisplay implements BitmapDisplayer {

	/**
	 * Example: a 400x300 image becomes 100x75, and each pass averages a 7-pixel window (RADIUS 3)
	 * along the rows and then the columns.
	 */
	private static final int SCALE = 4, RADIUS = 3, PASSES = 3;

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		View v = imageAware.getWrappedView();
		if (v != null)
			v.setBackgroundDrawable(BoxBlurFilter(bitmap));
	}

	/**
	 * 缩小后做几遍横向+纵向的盒式模糊
	 */
	public static Drawable BoxBlurFilter(Bitmap bitmap) {
		// Math.max keeps each size at least 1 for images smaller than SCALE pixels on a side.
		int w = Math.max(1, bitmap.getWidth() / SCALE), h = Math.max(1, bitmap.getHeight() / SCALE);
		Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
		int[] in = new int[w * h], out = new int[w * h];
		small.getPixels(in, 0, w, 0, 0, w, h);
		for (int i = 0; i < PASSES; i++) {
			// blur writes its output transposed, so the second call, with w and h swapped, blurs
			// the original columns and transposes back into in, which again holds a w x h image.
			blur(in, out, w, h);
			blur(out, in, h, w);
		}
		return new BitmapDrawable(Bitmap.createBitmap(in, w, h, Bitmap.Config.ARGB_8888));
	}

	/**
	 * 横向模糊 in (w x h)，结果转置写入 out (h x w)，两次调用即完成横纵两个方向
	 */
	private static void blur(int[] in, int[] out, int w, int h) {
		int div = RADIUS * 2 + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w, a = 0, r = 0, g = 0, b = 0;
			for (int i = -RADIUS; i <= RADIUS; i++) {
				// The window starts centred on x = 0; indices left of 0 clamp to the first pixel,
				// so edge pixels are repeated rather than counted as black.
				int c = in[row + Math.min(Math.max(i, 0), w - 1)];
				a += c >>> 24;
				r += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// Each channel sum divided by div is the window mean, which stays within 0 to 255,
				// so the shifted channels do not overlap.
				out[x * h + y] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | b / div;
				// Slides the window one step: the pixel entering on the right is added and the one
				// leaving on the left is removed, both clamped to the row ends.
				int add = in[row + Math.min(x + RADIUS + 1, w - 1)], del = in[row + Math.max(x - RADIUS, 0)];
				a += (add >>> 24) - (del >>> 24);
				r += ((add >> 16) & 0xff) - ((del >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((del >> 8) & 0xff);
				b += (add & 0xff) - (del & 0xff);
			}
		}
	}
}
