package com.velvifen.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.android.R;

/**
 * 下拉刷新、上拉加载更多的 ListView。
 * 构造时加入自己的一个头（刷新提示，位置 0）和一个加载更多的尾，二者都不可点击成 item。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	// 下拉距离与头部露出高度之比
	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener mListener;
	private ObservableScrollViewCallbacks mCallbacks;

	private final View mHeaderView;
	private final View mHeaderArrow;
	private final View mHeaderProgress;
	private final TextView mHeaderHint;
	private final TextView mHeaderTime;
	private final int mHeaderHeight;
	private int mVisibleHeight;
	private boolean mRefreshing;

	private final View mFooterContent;
	private final View mFooterProgress;
	private final View mFooterHint;
	private boolean mPullLoad;
	private boolean mLoading;

	// 触摸状态；mLastY 为 -1 表示本次触摸的按下还未记录（按下可能被子 View 消费）
	private float mLastY = -1;
	private float mTotalDy;
	private boolean mDragging;
	private boolean mFirstScroll;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderView.measure(0, 0);
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		setHeaderHeight(0);
		addHeaderView(mHeaderView, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setVisibility(GONE);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);

		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	/** 显示刷新中并回调 onRefresh（每次调用都会回调） */
	public void startRefresh() {
		mRefreshing = true;
		setHeaderHeight(mHeaderHeight);
		mHeaderArrow.setVisibility(INVISIBLE);
		mHeaderProgress.setVisibility(VISIBLE);
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		mListener.onRefresh();
	}

	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			mHeaderArrow.setVisibility(VISIBLE);
			mHeaderProgress.setVisibility(INVISIBLE);
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		mFooterContent.setVisibility(enable ? VISIBLE : GONE);
	}

	/**
	 * 结束加载更多；“查看更多”随 setPullLoadEnable 显示。count 多为合并新页之前的行数
	 * （首次加载时为 0），不能据它隐藏。
	 */
	public void stopLoadMore(int count) {
		mLoading = false;
		mFooterProgress.setVisibility(INVISIBLE);
		mFooterHint.setVisibility(VISIBLE);
		mFooterContent.setVisibility(mPullLoad ? VISIBLE : GONE);
	}

	private void startLoadMore() {
		if (mLoading || mRefreshing || mFooterContent.getVisibility() != VISIBLE) {
			return;
		}
		mLoading = true;
		mFooterProgress.setVisibility(VISIBLE);
		mFooterHint.setVisibility(INVISIBLE);
		mListener.onLoadMore();
	}

	/** 头部露出 height 像素：用负的 paddingTop 藏起其余部分 */
	private void setHeaderHeight(int height) {
		mVisibleHeight = Math.max(height, 0);
		mHeaderView.setPadding(0, mVisibleHeight - mHeaderHeight, 0, 0);
		if (!mRefreshing) {
			mHeaderHint.setText(mVisibleHeight > mHeaderHeight ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}

	private void touchDown(MotionEvent ev) {
		mLastY = ev.getRawY();
		mTotalDy = 0;
		mDragging = true;
		mFirstScroll = true;
		if (mCallbacks != null) {
			mCallbacks.onDownMotionEvent();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				touchDown(ev);
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			mTotalDy += dy;
			// 在顶部下拉，或头部已露出时，改变头部高度
			if (getFirstVisiblePosition() == 0 && (mVisibleHeight > 0 || dy > 0)) {
				setHeaderHeight((int) (mVisibleHeight + dy / PULL_RATIO));
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			mDragging = false;
			if (!mRefreshing && mVisibleHeight > mHeaderHeight) {
				startRefresh();
			} else {
				setHeaderHeight(mRefreshing ? mHeaderHeight : 0);
			}
			if (mCallbacks != null) {
				mCallbacks.onUpOrCancelMotionEvent(mTotalDy < 0 ? ScrollState.UP
						: mTotalDy > 0 ? ScrollState.DOWN : ScrollState.STOP);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 用户滚动停在列表末尾时加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mCallbacks != null && getChildCount() > 0) {
			// 滚动距离按第一行的高度估算
			View first = getChildAt(0);
			mCallbacks.onScrollChanged(firstVisibleItem * first.getHeight() - first.getTop(), mFirstScroll,
					mDragging);
			mFirstScroll = false;
		}
	}
}
