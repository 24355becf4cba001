/*
 * Measures the grid against an AT_MOST height of Integer.MAX_VALUE >> 2, the largest size a
 * MeasureSpec holds because its top two bits carry the mode, so the grid takes the height of all
 * its rows and never scrolls itself.
 */
package com.velvifen.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在列表头里的网格：按全部行的高度测量，自身不滚动
 */
public class AreaGridView extends GridView {

	public AreaGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
