/*
 * Shows the user centre: the signed-in name and avatar, login icons for QQ, SinaWeibo and Wechat,
 * and two paged lists, notices (type 0) and push messages (type 1), only one of which is visible
 * at a time. Both lists are filled by httpMessageList, which sends the current type and page cur
 * to the userData endpoint and appends each page to data or pushData. type and cur are shared by
 * both tabs, so switching tab resets cur to 1, and onLoad and showTip read type to act on the
 * visible list only. Logging out removes a platform account, clears stored user data and closes
 * the screen.
 */
package com.velvifen.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.android.utils.UserMessageAdapter;
import com.velvifen.android.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用户中心
 */
public class UserActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private XListView mListView;// 公告
	private XListView pushListView;// 推送

	// 数据
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Next page to request, starting at 1; it advances only after a reply with status 200 and is
	 * shared by both tabs.
	 */
	private int cur = 1;// 页码

	private UserMessageAdapter messageAdapter;

	private ImageButton btnQQ, btnSina, btnWeixin;

	/**
	 * Selects which list, adapter and empty-state text the callbacks act on, and is sent as the
	 * type query parameter.
	 */
	private int type = 0;// 0、公告 1、推送消息

	private View tabMessage, tabPush;

	ImageView mLogo;
	TextView mName;

	// 推送消息
	private List<Map<String, Object>> pushData = new ArrayList<Map<String, Object>>();
	private SimpleAdapter simpleAdapter;

	boolean hasNetWork;

	Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView, because a theme only affects views inflated
		// after it is set.
		int theme = UserKeeper.getTheme(this);
		setTheme(theme);
		setContentView(R.layout.activity_user);
		dialog = Tools.createLoadingDialog(this);
		initView();
		MobclickAgent.onEvent(this, "Y10");
	}

	TextView vTip;

	private ImageView network;

	/**
	 * 初始化界面
	 */
	private void initView() {
		vTip = (TextView) findViewById(R.id.tv_no_message);
		mLogo = (ImageView) findViewById(R.id.img_user_logo);
		mName = (TextView) findViewById(R.id.tv_user_name);
		network = (ImageView) findViewById(R.id.network);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_user_fav).setOnClickListener(this);
		tabMessage = findViewById(R.id.btn_user_message);
		tabMessage.setOnClickListener(this);
		tabPush = findViewById(R.id.btn_user_push);
		tabPush.setOnClickListener(this);
		tabMessage.setBackgroundResource(R.color.user_channel_select);
		findViewById(R.id.btn_user_exit).setOnClickListener(this);

		hasNetWork = Tools.checkNetWork(this);

		mListView = (XListView) findViewById(R.id.list_user_message);
		mListView.setPullLoadEnable(true);
		messageAdapter = new UserMessageAdapter(this, data);
		mListView.setAdapter(messageAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);

		pushListView = (XListView) findViewById(R.id.list_user_push);
		pushListView.setPullLoadEnable(true);
		simpleAdapter = new SimpleAdapter(this, pushData,
				R.layout.activity_user_push_item, new String[] { "content",
						"createTime" },
				new int[] { R.id.tv_user_push_content, R.id.tv_user_push_time });
		pushListView.setAdapter(simpleAdapter);
		pushListView.setXListViewListener(this);

		btnQQ = (ImageButton) findViewById(R.id.btn_login_qq);
		btnSina = (ImageButton) findViewById(R.id.btn_login_weibo);
		btnWeixin = (ImageButton) findViewById(R.id.btn_login_weixin);

		// showIcon needs mName, mLogo and the three login buttons, so it runs only after they are
		// found above.
		showIcon();
		mListView.startRefresh();
	}

	// 登录按钮
	private Platform qq;
	private Platform sina;
	private Platform weixin;

	/**
	 * 根据多账号 显示不同的图标
	 */
	private void showIcon() {
		int id = UserKeeper.getUserId(this);
		// A stored user id of 0 is treated as signed out, so the login prompt and default avatar
		// are shown instead of the stored name and logo.
		if (id == 0) {
			mName.setText(R.string.menu_login);
			mLogo.setImageResource(R.drawable.user_logo_1);
		} else {
			String logo = UserKeeper.getLogo(this);
			String name = UserKeeper.getUserName(this);
			mName.setText(name);
			Tools.displayImage(mLogo, 1, logo);
		}

		qq = ShareSDK.getPlatform("QQ");
		sina = ShareSDK.getPlatform("SinaWeibo");
		weixin = ShareSDK.getPlatform("Wechat");

		// Each icon shows its "on" image only when the platform object exists and reports itself
		// valid.
		if (qq != null && qq.isValid()) {
			btnQQ.setImageResource(R.drawable.user_qq_on);
		} else {
			btnQQ.setImageResource(R.drawable.user_qq_off);
		}
		if (sina != null && sina.isValid()) {
			btnSina.setImageResource(R.drawable.user_sina_on);
		} else {
			btnSina.setImageResource(R.drawable.user_sina_off);
		}
		if (weixin != null && weixin.isValid()) {
			btnWeixin.setImageResource(R.drawable.user_weixin_on);
		} else {
			btnWeixin.setImageResource(R.drawable.user_weixin_off);
		}
	}

	/**
	 * 刷新完毕后设置刷新时间
	 */
	private void onLoad() {
		// Only the list matching the current tab has its refresh and load-more indicators stopped,
		// and stopLoadMore gets that list's current size.
		if (type == 0) {
			mListView.stopRefresh();
			mListView.stopLoadMore(data.size());
			mListView.setRefreshTime("刚刚");
		} else {
			pushListView.stopRefresh();
			pushListView.stopLoadMore(pushData.size());
			pushListView.setRefreshTime("刚刚");
		}
	}

	/**
	 * 跳消息详情
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are shifted by one: position 0 is ignored and position 1 opens data entry 0.
		// Rows whose isAdvert is 1 open nothing. Only the notice list has this listener, so index
		// always refers to data.
		int index = position - 1;
		if (index >= 0) {
			Map<String, Object> map = data.get(index);
			if (map != null
					&& (Integer) map.get("isAdvert") != 1) {
				Intent detailIntent = new Intent(this,
						MessageDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("map", new SerializableMap(map));
				detailIntent.putExtras(bundle);
				startActivity(detailIntent);
			}
		}
	}

	/**
	 * 列表下拉刷新<br>
	 * 没有缓存
	 */
	@Override
	public void onRefresh() {
		// Resetting to page 1 makes the reply clear the list before adding its results.
		cur = 1;
		httpMessageList();
	}

	/**
	 * 列表上拉 翻页
	 */
	@Override
	public void onLoadMore() {
		httpMessageList();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		} else if (v.getId() == R.id.btn_user_exit) {// 退出
			// Only the first platform found valid, checked in the order QQ, SinaWeibo, Wechat, has
			// its account removed. Stored user data is then cleared and the icons and lists are
			// reset before the screen closes.
			if (qq != null && qq.isValid()) {
				qq.removeAccount();
			} else if (sina != null && sina.isValid()) {
				sina.removeAccount();
			} else if (weixin != null && weixin.isValid()) {
				weixin.removeAccount();
			}
			UserKeeper.clear(this);
			showIcon();
			clearData();
			finish();
		} else if (v.getId() == R.id.btn_user_fav) {
			// Reports result code 7 to the starting activity before closing.
			setResult(7);
			finish();
		} else if (v.getId() == R.id.btn_user_message) {// 消息
			tabMessage.setBackgroundResource(R.color.user_channel_select);
			tabPush.setBackgroundResource(R.color.user_channel_default);
			type = 0;
			// cur goes back to 1 so the new tab loads from its first page. A reply still pending
			// for the old tab then fails the tab and page check in onFinish and is dropped.
			cur = 1;
			pushListView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.startRefresh();
		} else if (v.getId() == R.id.btn_user_push) {// 推送
			tabPush.setBackgroundResource(R.color.user_channel_select);
			tabMessage.setBackgroundResource(R.color.user_channel_default);
			type = 1;
			cur = 1;
			mListView.setVisibility(View.GONE);
			pushListView.setVisibility(View.VISIBLE);
			pushListView.startRefresh();
		}
	}

	/**
	 * 清楚所有消息列表
	 */
	private void clearData() {
		pushData.clear();
		data.clear();
		messageAdapter.notifyDataSetChanged();
		simpleAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取消息列表
	 */
	private void httpMessageList() {
		// tab and page record what this request asked for, so onFinish can compare them with type
		// and cur when the reply arrives.
		int userId = UserKeeper.getUserId(this);
		final int tab = type, page = cur;
		HttpUtils.httpGet("https://api.example/v1.1/userData" + "?userId=" + userId + "&type=" + type
				+ "&cur=" + cur, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				AppMsg.showMsg(UserActivity.this, R.string.network_timeout);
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
				// A reply for a tab or page the user has since left is dropped: the tab shown now
				// has its own request, and a tab shown again reloads from page 1.
				if (tab != type || page != cur) {
					return;
				}
				// Any exception while reading the reply, such as a missing status or msg field, is
				// caught and ignored.
				try {
					// onLoad runs before the status check, so the indicators also stop for error
					// replies and for a null map.
					onLoad();
					if (map != null) {
						String tStatus = map.get("status").toString();
						if ("200".equals(tStatus)) {
							if (type == 0) {
								// Example: on refresh cur is 1, so the list is cleared, page 1 is
								// added and cur becomes 2. A later load-more then requests cur=2
								// and appends to the list.
								if (cur == 1) {// 刷新
									data.clear();
								}
								List<Map<String, Object>> lData = (List<Map<String, Object>>) map
										.get("result");
								// add
								if (lData != null && lData.size() > 0) {
									data.addAll(lData);
								}
							} else {
								if (cur == 1) {
									pushData.clear();
								}
								List<Map<String, Object>> lData = (List<Map<String, Object>>) map
										.get("result");
								// add
								if (lData != null && lData.size() > 0) {
									pushData.addAll(lData);
								}
							}
							cur++;
						} else {
							// A non-200 status shows the server's msg and leaves cur unchanged, so
							// the next load-more asks for the same page again.
							String msg = map.get("msg").toString();
							AppMsg.showMsg(UserActivity.this, msg);
						}
						if (type == 0) {
							messageAdapter.notifyDataSetChanged();
						} else {
							simpleAdapter.notifyDataSetChanged();
						}
					}
					showTip();
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * One empty-state view serves both tabs, and its text and visibility follow the list selected
	 * by type.
	 */
	private void showTip() {
		if (type == 0) {
			if (data.size() <= 0) {
				vTip.setText(R.string.user_no_tip_tip);
				vTip.setVisibility(View.VISIBLE);
			} else {
				vTip.setVisibility(View.GONE);
			}
		} else {
			if (pushData.size() <= 0) {
				vTip.setText(R.string.user_no_message_tip);
				vTip.setVisibility(View.VISIBLE);
			} else {
				vTip.setVisibility(View.GONE);
			}
		}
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
	protected void onDestroy() {
		super.onDestroy();
		// The loading dialog is dismissed if it is still showing, so it does not outlive the
		// activity window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
