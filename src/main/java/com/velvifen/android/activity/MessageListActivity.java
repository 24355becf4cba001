/*
 * Shows a paged, filterable list of messages for one area or tag, fetched over HTTP with the
 * current location and sort order, and falls back to a locally stored first page when there is no
 * network. Three header buttons open popups (area list, two-level tag list, sort options); each
 * selection changes areaId, tagId or orderBy and asks the list to refresh via startRefresh.
 * onRefresh and onLoadMore call httpMessageList, whose callback hands the result to readerData,
 * which appends into the shared data, area, tag and son lists behind the adapters and advances the
 * page counter cur; notifyList then redraws every adapter. When the server returns an area logo,
 * the header switches to a white style, and the sticky view is shown or hidden by scroll
 * direction.
 */
package com.velvifen.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.share.ShareCallback;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.DBUtils;
import com.velvifen.android.utils.FilterAdapter;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.HttpUtils.CallBack;
import com.velvifen.android.utils.MessageAdapter;
import com.velvifen.android.utils.TagAdapter;
import com.velvifen.android.utils.TagClickListener;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.android.view.LinearLineWrapLayout;
import com.velvifen.android.view.ObservableScrollViewCallbacks;
import com.velvifen.android.view.ScrollState;
import com.velvifen.android.view.XListView;
import com.velvifen.android.view.XListView.IXListViewListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class MessageListActivity extends Activity implements OnClickListener,
		OnItemClickListener, IXListViewListener, AMapLocationListener,
		ObservableScrollViewCallbacks {

	ImageButton btnBack, btnMore;
	LinearLineWrapLayout mHeader;
	Button btnTag, btnSort, btnArea;
	TextView title;
	PopupWindow mPopupWindowTag;
	PopupWindow mPopupWindowArea;
	PopupWindow mPopupWindowSort;
	PopupWindow mPopupWindowTop;
	FilterAdapter areaAdapter;
	/**
	 * Filter and sort values sent with every request; orderBy stays 0 until a sort option sets it
	 * to 1, 2 or 3.
	 */
	int areaId, tagId, orderBy;
	/**
	 * Last location fix; both stay 0.0 until the location callback reports a fix without error.
	 */
	double lat, lng;
	/**
	 * A non-empty logo switches arrow icons and text to the white style; url is the share link
	 * taken from the last response and is null before one arrives.
	 */
	String areaName, logo, url;
	private ImageView network;
	ImageView imgArea;
	/**
	 * select is the chip text color, tagLength counts characters of chip names added so far, theme
	 * is the style resource id, and fav is the favourite flag from the server.
	 */
	int select, tagLength, theme, fav;
	boolean hasNetWork;
	TagClickListener tagClickListener;
	View vTop;
	Dialog dialog;
	private XListView mListView;
	/**
	 * Messages rendered by messageAdapter; readerData appends to it and onDestroy sets it to null.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
	protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
	private MessageAdapter messageAdapter;
	private SimpleAdapter sonAdapter;
	private TagAdapter tagAdapter;
	/**
	 * Next page number to request: onRefresh resets it to 1, and each parsed page increments it.
	 */
	private int cur = 1;
	/**
	 * Backing lists for the area popup, the left tag list and the right sub-tag list; the adapters
	 * hold these same instances, so they are only cleared and refilled, never replaced.
	 */
	private List<Map<String, Object>> area = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> tag = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> son = new ArrayList<Map<String, Object>>();
	/**
	 * Sticky view that also receives the area logo image.
	 */
	View mQuickReturnView;
	/**
	 * Restored in onCreate and saved in onSaveInstanceState; nothing else in this class reads
	 * them.
	 */
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;

	/**
	 * Dispatches clicks by view id, both for the toolbar buttons and for buttons inside the
	 * popups, which register this activity as their listener.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.btn_more) {
			showPopwindowTop(v);
		} else if (id == R.id.btn_add) {
			Intent i = new Intent(MessageListActivity.this,
					SendMessageActivity.class);
			i.putExtra("areaId", areaId);
			i.putExtra("areaName", areaName);
			startActivity(i);
		} else if (id == R.id.btn_fav) {
			// Toggles the favourite for the current area; the pressed button is passed so its
			// state can be updated.
			Tools.httpFav2(this, 0, 0, areaId, (Button) v);
		} else if (id == R.id.btn_share) {
			// The share link comes from the last server response, so it is null if no data has
			// loaded yet.
			String title = "「有用」：【" + areaName + "】的旅行贴士";
			Tools.showShare(this, false, null, title, title, url,
					new ShareCallback() {

						@Override
						public void onComplete() {

						}

					});
		} else if (id == R.id.btn_down) {
			// 无操作
		} else if (id == R.id.btn_area) {
			// Picks the up arrow (up_3 on the light theme without a logo, up_4 otherwise); the
			// popup's dismiss listener switches back to the matching down arrow.
			if (area.size() > 0) {
				if (theme == R.style.AppTheme_Light
						&& TextUtils.isEmpty(logo)) {
					btnArea.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.up_3, 0);
				} else {
					btnArea.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.up_4, 0);
				}
				// The popup is created by readerData through initAreaControls, so it stays null
				// until the first page has been parsed.
				if (mPopupWindowArea != null && !mPopupWindowArea.isShowing()) {
					mPopupWindowArea.showAsDropDown(v, 0, 0);
				}
			} else {
				AppMsg.showMsg(this, R.string.no_more);
			}
		} else if (id == R.id.btn_tag) {
			if (tag.size() > 0) {
				if (theme == R.style.AppTheme_Light
						&& TextUtils.isEmpty(logo)) {
					btnTag.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.up_3, 0);
				} else {
					btnTag.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.up_4, 0);
				}
				if (mPopupWindowTag != null && !mPopupWindowTag.isShowing()) {
					mPopupWindowTag.showAsDropDown(v, 0, 0);
				}
			} else {
				AppMsg.showMsg(this, R.string.no_more);
			}
		} else if (id == R.id.btn_sort) {
			if (theme == R.style.AppTheme_Light
					&& TextUtils.isEmpty(logo)) {
				btnSort.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.up_3, 0);
			} else {
				btnSort.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.up_4, 0);
			}
			showPopwindowSort(v);
		}
		// 排序
		else if (id == R.id.btn_sort_new) {
			// Each sort option sets its code, starts a refresh with the new order, then closes the
			// sort popup.
			orderBy = 1;
			mListView.startRefresh();
			if (mPopupWindowSort != null)
				mPopupWindowSort.dismiss();
		} else if (id == R.id.btn_sort_user) {
			orderBy = 2;
			mListView.startRefresh();
			if (mPopupWindowSort != null)
				mPopupWindowSort.dismiss();
		} else if (id == R.id.btn_sort_distance) {
			orderBy = 3;
			mListView.startRefresh();
			if (mPopupWindowSort != null)
				mPopupWindowSort.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before setContentView so the inflated views pick up its
		// styles.
		super.onCreate(savedInstanceState);
		theme = UserKeeper.getTheme(this);
		setTheme(theme);
		setContentView(R.layout.activity_message_list);
		if (savedInstanceState != null) {
			pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL,
					false);
			pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING,
					true);
		}
		Intent i = getIntent();
		areaName = i.getStringExtra("areaName");
		areaId = i.getIntExtra("areaId", 0);
		tagId = i.getIntExtra("tagId", 0);
		// When the list is opened for a tag without an area name, the tag name becomes the title.
		if (TextUtils.isEmpty(areaName)) {
			areaName = i.getStringExtra("tagName");
		}
		// initView may start the first refresh before startGps has run, so lat and lng are still
		// 0.0 at that point.
		initView();
		startGps();
		MobclickAgent.onEvent(this, "Y06");
	}

	private void initView() {
		// Inflated without a parent and added with addHeaderView before setAdapter; initTagList
		// later fills it with tag chips.
		mHeader = (LinearLineWrapLayout) getLayoutInflater().inflate(
				R.layout.activity_message_list_header, null);
		mQuickReturnView = findViewById(R.id.sticky);
		mListView = (XListView) findViewById(R.id.list_message);
		mListView.addHeaderView(mHeader);
		mListView.setPullLoadEnable(true);
		mListView.setScrollViewCallbacks(this);
		tagClickListener = new TagClickListener(this);
		messageAdapter = new MessageAdapter(this, data, tagClickListener);
		mListView.setAdapter(messageAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setRefreshTime(UserKeeper.getTimeTip(this, "3"));
		network = (ImageView) findViewById(R.id.network);
		imgArea = (ImageView) findViewById(R.id.img_area_bg);
		vTop = findViewById(R.id.v_top);
		findViewById(R.id.btn_back).setOnClickListener(this);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(this);
		// Connectivity is checked once here and decides between an online refresh and the stored
		// page below.
		hasNetWork = Tools.checkNetWork(this);
		btnArea = (Button) findViewById(R.id.btn_area);
		btnTag = (Button) findViewById(R.id.btn_tag);
		btnSort = (Button) findViewById(R.id.btn_sort);
		areaAdapter = new FilterAdapter(this, area);
		tagAdapter = new TagAdapter(this, tag);
		sonAdapter = new SimpleAdapter(this, son,
				R.layout.spinner_item_right, new String[] { "name", "count" },
				new int[] { R.id.tv_name, R.id.tv_count });
		btnArea.setOnClickListener(this);
		btnTag.setOnClickListener(this);
		btnSort.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_message_title);
		title.setText(areaName);
		showTip();
		if (hasNetWork) {
			mListView.startRefresh();
		} else {
			// Reads the page saved by onFinish under the same areaId, tagId, 0, 7 and cur
			// arguments; as only a first page is ever saved, this is the first page, and
			// readerData then advances cur to 2.
			String dbdata = DBUtils.listMessage(areaId, tagId, 0, 7, cur);
			if (!TextUtils.isEmpty(dbdata)) {
				try {
					readerData(new ObjectMapper().readValue(dbdata, Map.class));
					notifyList();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shared by every network outcome: saves the refresh time under key "3", stops both refresh
	 * and load-more indicators, and shows the updated time; the null check covers data after
	 * onDestroy.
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions include header rows, so subtracting 2 maps position 2 to data[0];
		// positions 0 and 1 are ignored.
		int index = position - 2;
		if (index >= 0) {
			Map<String, Object> m = data.get(index);
			if (m != null) {
				// Advertisement rows are routed by type: 0 opens an in-app page, 1 the browser, 2
				// or 3 a new message list for that area and tag, 4 a topic, 5 a message; other
				// types do nothing.
				if ((Integer) m.get("isAdvert") == 1) {
					int type = (Integer) m.get("type");
					if (type == 0) {
						Intent intent = new Intent(this, AboutActivity.class);
						intent.putExtra("url", (String) m.get("url"));
						intent.putExtra("name", (String) m.get("name"));
						startActivity(intent);
					} else if (type == 1) {
						String url = (String) m.get("url");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} else if (type == 2 || type == 3) {
						int areaId = (Integer) m.get("areaId");
						int tagId = (Integer) m.get("tagId");
						String name = (String) m.get("name");
						Intent intent = new Intent(this, MessageListActivity.class);
						intent.putExtra("areaName", name);
						intent.putExtra("areaId", areaId);
						intent.putExtra("tagId", tagId);
						startActivity(intent);
					} else if (type == 4) {
						int topicId = (Integer) m.get("topicId");
						Intent intent = new Intent(this, TopicDetailActivity.class);
						intent.putExtra("id", topicId);
						startActivity(intent);
					} else if (type == 5) {
						int messageId = (Integer) m.get("messageId");
						Intent intent = new Intent(this, MessageDetailActivity.class);
						intent.putExtra("id", messageId);
						startActivity(intent);
					}
				} else {
					// Ordinary messages pass the whole row map, wrapped to be serializable, to the
					// detail screen.
					Intent intent = new Intent(this,
							MessageDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("map", new SerializableMap(m));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// Resetting to page 1 makes onFinish clear all lists and store the new first page.
		cur = 1;
		httpMessageList();
	}

	@Override
	public void onLoadMore() {
		// Requests the page that the last readerData call advanced cur to.
		httpMessageList();
	}

	private void httpMessageList() {
		int userId = UserKeeper.getUserId(this);
		// Every filter, the user id, the location, the sort order and the page number go into the
		// query string.
		HttpUtils.httpGet("https://api.example/v1.1/messageList" + "?areaId="
				+ areaId + "&tagId=" + tagId + "&curUserId=" + userId + "&lat="
				+ lat + "&lng=" + lng + "&orderBy=" + orderBy + "&cur=" + cur,
				new CallBack() {

					@Override
					public void onTimeOut() {
						AppMsg.showMsg(MessageListActivity.this,
								R.string.network_timeout);
						onLoad();
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onNetError() {
						onLoad();
					}

					@Override
					public void onFinish(Map<String, Object> map) {
						try {
							// Stopping the indicators first keeps them from spinning if parsing
							// below throws.
							onLoad();
							if (map != null) {
								// The status is compared as text, so both a number and a string
								// 200 count as success; any other status shows the server's msg.
								String ret = map.get("status").toString();
								if ("200".equals(ret)) {
									@SuppressWarnings("unchecked")
									Map<String, Object> result = (Map<String, Object>) map
											.get("result");
									// Page 1 replaces the contents of all four lists and stores
									// the raw result for offline use; later pages only append.
									if (cur == 1) {
										data.clear();
										area.clear();
										tag.clear();
										son.clear();
										String content = new ObjectMapper()
												.writeValueAsString(result);
										DBUtils.insertMessageList(areaId,
												tagId, 0, 7, cur, content);
									}
									readerData(result);
								} else {
									String msg = map.get("msg").toString();
									AppMsg.showMsg(MessageListActivity.this,
											msg);
								}
								// Adapters are notified on the error path too, so an earlier clear
								// is reflected on screen.
								notifyList();
							}
							showTip();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
	}

	/**
	 * Parses one page result into the shared lists and lazily builds the filter popups; it runs
	 * both for server data and for stored data.
	 */
	@SuppressWarnings("unchecked")
	private void readerData(Map<String, Object> map) {
		Map<String, Object> areaInfo = (Map<String, Object>) map.get("area");
		if (areaInfo != null) {
			url = (String) areaInfo.get("shortUrl");
			logo = (String) areaInfo.get("logo");
			// A logo marks an area with its own header: the server's name replaces the intent's,
			// the style turns white and the logo is loaded into the sticky view.
			if (!TextUtils.isEmpty(logo)) {
				areaName = (String) areaInfo.get("name");
				btnArea.setText(areaName);
				updateStyle();
				Tools.displayImage(mQuickReturnView, logo);
			}
		}
		fav = (Integer) map.get("fav");
		List<Map<String, Object>> messageList = (List<Map<String, Object>>) map
				.get("messageList");
		List<Map<String, Object>> areaList = (List<Map<String, Object>>) map
				.get("areaList");
		List<Map<String, Object>> tagList = (List<Map<String, Object>>) map
				.get("tagList");
		if (messageList != null && messageList.size() > 0) {
			data.addAll(messageList);
		}
		if (areaList != null && areaList.size() > 0) {
			area.addAll(areaList);
		}
		if (tagList != null && tagList.size() > 0) {
			tag.addAll(tagList);
			// Sub-tags come from the selected left-hand tag, but never from index 0: after an area
			// change sets the selection to -1, index becomes 1 and the second tag's sonList fills
			// the right list.
			int index = tagAdapter.getSelectedPosition();
			if (index < 1) {
				index = 1;
			}
			if (tag.size() > index) {
				Map<String, Object> m = tag.get(index);
				if (m != null) {
					List<Map<String, Object>> sonList = (List<Map<String, Object>>) m
							.get("sonList");
					son.addAll(sonList);
				}
			}
		}
		// The top-level sonList drives the chip row in the list header, separate from the popup's
		// right list.
		List<Map<String, Object>> sonList = (List<Map<String, Object>>) map
				.get("sonList");
		if (sonList != null && sonList.size() > 0) {
			initTagList(sonList);
		}
		// cur advances once per parsed result, even when messageList is empty.
		cur++;
		// Both popups are built only on the first call; later calls reuse them.
		initAreaControls();
		initTag();
	}

	/**
	 * All four adapters share lists that readerData changed, so each is told to redraw.
	 */
	private void notifyList() {
		tagAdapter.notifyDataSetChanged();
		sonAdapter.notifyDataSetChanged();
		areaAdapter.notifyDataSetChanged();
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * White style for areas with a logo; nothing in this class switches it back.
	 */
	private void updateStyle() {
		title.setTextColor(Color.WHITE);
		btnArea.setTextColor(Color.WHITE);
		btnTag.setTextColor(Color.WHITE);
		btnSort.setTextColor(Color.WHITE);
		btnTag.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.down_4, 0);
		btnSort.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.down_4, 0);
		btnArea.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.down_4, 0);
		btnBack.setImageResource(R.drawable.back2);
		vTop.setBackgroundResource(android.R.color.transparent);
		mListView.setBackgroundResource(android.R.color.transparent);
		btnTag.setBackgroundResource(R.drawable.btn_border_w);
		btnArea.setBackgroundResource(R.drawable.btn_border_w);
		btnSort.setBackgroundResource(R.drawable.btn_border_w);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyScrollListener();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only an error code of 0 updates the coordinates; otherwise the previous fix, or 0.0, is
		// kept.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			lat = amapLocation.getLatitude();
			lng = amapLocation.getLongitude();
		}
	}

	private LocationManagerProxy mLocationManagerProxy;

	/**
	 * The location proxy is created once; updates arrive in onLocationChanged(AMapLocation) and
	 * are stopped in onDestroy.
	 */
	private void startGps() {
		if (mLocationManagerProxy == null) {
			mLocationManagerProxy = LocationManagerProxy
					.getInstance(MessageListActivity.this);
		}
		// 请求定位更新：间隔600000ms，最小距离100m
		mLocationManagerProxy.requestLocationData(
				"lbs", 600000, 100, this);
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll,
			boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// With fewer than 8 messages the sticky view is always shown; otherwise it hides on an
		// upward scroll and reappears on a downward one, and other states leave it unchanged.
		if (data.size() < 8) {
			if (mQuickReturnView.getVisibility() != View.VISIBLE)
				mQuickReturnView.setVisibility(View.VISIBLE);
		} else {
			if (scrollState == ScrollState.UP) {
				mQuickReturnView.setVisibility(View.GONE);
			} else if (scrollState == ScrollState.DOWN) {
				mQuickReturnView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void applyScrollListener() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys read back in onCreate with the same defaults as the fields.
		outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
		outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Updates are removed before the proxy is destroyed so no fix arrives afterwards.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
		}
		data = null;
	}

	/**
	 * The overflow popup is built on first use only, so the favourite icon and tag reflect fav at
	 * that moment and later refreshes do not change them.
	 */
	private void showPopwindowTop(View parent) {
		int starIcon = R.drawable.star6;
		if (mPopupWindowTop == null) {
			View v = LayoutInflater.from(this).inflate(
					R.layout.quickaction_top, null);
			v.findViewById(R.id.btn_share).setOnClickListener(this);
			v.findViewById(R.id.btn_add).setOnClickListener(this);
			Button btnFav = (Button) v.findViewById(R.id.btn_fav);
			btnFav.setOnClickListener(this);
			if (theme == R.style.AppTheme_Light) {
				btnFav.setCompoundDrawablesWithIntrinsicBounds(
						fav != 0 ? R.drawable.star7 : starIcon,
						0, 0, 0);
			} else {
				btnFav.setCompoundDrawablesWithIntrinsicBounds(
						fav != 0 ? R.drawable.star7 : starIcon, 0, 0, 0);
			}
			// 收藏状态标记
			btnFav.setTag(R.id.favTag, fav == 0 ? null : "1");
			// Width is a third of the display and the drop-down is shifted by a sixteenth: on a
			// 1080 px wide display that is 360 px wide at a 67 px offset.
			mPopupWindowTop = new PopupWindow(v, (getWindowManager()
					.getDefaultDisplay().getWidth() / 3),
					LayoutParams.WRAP_CONTENT);
		}
		// A non-null background together with focus lets an outside touch or the back key dismiss
		// the popup.
		mPopupWindowTop.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowTop.setFocusable(true);
		int xPos = (getWindowManager().getDefaultDisplay().getWidth() / 16);
		mPopupWindowTop.showAsDropDown(parent, xPos, 0);
	}

	/**
	 * Built once; its dismiss listener restores the down arrow that onClick swapped for an up
	 * arrow.
	 */
	private void showPopwindowSort(View parent) {
		if (mPopupWindowSort == null) {
			View v = LayoutInflater.from(this).inflate(
					R.layout.quickaction_sort, null);
			v.findViewById(R.id.btn_sort_new).setOnClickListener(this);
			v.findViewById(R.id.btn_sort_user).setOnClickListener(this);
			v.findViewById(R.id.btn_sort_distance).setOnClickListener(this);
			mPopupWindowSort = new PopupWindow(v, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			mPopupWindowSort.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					if (theme == R.style.AppTheme_Light
							&& TextUtils.isEmpty(logo)) {
						btnSort.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.down_3, 0);
					} else {
						btnSort.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.down_4, 0);
					}
				}
			});
		}
		mPopupWindowSort
				.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowSort.setFocusable(true);
		int xPos = (getWindowManager().getDefaultDisplay().getWidth() / 16);
		mPopupWindowSort.showAsDropDown(parent, xPos, 0);
	}

	private void initAreaControls() {
		if (mPopupWindowArea == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.quickaction,
					null);
			int height = LayoutParams.WRAP_CONTENT;
			// With more than 6 areas the popup height is capped at half the display height, e.g.
			// 960 px on a 1920 px display; the height is fixed at first creation.
			if (area.size() > 6) {
				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				height = windowManager.getDefaultDisplay().getHeight() / 2;
			}
			mPopupWindowArea = new PopupWindow(view,
					LayoutParams.MATCH_PARENT, height);
			mPopupWindowArea.setTouchInterceptor(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches outside the popup close it and are consumed.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						mPopupWindowArea.dismiss();
						return true;
					}
					return false;
				}
			});
			mPopupWindowArea.setTouchable(true);
			mPopupWindowArea.setFocusable(true);
			mPopupWindowArea.setOutsideTouchable(true);
			mPopupWindowArea
					.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
			mPopupWindowArea
					.setAnimationStyle(android.R.style.Animation_Dialog);
			mPopupWindowArea.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					if (theme == R.style.AppTheme_Light
							&& TextUtils.isEmpty(logo)) {
						btnArea.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.down_3, 0);
					} else {
						btnArea.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.down_4, 0);
					}

				}

			});
			ListView listView = (ListView) view
					.findViewById(R.id.scroll);
			listView.setAdapter(areaAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Choosing an area clears the tag filter and tag selection before refreshing,
					// so the next readerData takes sub-tags from index 1.
					Map<String, Object> m = area.get(position);
					if (m != null) {
						tagAdapter.setSelectedPosition(-1);
						areaId = (Integer) m.get("id");
						String name = (String) m.get("name");
						title.setText(name);
						btnArea.setText(name);
						tagId = 0;
						btnTag.setText("全部");
						mListView.startRefresh();
					}
					mPopupWindowArea.dismiss();
				}
			});
		}
		// Reapplies the popup's current settings each time new data is read.
		mPopupWindowArea.update();
	}

	private void initTag() {
		if (mPopupWindowTag == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.quickaction2, null);
			// Fixed at half the display height regardless of how many tags there are.
			mPopupWindowTag = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					(getWindowManager().getDefaultDisplay().getHeight() / 2));
			mPopupWindowTag.setTouchInterceptor(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						mPopupWindowTag.dismiss();
						return true;
					}
					return false;
				}
			});
			mPopupWindowTag.setTouchable(true);
			mPopupWindowTag.setFocusable(true);
			mPopupWindowTag.setOutsideTouchable(true);
			mPopupWindowTag
					.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
			mPopupWindowTag
					.setAnimationStyle(android.R.style.Animation_Dialog);
			mPopupWindowTag.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					if (theme == R.style.AppTheme_Light
							&& TextUtils.isEmpty(logo)) {
						btnTag.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.down_3, 0);
					} else {
						btnTag.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.down_4, 0);
					}

				}
			});
			mPopupWindowTag.update();
			ListView listView = (ListView) view
					.findViewById(R.id.list_left);
			listView.setAdapter(tagAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Map<String, Object> m = tag.get(position);
					if (m != null) {
						// An id of 0 closes the popup and refreshes with no tag filter; any other
						// id highlights the row, loads its sub-tags into the right list and keeps
						// the popup open, but still refreshes with that tag.
						int tempId = (Integer) m.get("id");
						if (tempId != 0) {
							tagAdapter.setSelectedPosition(position);
							tagAdapter.notifyDataSetChanged();
							List<Map<String, Object>> sonList = (List<Map<String, Object>>) m
									.get("sonList");
							son.clear();
							son.addAll(sonList);
							sonAdapter.notifyDataSetChanged();
						} else {
							mPopupWindowTag.dismiss();
						}
						tagId = tempId;
						mListView.startRefresh();
					}
				}
			});
			ListView sonListView = (ListView) view
					.findViewById(R.id.list_right);
			sonListView.setAdapter(sonAdapter);
			sonListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Picking a sub-tag sets it as the filter, shows its name on the tag button
					// and closes the popup.
					Map<String, Object> m = son.get(position);
					if (m != null) {
						tagId = (Integer) m.get("id");
						String name = (String) m.get("name");
						btnTag.setText(name);
						mListView.startRefresh();
					}
					mPopupWindowTag.dismiss();
				}
			});
		}
	}

	/**
	 * Rebuilds the header chip row from the top-level sonList, each chip followed by a 15 px
	 * transparent spacer.
	 */
	private void initTagList(List<Map<String, Object>> list) {
		tagLength = 0;
		mHeader.removeAllViews();
		select = this.getResources().getColor(R.color.y_1);
		LayoutParams p = new LayoutParams(15,
				LayoutParams.WRAP_CONTENT);
		LinearLineWrapLayout.LayoutParams p1 = new LinearLineWrapLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		p1.topMargin = 10;
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			// The check runs before a chip is added, so the chip that crosses 28 still appears:
			// names of length 10, 10, 10, 5 give totals 10, 20, 30 and the fourth is skipped.
			if (tagLength > 28) {
				break;
			}
			String name = (String) map.get("name");
			Integer count = (Integer) map.get("count");
			tagLength += name.length();
			Button chip = new Button(MessageListActivity.this);
			chip.setLayoutParams(p1);
			chip.setTag(map);
			chip.setText(name + "(" + count + ")");
			chip.setTextSize(14);
			chip.setPadding(25, 10, 25, 10);
			chip.setBackgroundResource(R.drawable.btn_tag_txt);
			chip.setTextColor(select);
			chip.setTag(map);
			chip.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The chip's own map, stored with setTag, supplies the tag id and name on
					// click.
					Map<String, Object> m = (Map<String, Object>) v.getTag();
					if (m != null) {
						tagId = (Integer) m.get("id");
						String name = (String) m.get("name");
						btnTag.setText(name);
						mListView.startRefresh();
					}
				}
			});
			mHeader.addView(chip);
			TextView spacer = new TextView(MessageListActivity.this);
			spacer.setLayoutParams(p);
			spacer.setBackgroundColor(Color.TRANSPARENT);
			mHeader.addView(spacer);
		}
	}
}
