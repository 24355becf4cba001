/*
 * Shows a pull-to-refresh list of areas with a grid of hot areas as its header, filled from a
 * paged HTTP request when the network is up or from a locally cached copy when it is not. A
 * refresh resets the page counter to 1 and calls httpMessageList, which passes the result through
 * readerData into the shared data and hot lists behind the two adapters. A successful network
 * result is written to the cache under the same page number before it is parsed. Load-more only
 * closes the footer and fetches nothing.
 */
package com.velvifen.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velvifen.android.R;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.activity.MessageListActivity;
import com.velvifen.android.activity.SearchActivity;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.AreaAdapter;
import com.velvifen.android.utils.DBUtils;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.view.AreaGridView;
import com.velvifen.android.view.XListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class AreaFragment extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	private Handler mHandler;

	private XListView mListView;

	private AreaAdapter areaAdapter;

	View topview;

	GridView gridView;

	SimpleAdapter hotAdapter;
	/**
	 * Backs hotAdapter; each map needs "name" for display and an Integer "id", which onItemClick
	 * reads.
	 */
	List<Map<String, Object>> hot = new ArrayList<Map<String, Object>>();

	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	/**
	 * Page number sent to the server and used as the cache key; reset to 1 on refresh and advanced
	 * by readerData after each parse.
	 */
	private int cur = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_area, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getView().findViewById(R.id.btn_left_menu).setOnClickListener(this);

		View mHeader = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_area_grid, null);

		getView().findViewById(R.id.btn_search).setOnClickListener(this);

		topview = getView().findViewById(R.id.v_test_top);

		// Looked up from the activity rather than from getView(), so the activity's layout must
		// contain list_message.
		mListView = (XListView) getActivity().findViewById(R.id.list_message);
		// Header and footer are added before setAdapter; on older platform versions, adding them
		// after the adapter is set throws.
		mListView.addHeaderView(mHeader);
		TextView tv = new TextView(getActivity());
		tv.setGravity(Gravity.CENTER);
		tv.setText(R.string.tip_more_area);
		tv.setPadding(0, 10, 0, 10);
		tv.setTextColor(getResources().getColor(R.color.font_1));
		mListView.addFooterView(tv);

		mListView.setPullLoadEnable(true);
		areaAdapter = new AreaAdapter(getActivity(), data);
		mListView.setAdapter(areaAdapter);
		mListView.setXListViewListener(this);

		gridView = (AreaGridView) mHeader.findViewById(R.id.gridView);
		hotAdapter = new SimpleAdapter(getActivity(), hot,
				R.layout.fragment_area_hot, new String[] { "name" },
				new int[] { R.id.btn_area_hot_name });
		gridView.setAdapter(hotAdapter);
		gridView.setOnItemClickListener(this);

		// Created in onActivityCreated on the main thread, so posted runnables run there; the 300
		// ms delay starts the first refresh after the views are wired.
		mHandler = new Handler();

		// auto refresh
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.startRefresh();
			}
		}, 300);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.btn_left_menu:
			((MainActivity) getActivity()).toggle();
			break;
		case R.id.btn_search:
			startActivity(new Intent(getActivity(), SearchActivity.class));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes hot directly; the Integer cast throws if an entry has no "id".
		Map<String, Object> map = hot.get(position);
		int areaId = (Integer) map.get("id");
		String areaName = (String) map.get("name");
		Intent i = new Intent(getActivity(), MessageListActivity.class);
		i.putExtra("areaId", areaId);
		i.putExtra("areaName", areaName);
		getActivity().startActivity(i);
	}

	/**
	 * stopLoadMore gets the current item count here, while onLoadMore passes 0.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore(data.size());
		mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// With cur at 1, readerData clears both lists before adding the fresh page.
		cur = 1;
		httpMessageList();

	}

	@Override
	public void onLoadMore() {
		mListView.stopRefresh();
		mListView.stopLoadMore(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void httpMessageList() {
		mListView.setVisibility(View.VISIBLE);

		if (!Tools.checkNetWork(getActivity())) {
			// Offline, the cached JSON for the current page is used; if it is empty the lists stay
			// unchanged, but the posted runnable still notifies the adapters and stops the
			// indicators.
			String dbdata = DBUtils.listMessage(0, 0, 0, 3, cur);
			if (!TextUtils.isEmpty(dbdata))
				try {
					readerData(new ObjectMapper().readValue(dbdata, Map.class));
				} catch (IOException e) {
					e.printStackTrace();
				}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					areaAdapter.notifyDataSetChanged();
					hotAdapter.notifyDataSetChanged();
					showTip();
					onLoad();
				}
			});
		} else {
			HttpUtils.httpGet("https://api.example/v1.1/areaList?cur=" + cur,
					new HttpUtils.CallBack() {

						@Override
						public void onTimeOut() {
							AppMsg.showMsg(getActivity(),
									R.string.network_timeout);
							onLoad();
							showTip();
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onNetError() {
							onLoad();
							showTip();
						}

						@Override
						public void onFinish(Map<String, Object> map) {
							try {
								onLoad();
								if (map != null) {
									// If "status" is missing, the NullPointerException is
									// swallowed by the empty catch and the adapters are not
									// notified; onLoad has already run, so the indicators still
									// stop.
									String ret = map.get("status").toString();
									if ("200".equals(ret)) {

										Map<String, Object> result = (Map<String, Object>) map
												.get("result");
										String content = new ObjectMapper()
												.writeValueAsString(result);
										// Cached under cur before readerData increments it, so an
										// offline read with the same page number finds this
										// content.
										DBUtils.insertMessageList(0, 0, 0, 3,
												cur, content);

										readerData(result);
									} else {
										// 失败
										String msg = map.get("msg").toString();
										AppMsg.showMsg(getActivity(), msg);
									}
									// Runs after both a success and an error status, so an error
									// leaves the lists as they were but still refreshes the views.
									areaAdapter.notifyDataSetChanged();
									hotAdapter.notifyDataSetChanged();
									showTip();
								}
							} catch (Exception e) {
							}
						}
					});
		}

	}

	/**
	 * Example: with cur 1, hot and data are cleared, the page's areaList and hotList are appended,
	 * and cur becomes 2; a call with cur 2 appends without clearing. Missing or empty lists are
	 * skipped, but cur still advances.
	 */
	private void readerData(Map<String, Object> map) {
		if (cur == 1) {
			hot.clear();
			data.clear();
		}
		List<Map<String, Object>> hotList = (List<Map<String, Object>>) map
				.get("hotList");
		List<Map<String, Object>> areaList = (List<Map<String, Object>>) map
				.get("areaList");
		if (areaList != null && areaList.size() > 0) {
			data.addAll(areaList);
		}
		if (hotList != null && hotList.size() > 0) {
			hot.addAll(hotList);
		}
		cur++;
	}

	/**
	 * Only ever makes the list visible and never hides it, even when data is empty.
	 */
	private void showTip() {
		if (data != null && data.size() > 0) {
			mListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the fragment is shown again, hides v_test_top if onActivityCreated has already
		// found it.
		if (!hidden) {
			if (topview != null)
				topview.setVisibility(View.GONE);
		}
	}
}
