/*
 * Turns pages on a main-thread Handler: startAutoScroll posts a Runnable that moves one page ahead
 * and posts itself again every interval milliseconds until stopAutoScroll removes it.
 */
package com.velvifen.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 每隔 interval 毫秒自动翻到下一页、末页之后回到第一页的 ViewPager
 */
public class AutoScrollViewPager extends ViewPager {

	private long interval;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			int count = getAdapter().getCount();
			if (count > 0) {
				// The modulo wraps back to the first page: with 3 pages, page 2 moves to (2 + 1) %
				// 3 = 0.
				setCurrentItem((getCurrentItem() + 1) % count);
			}
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	/** 重新开始计时，重复调用不会叠加 */
	public void startAutoScroll() {
		handler.removeCallbacks(next);
		handler.postDelayed(next, interval);
	}

	public void stopAutoScroll() {
		handler.removeCallbacks(next);
	}
}
