/*
 * Logs a user in through a third-party platform: each button calls authorize with a ShareSDK
 * platform name, and this activity receives the result. On success, onComplete posts the platform
 * name and the authorised account's id, name and icon to the server. A reply status of "200"
 * stores the returned user id, name, logo and the whole result as JSON through UserKeeper, sets
 * the push alias to the id and finishes. Any other status shows the server's msg, and platform
 * errors or cancels show fixed messages. The loading dialog opens in the HTTP callback's onStart
 * and is dismissed in each of the other callbacks.
 */
package com.velvifen.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.Constants;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 第三方账号登录：授权成功后把账号保存到服务器，再保存服务器返回的用户信息并关闭
 */
public class LoginActivity extends Activity implements View.OnClickListener, PlatformActionListener {
	/**
	 * Created once in onCreate and shared by the HTTP callbacks of every login attempt.
	 */
	Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView to affect the inflated views.
		setTheme(UserKeeper.getTheme(this));
		setContentView(R.layout.activity_login);
		dialog = Tools.createLoadingDialog(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_login_qq).setOnClickListener(this);
		findViewById(R.id.btn_login_weibo).setOnClickListener(this);
		findViewById(R.id.btn_login_weixin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_login_qq:
				authorize("QQ");
				break;
			case R.id.btn_login_weibo:
				authorize("SinaWeibo");
				break;
			case R.id.btn_login_weixin:
				authorize("Wechat");
				break;
		}
	}

	/**
	 * name must match a platform name that ShareSDK knows; the three buttons pass QQ, SinaWeibo
	 * and Wechat.
	 */
	private void authorize(String name) {
		Platform platform = ShareSDK.getPlatform(name);
		platform.setPlatformActionListener(this);
		platform.authorize();
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// The account data is read from the platform's PlatformDb after authorisation; the res map
		// is not used.
		PlatformDb db = platform.getDb();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("platform", platform.getName()));
		params.add(new BasicNameValuePair("openId", db.getUserId()));
		params.add(new BasicNameValuePair("name", db.getUserName()));
		params.add(new BasicNameValuePair("logo", db.getUserIcon()));
		HttpUtils.httpPost(Constants.URL_SAVE_USER, params, new HttpUtils.CallBack() {
			@Override
			public void onStart() {
				dialog.show();
			}

			@Override
			public void onNetError() {
				// A network error closes the dialog without a message, unlike a timeout.
				dialog.dismiss();
			}

			@Override
			public void onTimeOut() {
				dialog.dismiss();
				AppMsg.showMsg(LoginActivity.this, R.string.network_timeout);
			}

			// 保存用户后关闭，菜单在MainActivity.onResume里显示用户
			@Override
			public void onFinish(Map<String, Object> map) {
				dialog.dismiss();
				try {
					if (map != null) {
						// status is compared as text, so both a numeric 200 and the string "200"
						// match; if status is missing, the exception is swallowed below and the
						// activity stays open.
						if ("200".equals(map.get("status").toString())) {
							Map<String, Object> result = (Map<String, Object>) map.get("result");
							// The cast requires the server to send id as a JSON integer; any other
							// type lands in the catch, and nothing is saved.
							int id = (Integer) result.get("id");
							UserKeeper.keepUser(LoginActivity.this, id, (String) result.get("name"), (String) result.get("logo"));
							// The full result map is stored as JSON text, alongside the three
							// fields kept separately above.
							UserKeeper.keepInfo(LoginActivity.this, new ObjectMapper().writeValueAsString(result));
							// 推送别名为用户id，退出时UserKeeper.clear清空
							JPushInterface.setAlias(LoginActivity.this, id + "", new TagAliasCallback() {
								@Override
								public void gotResult(int arg0, String arg1, Set<String> arg2) {
								}
							});
							finish();
						} else {
							AppMsg.showMsg(LoginActivity.this, map.get("msg").toString());
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		AppMsg.showMsg(this, R.string.error);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		AppMsg.showMsg(this, R.string.not_yet_authorized);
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
}
