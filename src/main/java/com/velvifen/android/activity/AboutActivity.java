/*
 * Shows a web page inside the app: the title bar text comes from the intent's name extra, the
 * WebView loads the url extra, and the back button just finishes. The theme is applied before
 * setContentView so the inflated layout picks it up. onResume and onPause report the page to
 * MobclickAgent as a matched pair.
 */
package com.velvifen.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.utils.UserKeeper;

/**
 * 应用内网页：显示extra "url"的页面，标题为extra "name"
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(UserKeeper.getTheme(this));
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("name"));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webview);
		// 链接在本页内打开，不跳到浏览器
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Must stay paired with the MobclickAgent.onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
