/*
 * Shows a paged, pull-to-refresh list of messages for one area and tag, loaded over HTTP, and
 * falls back to a locally cached first page when there is no network. The page counter cur, the
 * filters (type, areaId, tagId, orderBy) and the last known coordinates are shared fields: the
 * click handlers change them, and httpMessageList reads them to build each request. readerData
 * parses each response page into the message and sub-area lists. It also restyles the header when
 * the area has a logo and rebuilds the sub-area popup. AMap location updates fill lat and lng,
 * which later requests send.
 */
package com.velvifen.android.activity;

import android.app.Activity;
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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.MessageAdapter;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.android.view.XListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class MessageTagListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, XListView.IXListViewListener, AMapLocationListener {
	private XListView mListView;
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Page number of the next request; onRefresh resets it to 1 and readerData increments it after
	 * every parsed page.
	 */
	private int cur = 1;
	String areaName;
	int areaId;
	TextView title;
	Button btnArea;
	Button btnSort;
	PopupWindow popupWindow;
	PopupWindow mPopupWindowSort;
	PopupWindow mPopupWindowTop;
	boolean hasNetWork;
	ImageButton btnBack;
	ImageView imgArea;
	View vTop;
	/**
	 * Sent as the request's type parameter; starts from the intent and becomes 2 once a sub-area
	 * is picked from the area popup.
	 */
	int type;
	int tagId;
	int fav;
	String logo, url;
	private ImageView network;
	private MessageAdapter messageAdapter;
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Sort order sent to the server: 0 until a sort button sets it to 1 (new), 2 (user) or 3
	 * (distance).
	 */
	int orderBy;
	/**
	 * Both stay 0.0 until the first successful location fix, so early requests send lat=0.0 and
	 * lng=0.0.
	 */
	double lng, lat;
	int theme;
	/**
	 * Sub-areas from the server; the popup list adapter reads it, cur == 1 responses clear it and
	 * readerData appends to it.
	 */
	List<Map<String, Object>> area = new ArrayList<Map<String, Object>>();
	SimpleAdapter areaAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be applied before setContentView so the inflated layout picks it up.
		theme = UserKeeper.getTheme(this);
		setTheme(theme);
		setContentView(R.layout.activity_message_list_tag);
		Intent intent = getIntent();
		areaName = intent.getStringExtra("areaName");
		areaId = intent.getIntExtra("areaId", 0);
		type = intent.getIntExtra("type", 0);
		tagId = intent.getIntExtra("tagId", 0);

		initView();
		startGps();

		MobclickAgent.onEvent(this, "Y07");
	}

	private void initView() {
		mListView = (XListView) findViewById(R.id.list_message);
		mListView.setPullLoadEnable(true);
		messageAdapter = new MessageAdapter(this, data);
		mListView.setAdapter(messageAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		network = (ImageView) findViewById(R.id.network);

		imgArea = (ImageView) findViewById(R.id.img_area_bg);
		vTop = findViewById(R.id.v_top);

		findViewById(R.id.btn_back).setOnClickListener(this);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		findViewById(R.id.btn_more).setOnClickListener(this);
		hasNetWork = Tools.checkNetWork(this);
		btnArea = (Button) findViewById(R.id.btn_area);
		btnSort = (Button) findViewById(R.id.btn_sort);

		areaAdapter = new SimpleAdapter(this, area, R.layout.spinner_item,
				new String[] { "name" }, new int[] { R.id.tv_name });

		btnArea.setOnClickListener(this);
		btnSort.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_message_title);
		title.setText("#" + areaName);

		// Offline, cur is still 1 here, and the cache lookup keys (areaId, tagId, 0, 8, cur) match
		// the ones onFinish uses when it stores a first page.
		if (Tools.checkNetWork(this)) {
			mListView.startRefresh();
		} else {
			// offline: show the cached first page
			String dbdata = DBUtils.listMessage(areaId, tagId, 0, 8, cur);
			if (!TextUtils.isEmpty(dbdata)) {
				try {
					readerData(new ObjectMapper()
							.readValue(dbdata, Map.class));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called again every time a page brings a non-empty areaList, so the field popupWindow is
	 * replaced by a new window built over the current area list.
	 */
	private void initControls() {

		View view = LayoutInflater.from(this).inflate(R.layout.quickaction,
				null);

		ListView listView = (ListView) view.findViewById(R.id.scroll);
		listView.setAdapter(areaAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a sub-area switches the request to type 2 with that area's id and
				// reloads from the first page.
				Map<String, Object> m = area.get(position);
				if (m != null) {
					type = 2;
					areaId = (Integer) m.get("id");
					String name = (String) m.get("name");
					btnArea.setText(name);
					mListView.startRefresh();
				}
				// The popup is dismissed even when the row's map is null.
				popupWindow.dismiss();
			}
		});

		// With more than 6 areas the popup is capped at half the display height, e.g. 960 px on a
		// 1920 px screen.
		int height = LayoutParams.WRAP_CONTENT;
		if (area.size() > 6) {
			WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			height = windowManager.getDefaultDisplay().getHeight() / 2;
		}

		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, height);

		// Touches outside the popup close it and are consumed; all other touches pass through.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0,
				0)));

		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		// Whenever the area popup closes, the arrow goes back to pointing down. down_3 is used
		// only for the light theme with no area logo; otherwise down_4 matches the white style set
		// by updateStyle.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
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
		popupWindow.update();
	}

	/**
	 * Every response path calls this, so both the refresh and load-more indicators stop whether
	 * the request succeeded, failed or timed out.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore(data.size());
		mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {
		// Position 0 is ignored and later rows map to data shifted by one, so position 3 opens
		// data.get(2).
		int index = position - 1;
		if (index < 0)
			return;

		Map<String, Object> m = data.get(index);
		if (m != null) {
			// Advert rows dispatch on their own type: 0 opens the url in AboutActivity, 1 in an
			// external viewer, 2 and 3 open another message list, 4 a topic and 5 a message. Any
			// other type does nothing. The local type hides the field of the same name.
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
					Intent intent = new Intent(this,
							MessageDetailActivity.class);
					intent.putExtra("id", messageId);
					startActivity(intent);
				}
			} else {

				// Ordinary messages pass their whole row map, wrapped in SerializableMap, so the
				// detail screen receives the list data as a Bundle extra.
				Intent intent = new Intent(this, MessageDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("map", new SerializableMap(m));
				intent.putExtras(bundle);
				startActivity(intent);

			}
		}
	}

	@Override
	public void onRefresh() {
		// Resetting to page 1 makes onFinish clear both lists and overwrite the cached first page.
		cur = 1;
		httpMessageList();
	}

	@Override
	public void onLoadMore() {
		httpMessageList();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.btn_more) {
			showPopwindowTop(v);
		} else if (id == R.id.btn_add) {
			Intent intent = new Intent(this, SendMessageActivity.class);
			intent.putExtra("areaId", areaId);
			intent.putExtra("areaName", areaName);
			startActivity(intent);
		} else if (id == R.id.btn_fav) {
			Tools.httpFav2(this, tagId, 0L, 0L, (Button) v);
		} else if (id == R.id.btn_area) {
			// With no sub-areas loaded, a message is shown instead of the popup. The popup is
			// shown only if initControls has built it and it is not already open.
			if (area.size() > 0) {
				if (theme == R.style.AppTheme_Light
						&& TextUtils.isEmpty(logo)) {
					btnArea.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.up_3, 0);
				} else {

					btnArea.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.up_4, 0);
				}
				if (popupWindow != null && !popupWindow.isShowing()) {
					popupWindow.showAsDropDown(v, 0, 0);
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
		} else if (id == R.id.btn_sort_new) {
			// Each sort button sets orderBy, restarts the list from the refresh state and closes
			// the sort popup.
			orderBy = 1;
			mListView.startRefresh();
			if (mPopupWindowSort != null) {
				mPopupWindowSort.dismiss();
			}
		} else if (id == R.id.btn_sort_user) {
			orderBy = 2;
			mListView.startRefresh();
			if (mPopupWindowSort != null) {
				mPopupWindowSort.dismiss();
			}
		} else if (id == R.id.btn_sort_distance) {
			orderBy = 3;
			mListView.startRefresh();
			if (mPopupWindowSort != null) {
				mPopupWindowSort.dismiss();
			}
		} else if (id == R.id.btn_share) {
			// The share link is the shortUrl taken from the last parsed response.
			String title = "「有用」：";
			Tools.showShare(this, false, null, title, title, url, new ShareCallback() {
				@Override
				public void onComplete() {

				}
			});
		}
	}

	/***
	 * 话题下面的帖子
	 */
	private void httpMessageList() {
		int userId = UserKeeper.getUserId(this);
		// The query is built from the fields at call time, so a filter or sort change takes effect
		// on the next refresh.
		HttpUtils.httpGet("https://api.example/v1.1/messageList?areaId=" + areaId
				+ "&type=" + type + "&tagId=" + tagId + "&curUserId=" + userId
				+ "&lat=" + lat + "&lng=" + lng + "&orderBy=" + orderBy
				+ "&cur=" + cur, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				AppMsg.showMsg(MessageTagListActivity.this,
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
					// Called first, so the indicators stop even if parsing below throws.
					onLoad();
					if (map != null) {
						String ret = map.get("status").toString();
						if ("200".equals(ret)) {
							Map resultMap = (Map) map.get("result");
							// cur is tested before readerData increments it, so only the first
							// page clears the lists and is written to the offline cache.
							if (cur == 1) {
								data.clear();
								area.clear();

								// cache the first page for offline use
								String content = new ObjectMapper()
										.writeValueAsString(resultMap);
								DBUtils.insertMessageList(areaId, tagId, 0, 8,
										cur, content);
							}
							readerData(resultMap);
						} else {
							// For a non-200 status the server's msg is shown and the lists stay as
							// they were; the adapters are still notified below.
							String msg = map.get("msg").toString();
							AppMsg.showMsg(MessageTagListActivity.this, msg);
						}

						areaAdapter.notifyDataSetChanged();
						messageAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The lists may already be cleared or half filled; the adapters must know.
					areaAdapter.notifyDataSetChanged();
					messageAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void readerData(Map<String, Object> map) {

		// A non-empty area logo switches the header to white-on-image styling and loads the logo
		// into the background image.
		Map<String, Object> areaInfo = (Map<String, Object>) map.get("area");
		if (areaInfo != null) {
			logo = (String) areaInfo.get("logo");
			if (!TextUtils.isEmpty(logo)) {
				updateStyle();
				Tools.displayImage(imgArea, 2, logo);
			}
		}

		// fav is read later only when the top popup is first built.
		fav = (Integer) map.get("fav");
		url = (String) map.get("shortUrl");

		List<Map<String, Object>> messageList = (List<Map<String, Object>>) map
				.get("messageList");
		List<Map<String, Object>> areaList = (List<Map<String, Object>>) map
				.get("areaList");

		if (messageList != null && messageList.size() > 0) {
			data.addAll(messageList);
		}

		// The popup is rebuilt from the whole accumulated area list, not just this page's entries.
		if (areaList != null && areaList.size() > 0) {
			area.addAll(areaList);
			initControls();
		}
		// Runs for network pages and for the offline cache read alike. For example, a refresh
		// requests cur=1 and leaves cur at 2, so the next load-more requests page 2.
		cur++;
	}

	/**
	 * Switches the header to white text, white-bordered buttons and white down arrows over a
	 * transparent bar and list, so the logo image behind them shows through.
	 */
	private void updateStyle() {
		title.setTextColor(Color.WHITE);
		btnArea.setTextColor(Color.WHITE);
		btnSort.setTextColor(Color.WHITE);

		btnSort.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.down_4, 0);
		btnArea.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.down_4, 0);
		btnBack.setImageResource(R.drawable.back2);
		vTop.setBackgroundResource(android.R.color.transparent);
		btnArea.setBackgroundResource(R.drawable.btn_border_w);
		btnSort.setBackgroundResource(R.drawable.btn_border_w);
		mListView.setBackgroundResource(android.R.color.transparent);
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only a fix with error code 0 updates the coordinates; failed fixes keep the previous
		// values.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			lat = amapLocation.getLatitude();
			lng = amapLocation.getLongitude();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops AMap updates so the listener is not called after the activity is destroyed.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
		}
	}

	private void startGps() {
		if (mLocationManagerProxy == null) {
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		// Asks the AMap "lbs" provider for updates at most every 600000 ms (10 minutes) or after
		// 100 metres of movement.
		mLocationManagerProxy.requestLocationData(
				"lbs", 600000L, 100.0F, this);
	}

	private void showPopwindowSort(View parent) {
		// The sort popup is inflated once and reused; its three buttons route back into onClick.
		if (mPopupWindowSort == null) {
			View v = LayoutInflater.from(this).inflate(
					R.layout.quickaction_sort, null);
			v.findViewById(R.id.btn_sort_new).setOnClickListener(this);
			v.findViewById(R.id.btn_sort_user).setOnClickListener(this);
			v.findViewById(R.id.btn_sort_distance).setOnClickListener(this);
			mPopupWindowSort = new PopupWindow(v,
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			mPopupWindowSort.setOnDismissListener(new PopupWindow.OnDismissListener() {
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

		mPopupWindowSort.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowSort.setFocusable(true);
		// Shifts the popup right by a sixteenth of the screen width, e.g. 1080 / 16 = 67 px with
		// integer division.
		int xPos = getWindowManager().getDefaultDisplay().getWidth() / 16;
		mPopupWindowSort.showAsDropDown(parent, xPos, 0);
	}

	private void showPopwindowTop(View parent) {
		int defaultIcon = R.drawable.star6;
		// Built only on first open, so the favourite icon and tag reflect fav as it was at that
		// moment.
		if (mPopupWindowTop == null) {
			View v = LayoutInflater.from(this).inflate(
					R.layout.quickaction_top, null);
			v.findViewById(R.id.btn_share).setOnClickListener(this);
			v.findViewById(R.id.btn_add).setVisibility(View.GONE);

			Button btnFav = (Button) v.findViewById(R.id.btn_fav);
			btnFav.setOnClickListener(this);
			if (theme == R.style.AppTheme_Light) {
				btnFav.setCompoundDrawablesWithIntrinsicBounds(fav != 0 ? R.drawable.star7
						: defaultIcon, 0, 0, 0);
			} else {

				btnFav.setCompoundDrawablesWithIntrinsicBounds(fav != 0 ? R.drawable.star7
						: defaultIcon, 0, 0, 0);
			}
			// The button carries the favourite state as a tag ("1" or null), and onClick passes
			// the button itself to Tools.httpFav2.
			btnFav.setTag(R.id.favTag, fav == 0 ? null : "1");

			// The popup is a third of the display width, e.g. 360 px on a 1080 px screen.
			mPopupWindowTop = new PopupWindow(v,
					getWindowManager().getDefaultDisplay().getWidth() / 3,
					LayoutParams.WRAP_CONTENT);
		}

		mPopupWindowTop.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowTop.setFocusable(true);
		int xPos = getWindowManager().getDefaultDisplay().getWidth() / 16;
		mPopupWindowTop.showAsDropDown(parent, xPos, 0);
	}
}
