/*
 * Callbacks XListView makes during one touch: on down, on each scroll change with its estimated
 * offset, and on up or cancel with the direction.
 */
package com.velvifen.android.view;

/**
 * XListView 的触摸与滚动回调
 */
public interface ObservableScrollViewCallbacks {

	/** 滚动中；scrollY 为估算的滚动距离，firstScroll 表示按下后的第一次回调 */
	void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

	void onDownMotionEvent();

	/** 抬起或取消时，带上这次触摸的滑动方向 */
	void onUpOrCancelMotionEvent(ScrollState scrollState);
}
