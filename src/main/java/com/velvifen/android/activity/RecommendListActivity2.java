/*
 * Lists the messages under one recommendation, whose id comes from the "id" intent extra, below a
 * header with its logo and text. Requests go out page by page, and each response is appended to
 * the data list that the adapter renders. The cur field is the next page number: it goes back to 1
 * on refresh and moves forward after each page is read. The first page is cached through DBUtils
 * and read back when the activity starts without a network. A popup created on first use gives
 * favourite and share buttons, which report back into onClick.
 */
package com.velvifen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.share.ShareCallback;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.DBUtils;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.MessageAdapter2;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.android.view.XListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class RecommendListActivity2 extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private XListView mListView;
	View mHeader;
	/**
	 * The adapter reads this same list; it is cleared for page 1, extended for later pages, and
	 * nulled in onDestroy.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Page requested next; starts at 1.
	 */
	private int cur = 1;
	boolean hasNetWork;
	int id;
	PopupWindow mPopupWindowTop;
	private MessageAdapter2 messageAdapter;
	int theme;
	int fav;
	ImageView imgLogo;
	TextView tvContent;
	/**
	 * Holds the response's shortUrl for the share dialog.
	 */
	String url;
	String logo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theme = UserKeeper.getTheme(this);
		// Setting the theme before setContentView makes the layout inflate with it.
		setTheme(theme);
		setContentView(R.layout.activity_recommend_list);
		// Restores the flags stored by onSaveInstanceState, using the field initialisers'
		// defaults.
		if (savedInstanceState != null) {
			pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
			pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
		}
		this.id = getIntent().getIntExtra("id", 0);
		initView();
		MobclickAgent.onEvent(this, "Y06");
	}

	private void initView() {

		findViewById(R.id.btn_more).setOnClickListener(this);
		mHeader = getLayoutInflater().inflate(R.layout.activity_recommend_list_header, null);
		mListView = (XListView) findViewById(R.id.list_message);
		// The header has to go in before setAdapter on older ListView implementations.
		mListView.addHeaderView(mHeader);
		mListView.setPullLoadEnable(true);
		// This adapter takes only the shared list, so notifyDataSetChanged after each append is
		// what shows new rows.
		messageAdapter = new MessageAdapter2(this, data);
		mListView.setAdapter(messageAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setRefreshTime(UserKeeper.getTimeTip(this, "3"));

		imgLogo = (ImageView) mHeader.findViewById(R.id.img_recommend);
		tvContent = (TextView) mHeader.findViewById(R.id.tv_recommend);

		findViewById(R.id.btn_back).setOnClickListener(this);
		hasNetWork = Tools.checkNetWork(this);
		// At this point data is empty, so stopLoadMore gets 0.
		showTip();
		if (Tools.checkNetWork(this)) {
			mListView.startRefresh();
		} else {
			// offline: show the cached first page
			String dbdata = DBUtils.listMessage(0, 0, id, 9, cur);
			if (!TextUtils.isEmpty(dbdata)) {
				try {
					ObjectMapper mapper = new ObjectMapper();

					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue(dbdata, Map.class);
					// cur is 1 here, so the header is filled in and cur becomes 2, which the next
					// load-more requests.
					readerData(map);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Ends the refresh and load-more states and saves the refresh time under key "3"; called from
	 * every HTTP callback. The null check handles a reply that arrives after onDestroy nulled
	 * data.
	 */
	private void onLoad() {
		UserKeeper.keepTime(this, "3");
		mListView.stopRefresh();
		mListView.stopLoadMore(data == null ? 0 : data.size());
		mListView.setRefreshTime(UserKeeper.getTimeTip(this, "3"));
	}

	private void showTip() {
		mListView.stopLoadMore(data.size());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
		// The first two positions are ignored; for example, a tap at position 4 opens data.get(2).
		// Items need an Integer "id".
		position = position - 2;
		if (position >= 0) {
			Map<String, Object> item = data.get(position);
			if (item != null) {
				int id = (Integer) item.get("id");
				Intent intent = new Intent(this, MessageDetailActivity.class);
				intent.putExtra("id", id);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Refresh goes back to page 1, so the reply empties the list and overwrites the cache.
		cur = 1;
		httpMessageList();
	}

	@Override
	public void onLoadMore() {
		httpMessageList();
	}

	@Override
	public void onClick(View v) {
		// This local id holds the clicked view's id and hides the field; the recommendation id is
		// read as this.id.
		final int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.btn_more) {
			showPopwindowTop(v);
		} else if (id == R.id.btn_fav) {
			// The clicked fav button is passed along with the favTag set on it in
			// showPopwindowTop.
			Tools.httpFav2(this, 0, this.id,0, (Button) v);
		}else if (id == R.id.btn_share) {
			String content = "「有用」：";
			Tools.showShare(this, false, null, content, content, this.url, new ShareCallback() {

				@Override
				public void onComplete() {
				}

			});
		}
	}

	private void httpMessageList() {
		int userId = UserKeeper.getUserId(this);
		// This local url is separate from the share-link field.
		String url = "https://api.example/v1.1/recommendMessage?id=" + this.id + "&cur=" + cur + "&curUserId=" + userId;
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				AppMsg.showMsg(RecommendListActivity2.this, R.string.network_timeout);
				onLoad();
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onNetError() {
				onLoad();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onFinish(Map<String, Object> map) {
				try {
					// Runs before parsing so the loading state ends even if the code below throws.
					onLoad();
					if (map != null) {
						// Success means the status string equals "200"; otherwise the server's msg
						// is shown.
						String ret = map.get("status").toString();
						if ("200".equals(ret)) {
							Map<String, Object> result = (Map<String, Object>) map.get("result");
							// Page 1 empties the list and caches the result under the DBUtils
							// arguments that initView reads offline.
							if (cur == 1) {
								data.clear();
								ObjectMapper mapper = new ObjectMapper();
								String content = mapper.writeValueAsString(result);
								DBUtils.insertMessageList(0, 0, RecommendListActivity2.this.id, 9, cur, content);
							}
							readerData(result);
						} else {
							String msg = map.get("msg").toString();
							AppMsg.showMsg(RecommendListActivity2.this, msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
	}

	/**
	 * For page 1 it updates the header; then it stores fav and the share link, appends a non-empty
	 * messageList, notifies the adapter and increments cur. cur is incremented even if no messages
	 * came back.
	 */
	private void readerData(Map<String, Object> map) {
		if (cur == 1) {
			Map<String, Object> recommend = (Map<String, Object>) map.get("recommend");
			if (recommend != null) {
				String logo = (String) recommend.get("logo");
				String content = (String) recommend.get("content");
				tvContent.setText(content);
				Tools.displayImage(imgLogo, 0, logo);
			}
		}
		// fav is unboxed from Integer, so the response must provide it as a number.
		fav = (Integer) map.get("fav");
		this.url = (String) map.get("shortUrl");
		List<Map<String, Object>> messageList = (List<Map<String, Object>>) map.get("messageList");

		if (messageList != null && messageList.size() > 0) {
			this.data.addAll(messageList);
		}
		messageAdapter.notifyDataSetChanged();
		cur++;

	}

	protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
	protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;

	@Override
	protected void onResume() {
		super.onResume();
		applyScrollListener();
		MobclickAgent.onResume(this);
	}

	 public void onPause(){
	        super.onPause();
	        MobclickAgent.onPause(this);
	    }

	private void applyScrollListener() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate.
		outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
		outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.data = null;
	}

	private void showPopwindowTop(View v) {
		// Created once, so the fav icon and tag are set from fav at that time and are not updated
		// when the popup is shown again.
		if (mPopupWindowTop == null) {
			LayoutInflater mLayoutInflater = LayoutInflater.from(this);
			final View popupView = mLayoutInflater.inflate(R.layout.quickaction_top, null);
			popupView.findViewById(R.id.btn_share).setOnClickListener(this);
			popupView.findViewById(R.id.btn_add).setVisibility(View.GONE);
			Button btn_fav = (Button) popupView.findViewById(R.id.btn_fav);
			btn_fav.setOnClickListener(this);
			int normalResId = R.drawable.star6;
			if (theme == R.style.AppTheme_Light) {
				btn_fav.setCompoundDrawablesWithIntrinsicBounds(fav == 0 ? normalResId : R.drawable.star7, 0, 0, 0);
			} else {
				btn_fav.setCompoundDrawablesWithIntrinsicBounds(fav == 0 ? normalResId : R.drawable.star7, 0, 0, 0);
			}
			// A non-zero fav tags the button "1"; otherwise the tag is null.
			btn_fav.setTag(R.id.favTag, fav == 0 ? null : "1");
			// Width is a third of the screen, for example 240 px on a 720 px display.
			mPopupWindowTop = new PopupWindow(popupView, getWindowManager().getDefaultDisplay().getWidth() / 3, LayoutParams.WRAP_CONTENT);
		}
		// A background drawable plus focusable lets touches outside the popup dismiss it.
		mPopupWindowTop.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowTop.setFocusable(true);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// One sixteenth of the width by integer division, for example 45 px on a 720 px display.
		int xPos = width / 16;
		mPopupWindowTop.showAsDropDown(v, xPos, 0);
	}
}
