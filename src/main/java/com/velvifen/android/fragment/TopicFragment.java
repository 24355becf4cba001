/*
 * Topic list screen: a pull-to-refresh XListView shows pages of topics fetched from the server,
 * ordered by hot or new through orderBy and paged through cur. A refresh or an order change resets
 * cur to 1, so the next successful response replaces data, while load-more keeps cur and appends.
 * Each successful response then advances cur. onLoad ends the list's refresh and load-more states
 * and stamps the refresh time under key "1" after every outcome. Tapping a row opens
 * TopicDetailActivity with that row's map.
 */
package com.velvifen.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.velvifen.android.R;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.activity.SendTopicActivity;
import com.velvifen.android.activity.TopicDetailActivity;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.TopicAdapter;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.android.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TopicFragment extends Fragment implements View.OnClickListener,XListView.IXListViewListener,AdapterView.OnItemClickListener {
	Button btnHot;
	Button btnNew;
	private Handler mHandler;
	private XListView mListView;
	
	private TopicAdapter topicAdapter;
	private List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	/**
	 * Next page to request, starting at 1; only a 200 response advances it, so a failed load-more
	 * asks for the same page again.
	 */
	private int cur = 1;
	/**
	 * 0 for hot, 1 for new; sent as is in the orderBy query parameter.
	 */
	int orderBy = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_topic, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.btn_left_menu).setOnClickListener(this);
		btnHot = (Button)getView().findViewById(R.id.btn_hot);
		btnNew = (Button)getView().findViewById(R.id.btn_new);
		btnHot.setOnClickListener(this);
		btnNew.setOnClickListener(this);
		getView().findViewById(R.id.btn_add_topic).setOnClickListener(this);
		mListView = (XListView) getView().findViewById(R.id.list_topic);
        mListView.setPullLoadEnable(true);
        topicAdapter = new TopicAdapter(getActivity(),data);
        mListView.setAdapter(topicAdapter);
        mListView.setXListViewListener(this);
        
        mListView.setOnItemClickListener(this);
        mListView.setRefreshTime(UserKeeper.getTimeTip(getActivity(),"1"));

		btnHot.setSelected(true);
		
		mHandler = new Handler();
		// The first load starts 300 ms after setup through the list's own startRefresh rather than
		// by calling httpMessageList directly.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.startRefresh();
			}
		}, 300);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_left_menu:
				((MainActivity)getActivity()).toggle();
				break;
			case R.id.btn_hot:
				btnNew.setSelected(false);
				v.setSelected(true);
				orderBy = 0;
				// With cur back at 1, the next successful response clears data instead of
				// appending to it.
				cur  = 1;
				mListView.startRefresh();
				break;
			case R.id.btn_new:
				btnHot.setSelected(false);
				v.setSelected(true);
				orderBy = 1;
				cur  = 1;
				mListView.startRefresh();
				break;
			case R.id.btn_add_topic:
				startActivity(new Intent(getActivity(), SendTopicActivity.class));
				break;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the list header takes the first position
		 position= position - 1;
		// The header row yields -1 here and is ignored.
		if(position>=0){
			Map<String,Object> map = data.get(position);
			if(map!=null){
				Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
				Bundle bundle = new Bundle();
				// The row map is wrapped in SerializableMap so it can travel in the intent bundle
				// under the key "map".
				bundle.putSerializable("map", new SerializableMap(map));
				intent.putExtras(bundle);
				getActivity().startActivity(intent);
			}
		}
	}
	
	private void onLoad() {
		// Called first on every outcome, timeout, network error or finished response, so the list
		// leaves its loading state even when the server reports an error; the current row count is
		// passed to stopLoadMore.
		UserKeeper.keepTime(getActivity(), "1");
		mListView.stopRefresh();
		mListView.stopLoadMore(data.size());
		mListView.setRefreshTime(UserKeeper.getTimeTip(getActivity(),"1"));
	}
	
	@Override
	public void onRefresh() {
		cur = 1;
		httpMessageList();
	}


	@Override
	public void onLoadMore() {
		httpMessageList();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	private void httpMessageList(){
		mListView.setVisibility(View.VISIBLE);
		int userId = UserKeeper.getUserId(getActivity());
		// A logged-out user's id of 0 is sent as is; for example, page 2 of new topics requests
		// orderBy=1 and cur=2.
		HttpUtils.httpGet("https://api.example/v1.1/topicList?curUserId="+userId+"&orderBy="+orderBy+"&cur="+cur, new HttpUtils.CallBack() {
			@Override
			public void onTimeOut() {
				AppMsg.showMsg(getActivity(), R.string.network_timeout);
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
					if(map!=null){
						String ret = map.get("status").toString();
						if("200".equals(ret)){
							// Example: a refresh sets cur to 1, and success clears data, fills
							// page 1 and sets cur to 2; a load-more then appends page 2 and sets
							// cur to 3.
							if(cur==1){
								data.clear();
							}
							@SuppressWarnings("unchecked")
							List<Map<String,Object>> list = (List<Map<String,Object>>)map.get("result");
							if(list!=null&&list.size()>0){
								data.addAll(list);
							}
							cur++;
						}else{
							// A non-200 status shows the server's msg and leaves data and cur
							// unchanged, though the adapter is still notified below.
							String msg = map.get("msg").toString();
							AppMsg.showMsg(getActivity(), msg);
						}
						topicAdapter.notifyDataSetChanged();
						showTip();
					}
				} catch (Exception e) {
					
				}
			}
		});
	}
	private void showTip() {
		// Only ever makes the list visible; an empty result leaves it as httpMessageList already
		// set it.
		if(data!=null && data.size()>0){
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
	}
}
