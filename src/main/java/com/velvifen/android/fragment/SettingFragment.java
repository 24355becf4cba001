/*
 * Settings screen whose five buttons are all handled by one onClick switch on the view id. The
 * buttons open the host's sliding menu, open feedback, share the app through Tools.showShare, open
 * the about page in AboutActivity, and clear the image loader's memory and disk caches. Listeners
 * are attached in onActivityCreated because getView is null until onCreateView has returned the
 * inflated layout.
 */
package com.velvifen.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvifen.android.R;
import com.velvifen.android.activity.AboutActivity;
import com.velvifen.android.activity.FeedbackActivity;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.Tools;

/**
 * 设置页：意见反馈、推荐给好友、关于、清除缓存
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.btn_left_menu).setOnClickListener(this);
		getView().findViewById(R.id.btn_feedback).setOnClickListener(this);
		getView().findViewById(R.id.btn_friend).setOnClickListener(this);
		getView().findViewById(R.id.btn_about).setOnClickListener(this);
		getView().findViewById(R.id.btn_clear).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left_menu:
				((MainActivity) getActivity()).toggle();
				break;
			case R.id.btn_feedback:
				startActivity(new Intent(getActivity(), FeedbackActivity.class));
				break;
			case R.id.btn_friend:
				Tools.showShare(getActivity(), false, null, "「有用」", "我正在使用「有用」小伙伴们快来围观吧http://t.cn/Rz0z15t", "http://t.cn/Rz0z15t", null);
				break;
			case R.id.btn_about:
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				// AboutActivity reads exactly these two extras: url is the page to load and name
				// is its title bar text.
				intent.putExtra("url", "http://m.tripapp.example/about.html");
				intent.putExtra("name", getString(R.string.tip_about));
				startActivity(intent);
				break;
			case R.id.btn_clear:
				// Any exception from either clear call shows the failure message; if only the disk
				// clear fails, the memory cache has already been cleared.
				try {
					ImageLoader.getInstance().clearMemoryCache();
					ImageLoader.getInstance().clearDiskCache();
					AppMsg.showMsg(getActivity(), R.string.clear_cache_success);
				} catch (Exception e) {
					AppMsg.showMsg(getActivity(), R.string.clear_cache_fail);
				}
				break;
		}
	}
}
