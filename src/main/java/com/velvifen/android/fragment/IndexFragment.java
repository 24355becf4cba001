/*
 * Drives a two-tab home screen: a paged message feed under a header of an auto-scrolling area
 * pager, a tag logo and country buttons, and a paged recommendation list under rows of tag
 * buttons. Both lists share one refresh/load-more listener, so the fields type and cur decide
 * which list a fetch fills and which page it asks for. Each fetch either goes to the server and
 * caches the page in the database, or, when offline on page 1, replays the cached page. readerData
 * then appends the page to the active list's data and advances cur. Taps route into other
 * activities based on values stored in the tapped item's map.
 */
package com.velvifen.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvifen.android.R;
import com.velvifen.android.activity.AboutActivity;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.activity.MessageDetailActivity;
import com.velvifen.android.activity.MessageListActivity;
import com.velvifen.android.activity.RecommendListActivity1;
import com.velvifen.android.activity.RecommendListActivity2;
import com.velvifen.android.activity.SendMessageActivity;
import com.velvifen.android.activity.TopicDetailActivity;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.DBUtils;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.MessageAdapter;
import com.velvifen.android.utils.RecommendAdapter;
import com.velvifen.android.utils.TagClickListener;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.android.utils.VFragmentPagerAdapter;
import com.velvifen.android.view.AutoScrollViewPager;
import com.velvifen.android.view.XListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class IndexFragment extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
	protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
	/**
	 * Schedules the first feed refresh and runs the offline path's UI updates through the message
	 * queue.
	 */
	private Handler mHandler;
	private XListView mListView, mTopicListView;
	private LinearLayout scrollView;
	private AutoScrollViewPager mPager;
	private MessageAdapter messageAdapter;
	private RecommendAdapter recommendAdapter;
	/**
	 * Backing lists for messageAdapter and recommendAdapter; they are cleared and refilled in
	 * place, so the adapters keep seeing the same objects.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(), recommendData = new ArrayList<Map<String, Object>>();
	/**
	 * Next page to request, 1-based. A load of page 1 clears the active list, and each successful
	 * read adds 1: refresh asks for page 1 and sets cur to 2, then load-more asks for page 2.
	 */
	private int cur = 1;

	View mHeader;
	TagClickListener tagClickListener;
	PagerAdapter pagerAdapter;

	Button btnTop, btnTopic;
	private ImageView tagImage;
	private int theme;
	/**
	 * The same list object handed to the pager adapter, so filling it in showList changes what the
	 * pager shows once notifyDataSetChanged runs.
	 */
	private List<Map<String, Object>> areas = new ArrayList<Map<String, Object>>();
	/**
	 * Container inside the recommendation header that initTag fills with one row per tag group.
	 */
	LinearLayout tView;

	/**
	 * Active tab: 0 is the message feed, any other value is the recommendation list. It is also
	 * sent as the type query parameter and picks the cache slot.
	 */
	int type = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_index, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// slidingmenu
		getView().findViewById(R.id.btn_send).setOnClickListener(this);
		// Both buttons are handled by the switch in onClick through their view ids.
		getView().findViewById(R.id.btn_left_menu).setOnClickListener(this);

		// topbar
		theme = UserKeeper.getThemeValue(getActivity());
		btnTop = (Button) getView().findViewById(R.id.btn_top);
		btnTop.setOnClickListener(this);
		btnTop.setSelected(true);

		btnTopic = (Button) getView().findViewById(R.id.btn_topic);
		btnTopic.setOnClickListener(this);

		mListView = (XListView) getView().findViewById(R.id.list_index);
		// mHeader is added to the message list, so that list's item positions are offset by its
		// header count in onItemClick.
		mHeader = getActivity().getLayoutInflater().inflate(
				R.layout.viewpager, null);
		View tagHeader = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_index_header, null);
		tView = (LinearLayout) tagHeader.findViewById(R.id.layout_tag);
		// slidingmenu
		((MainActivity) getActivity()).getSlidingMenu().addIgnoredView(mHeader);
		tagImage = (ImageView) mHeader.findViewById(R.id.img_tag_logo);

		scrollView = (LinearLayout) mHeader.findViewById(R.id.scroll_country);

		mPager = (AutoScrollViewPager) mHeader.findViewById(R.id.pager);

		// Sets the pager's auto-scroll interval to 2000; scrolling itself is started and stopped
		// in showList, onResume and onPause.
		mPager.setInterval(2000);
		pagerAdapter = new VFragmentPagerAdapter(getActivity(), areas,
				getActivity().getLayoutInflater());
		mPager.setAdapter(pagerAdapter);

		mListView.setPullLoadEnable(true);
		// Only the message list gets load-more turned on here.
		mListView.addHeaderView(mHeader);

		tagClickListener = new TagClickListener(getActivity());
		messageAdapter = new MessageAdapter(getActivity(), data,
				tagClickListener);
		mListView.setAdapter(messageAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		// 设置刷新时间提示
		mListView.setRefreshTime(UserKeeper.getTimeTip(getActivity(), "0"));
		tagImage.setOnClickListener(this);

		mTopicListView = (XListView) getView().findViewById(R.id.list_topic);
		mTopicListView.addHeaderView(tagHeader);
		recommendAdapter = new RecommendAdapter(getActivity(), recommendData);
		mTopicListView.setAdapter(recommendAdapter);
		mTopicListView.setXListViewListener(this);
		mTopicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Subtracts the header rows so that, with one header, tapped position 3 reads
				// recommendData index 2; header taps give a negative index and are ignored.
				int index = position - mTopicListView.getHeaderViewsCount();
				if (index >= 0) {
					Map<String, Object> m = recommendData.get(index);
					if (m != null) {
						int style = (Integer) m.get("style");
						int id = (Integer) m.get("id");

						// Style 0 opens the first recommendation list screen; any other style
						// opens the second. Both get the item id.
						Intent intent = new Intent(
								getActivity(),
								style == 0 ? RecommendListActivity1.class
										: RecommendListActivity2.class);
						intent.putExtra("id", id);
						startActivity(intent);
					}
				}
			}
		});
		mHandler = new Handler();
		// Starts the first load 300 after setup via mHandler, with type still 0, so the feed tab
		// is loaded first.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.startRefresh();
			}
		}, 300);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_more_area:
			((MainActivity) getActivity()).showM3();
			break;
		// Unlike the other cases, this case and the next do not depend on a tag map.
		case R.id.btn_send:
			startActivity(new Intent(getActivity(), SendMessageActivity.class));
			break;
		case R.id.btn_left_menu:
			((MainActivity) getActivity()).toggle();
			break;
		// Switches tabs by setting type and resetting cur to 1 before the refresh, so the next
		// fetch requests page 1 of the chosen list and clears its old rows.
		case R.id.btn_topic:
			v.setSelected(true);
			btnTop.setSelected(false);
			cur = 1;
			type = 1;
			mTopicListView.startRefresh();
			break;
		case R.id.btn_top:
			v.setSelected(true);
			btnTopic.setSelected(false);
			cur = 1;
			type = 0;
			mListView.startRefresh();
			break;
		// The tag map was attached in showList; until a response sets it, the tag is null and the
		// tap does nothing.
		case R.id.img_tag_logo:
			Map<String, Object> m = (Map<String, Object>) v.getTag();
			if (m != null) {
				int style = (Integer) m.get("style");
				int rid = (Integer) m.get("id");
				Intent i = new Intent(getActivity(),
						style == 0 ? RecommendListActivity1.class
								: RecommendListActivity2.class);
				i.putExtra("id", rid);
				startActivity(i);
			}
			break;
		// Reached by the country buttons built in showList, which carry their country map as the
		// tag and set no id.
		default:
			Map<String, Object> val = (Map<String, Object>) v.getTag();
			if (val != null) {
				int areaId = (Integer) val.get("id");
				String areaName = (String) val.get("name");
				Intent i2 = new Intent(getActivity(), MessageListActivity.class);
				i2.putExtra("areaId", areaId);
				i2.putExtra("tagId", 0);
				i2.putExtra("areaName", areaName);
				getActivity().startActivity(i2);
			}
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Same header offset as the topic list: index is position minus the header count.
		int index = position - mListView.getHeaderViewsCount();
		if (index >= 0) {
			Map<String, Object> m = data.get(index);
			if (m != null) {
				System.out.println(m);
				// isAdvert must be present in every item, because the cast result is unboxed.
				// Advert items branch on their own type code, and codes outside 0 to 5 do nothing.
				if (((Integer) m.get("isAdvert")) == 1) {

					int type = (Integer) m.get("type");
					if (type == 0) {// 内部页面打开链接
						Intent intent = new Intent(getActivity(),
								AboutActivity.class);
						intent.putExtra("url", (String) m.get("url"));
						intent.putExtra("name", (String) m.get("name"));
						startActivity(intent);
					} else if (type == 1) {// 外部跳转到一个地址
						String url = (String) m.get("url");
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
					} else if (type == 2 || type == 3) {// 内部跳转到一个栏目列表
						int areaId = (Integer) m.get("areaId");
						int tagId = (Integer) m.get("tagId");
						String name = (String) m.get("name");
						Intent intent = new Intent(getActivity(),
								MessageListActivity.class);
						intent.putExtra("areaName", name);
						intent.putExtra("areaId", areaId);
						intent.putExtra("tagId", tagId);
						startActivity(intent);
					} else if (type == 4) {// 内部跳转到专题详情
						int topicId = (Integer) m.get("topicId");
						Intent intent = new Intent(getActivity(),
								TopicDetailActivity.class);
						intent.putExtra("id", topicId);
						startActivity(intent);
					} else if (type == 5) {// 内部跳转到某一个帖子中
						int messageId = (Integer) m.get("messageId");
						Intent intent = new Intent(getActivity(),
								MessageDetailActivity.class);
						intent.putExtra("id", messageId);
						startActivity(intent);
					}
				} else {
					// Plain messages pass their whole row map, wrapped so it fits in a Bundle.
					Intent intent = new Intent(getActivity(),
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
		// Pull-to-refresh restarts paging; load-more keeps the current cur, so it requests the
		// page after the last one read.
		cur = 1;
		httpMessageList();
	}

	@Override
	public void onLoadMore() {
		httpMessageList();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with startAutoScroll in onResume, so the pager only scrolls while the fragment is
		// resumed.
		mPager.stopAutoScroll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// slidingmenu
		((MainActivity) getActivity()).getSlidingMenu().removeIgnoredView(
				mHeader);
	}

	@SuppressWarnings("unchecked")
	private void httpMessageList() {
		// Makes only the active tab's list visible before any data arrives.
		if (type == 0) {
			mTopicListView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.GONE);
			mTopicListView.setVisibility(View.VISIBLE);
		}

		int userId = UserKeeper.getUserId(getActivity());

		// The cache is used only when there is no network and page 1 is wanted; with no network on
		// a later page, the request still goes through HttpUtils and its error callbacks.
		if (!Tools.checkNetWork(getActivity()) && cur == 1) {
			int messageType = 1;
			if (type != 0) {
				messageType = 2;
			}
			// Reads the cached page for message type 1 (feed) or 2 (recommendations). These are
			// the same slots that onFinish writes with insertMessageList.
			String dbdata = DBUtils.listMessage(0, 0, 0, messageType, cur);
			if (!TextUtils.isEmpty(dbdata)) {

				try {
					readerData((Map<String, Object>) new ObjectMapper()
							.readValue(dbdata, Map.class));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Posted rather than called directly, so the list stops its refresh indicator after
			// the current call returns.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					showTip();
					onLoad();
				}
			});

		} else {
			// The list and page asked for, so a reply that arrives after a tab switch is dropped.
			final int t = type, c = cur;
			HttpUtils.httpGet("https://api.app.example/v1.1/recommendList?curUserId="
					+ userId + "&cur=" + cur
					+ "&type=" + type, new HttpUtils.CallBack() {
				@Override
				public void onTimeOut() {
					onLoad();
					AppMsg.showMsg(getActivity(), R.string.network_timeout);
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
						// A null map skips parsing, tip and cache write but still reaches onLoad.
						if (map != null && t == type && c == cur) {
							// The status is compared as text, so a numeric or string 200 both
							// pass.
							String ret = map.get("status").toString();
							if ("200".equals(ret)) {
								Map<String, Object> result = (Map<String, Object>) map
										.get("result");
								// Stores the raw result JSON under the page number before parsing
								// it. A later offline launch can then replay page 1 from this
								// cache.
								if (type == 0) {
									String content = new ObjectMapper().writeValueAsString(result);
									DBUtils.insertMessageList(0, 0, 0, 1,
											cur, content);
								} else {
									String content = new ObjectMapper().writeValueAsString(result);
									DBUtils.insertMessageList(0, 0, 0, 2,
											cur, content);
								}
								readerData(result);
							} else {
								String msg = map.get("msg").toString();
								AppMsg.showMsg(getActivity(), msg);
							}
							showTip();
						}
						// Runs on every path, including stale replies, so the pull and load-more
						// indicators always stop. The catch below does the same when parsing
						// throws.
						onLoad();
					} catch (Exception e) {
						onLoad();
					}

				}

			});
		}

	}

	@SuppressWarnings("unchecked")
	private void readerData(Map<String, Object> map) {
		// The feed tab hands off to showList; the recommendation tab is handled inline with the
		// same clear-on-page-1, append and advance pattern.
		if (type == 0) {
			showList(map);
		} else {
			if (cur == 1) {
				recommendData.clear();
			}
			List<Map<String, Object>> recommendList = (List<Map<String, Object>>) map
					.get("recommendList");
			if (recommendList != null && recommendList.size() > 0) {
				recommendData.addAll(recommendList);
			}

			List<Object> tagList = (List<Object>) map.get("tagList");
			if (tagList != null && tagList.size() > 0) {
				initTag(tagList);
			}
			// Advances the page even when recommendList is empty, so repeated load-more keeps
			// asking for later pages.
			cur = cur + 1;
			recommendAdapter.notifyDataSetChanged();
		}

	}

	@SuppressWarnings("unchecked")
	private void showList(Map<String, Object> map) {
		if (cur == 1) {
			data.clear();
			areas.clear();
		}
		// The header is shown whenever feed data arrives, including a page with no areas.
		mHeader.setVisibility(View.VISIBLE);
		List<Map<String, Object>> messageList = (List<Map<String, Object>>) map
				.get("messageList");

		if (messageList != null && messageList.size() > 0) {
			data.addAll(messageList);
		}

		List<Map<String, Object>> areaList = (List<Map<String, Object>>) map
				.get("areaList");
		if (areaList != null && areaList.size() > 0) {
			areas.addAll(areaList);
			// Pager scrolling is restarted from the first item only on page 1; later pages just
			// append areas.
			if (cur == 1) {
				mPager.startAutoScroll();
				mPager.setCurrentItem(0);
			}
		}

		// The tag map becomes the logo's view tag, which the img_tag_logo case in onClick reads
		// for style and id.
		Map<String, Object> tag = (Map<String, Object>) map.get("tag");
		if (tag != null) {
			String s = (String) tag.get("title");
			String logo = (String) tag.get("logo");

			tagImage.setTag(tag);
			Tools.displayImage(tagImage, 0, logo);
		}

		List<Map<String, Object>> countryList = (List<Map<String, Object>>) map
				.get("countryList");
		// Country buttons are rebuilt on every feed page; a page without countryList leaves the
		// row empty.
		scrollView.removeAllViews();
		if (countryList != null && countryList.size() > 0) {
			for (Map<String, Object> m : countryList) {
				String name = (String) m.get("name");
				Button btn = new Button(getActivity());
				btn.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				// Theme 0 picks the first drawable and colour set; any other theme value picks the
				// second.
				btn.setBackgroundResource(theme == 0 ? R.drawable.btn_border_comment1
						: R.drawable.btn_border_comment2);
				btn.setTextSize(14);
				btn.setTextColor(getResources().getColor(
						theme == 0 ? R.color.font_tag_1
								: R.color.font_content_2));
				btn.setText(name);
				btn.setTag(m);
				btn.setOnClickListener(this);
				scrollView.addView(btn);
			}

			// 增加更多国家按钮
			Button btn = new Button(getActivity());
			// Added after the countries only when at least one country exists. Its btn_more_area
			// id routes the click to showM3 instead of the default case.
			btn.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			btn.setText("更多");
			btn.setBackgroundResource(theme == 0 ? R.drawable.btn_border_comment1
					: R.drawable.btn_border_comment2);
			btn.setTextSize(14);
			btn.setTextColor(getResources().getColor(
					theme == 0 ? R.color.font_tag_1 : R.color.font_content_2));
			btn.setId(R.id.btn_more_area);
			btn.setOnClickListener(this);
			scrollView.addView(btn);
		}
		// Shared with readerData's recommendation branch: after any feed page, including an empty
		// one, the next request asks for the following page.
		cur = cur + 1;
		messageAdapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
	}

	private void onLoad() {
		// Acts on the list of the current type, not the type at request time, and records the
		// refresh time under key "0" for both tabs.
		if (type == 0) {
			UserKeeper.keepTime(getActivity(), "0");
			mListView.stopRefresh();
			// Passes the current row count to the list when ending load-more.
			mListView.stopLoadMore(data.size());
			mListView.setRefreshTime(UserKeeper.getTimeTip(getActivity(), "0"));
		} else {
			mTopicListView.stopRefresh();
			mTopicListView.stopLoadMore(recommendData.size());
			mTopicListView.setRefreshTime(UserKeeper.getTimeTip(getActivity(),
					"0"));
		}

	}

	/**
	 * Shows the message list once it has items, only while its tab is active. httpMessageList is
	 * the place that hides lists.
	 */
	private void showTip() {
		if (type == 0 && data != null && data.size() > 0) {
			mListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pause flags written in onSaveInstanceState, with the same defaults as the
		// field initialisers: false for scroll and true for fling.
		if (savedInstanceState != null) {
			pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
			pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
		}
	}

	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;


	private void applyScrollListener() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
		outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts pager auto-scroll each time the fragment resumes, matching the stop in onPause.
		mPager.startAutoScroll();
		applyScrollListener();
	}

	private void initTag(List<Object> tagList) {
		// Rebuilds the tag rows from scratch on every recommendation page that carries a tagList.
		tView.removeAllViews();
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are set in raw pixels. One params object is shared by every row and one by every
		// tag button.
		lineParams.leftMargin = 15;
		lineParams.rightMargin = 15;
		LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tagParams.leftMargin = 10;
		tagParams.topMargin = 10;
		tagParams.bottomMargin = 10;
		tagParams.rightMargin = 10;
		// Each tag button in a row has weight 1, so buttons in the same row get equal shares of
		// its width.
		tagParams.weight = 1;

		// Each tagList element must itself be a list of tag maps. It becomes one horizontal row,
		// and each button's tag map goes to tagClickListener on click.
		for (Object obj : tagList) {
			LinearLayout line = new LinearLayout(getActivity());
			line.setLayoutParams(lineParams);

			@SuppressWarnings("unchecked")
			List<Map<String, Object>> sonList = (List<Map<String, Object>>) obj;
			for (Map<String, Object> map : sonList) {
				Button tv = new Button(getActivity());
				tv.setTag(map);
				tv.setText((String) map.get("name"));
				tv.setLayoutParams(tagParams);
				tv.setTextSize(14);
				tv.setPadding(25, 10, 25, 10);
				tv.setBackgroundResource(theme == 0 ? R.drawable.edittext_tagbg1
						: R.drawable.edittext_tagbg2);
				tv.setTextColor(getResources().getColor(
						theme == 0 ? R.color.font_tag_1
								: R.color.font_content_2));
				tv.setOnClickListener(tagClickListener);
				line.addView(tv);
			}
			tView.addView(line);

		}
	}
}
