/*
 * A search screen that applies the user's theme and fills a message list topped by a related-area
 * block and a result-count line. It loads hot keywords into one grid and stored history keywords
 * into another, and requests the hot list when the screen is created. A keyword taken from either
 * grid, or typed and confirmed with the search key, goes through search(), which resets the page
 * to 1 and posts the keyword and page. The response fills the list, rebuilds the area buttons and
 * advances the page counter. The shared field keyword carries the current query between the
 * listeners, search() and the request, and the tag on base records whether the area block is
 * expanded.
 */
package com.velvifen.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.SearchAdapter;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One instance listens for clicks on the cancel button, the expand button and every area button,
 * and for item taps on the message list.
 */
public class SearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** 展开/收起按钮的id **/
	private static final int SHOW_BUTTON = 1;

	private ListView mListView;
	private EditText mEditText;
	/**
	 * Result container; vList, v (keyword grids) and notFind are toggled so one of them is shown.
	 */
	View vList;

	/** 填充message列表 **/
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/** message列表的适配器 **/
	private SearchAdapter searchAdapter;

	/** 用于填充searchList数据的当前页码 **/
	private int cur = 1;

	/** 搜索关键字 **/
	String keyword = "";

	/** 热门搜索关键字 **/
	private List<Map<String, Object>> hotData = new ArrayList<Map<String, Object>>();
	/** grid热门搜索关键字填充的适配器 **/
	SimpleAdapter simpleAdapter;

	/** 用户历史搜索的关键字 **/
	private List<Map<String, Object>> historyData = new ArrayList<Map<String, Object>>();
	/** grid历史搜索关键字填充的适配器 **/
	SimpleAdapter historyAdapter;

	/** 网络状态的展示 **/
	private ImageView network;

	/** 是否有网 **/
	boolean hasNetWork;

	/** 输入法管理 **/
	InputMethodManager imm;

	/** 加载条 **/
	Dialog dialog;

	/** 没有任何信息的页面 **/
	View notFind;

	/** 列表头部布局 **/
	LinearLayout header;
	/** 相关城市的layout **/
	LinearLayout base;
	/** 搜索 **/
	View v;
	/** 历史搜索的关键字 **/
	View historyView;
	/** 相关城市的提示语 **/
	TextView areaTip;

	/**
	 * Number of area rows the collapsed block shows; with 1 the collapsed height is one row plus
	 * its 30 pixels of margin plus the height of tvResult.
	 */
	int MAX_LINE = 1;
	/**
	 * Pixel height of one area row and of the expand button, read from a dimension resource in
	 * initView.
	 */
	int lineHeight;
	/** 自动收起/展开的按钮 **/
	ImageButton btnShow;
	/** 搜索到的结果 **/
	TextView tvResult;
	/** 搜索地区的数量 **/
	int count;

	/**
	 * Style id read from UserKeeper; every light/dark choice of drawable and colour compares
	 * against the light theme, including the arrow swapped after each animation.
	 */
	int theme;

	/** 相关城市字体的颜色 **/
	int font;
	/** 按钮的样式 **/
	int border;
	/** 相关城市前的icon **/
	int leftIcon;
	/** 相关城市的背景色 **/
	int bg;
	/** 文字样式 **/
	int tvBorder;
	GridView historyGuideView;
	GridView hotGuideView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theme = UserKeeper.getTheme(SearchActivity.this);
		// The theme is set before setContentView so the inflated layout takes its attributes.
		setTheme(theme);
		// These fields style the area buttons that are built later from each search response.
		if(theme==R.style.AppTheme_Light){
			tvBorder=R.drawable.btn_border_b;
			border=R.drawable.edittext_bg1;
			leftIcon = R.drawable.area1;
			bg = R.color.item_bg_1;
			font = getResources().getColor(R.color.font_1);
		}else{
			tvBorder=R.drawable.btn_border_b_2;
			border=R.drawable.edittext_bg2;
			leftIcon = R.drawable.area2;
			bg = R.color.item_bg_2;
			font = getResources().getColor(R.color.font_content_2);
		}
		setContentView(R.layout.activity_search);
		initView();
		// The grid listeners use imm, but they only run on later taps, after this assignment.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	
		MobclickAgent.onEvent(SearchActivity.this, "Y08");
	}

	private void initView() {

		mEditText = (EditText) findViewById(R.id.edit_search);
		mListView = (ListView) findViewById(R.id.list_message);
		vList = findViewById(R.id.v_list);
		// One loading dialog is reused: shown when a search request starts, dismissed when it
		// finishes.
		dialog = Tools.createLoadingDialog(SearchActivity.this);

		v = findViewById(R.id.v_keyword);
		notFind = findViewById(R.id.no_find);

		// header stacks base (tip plus area buttons) above btnShow; the tip is only added to base
		// when a response contains areas.
		header = new LinearLayout(SearchActivity.this);
		header.setOrientation(LinearLayout.VERTICAL);

		base = new LinearLayout(SearchActivity.this);
		base.setOrientation(LinearLayout.VERTICAL);

		areaTip = new TextView(SearchActivity.this);
		areaTip.setPadding(20, 15, 0, 15);
		areaTip.setText(R.string.about_area);
		header.addView(base);
		 
		// getDimension returns pixels as a float; the cast drops the fraction.
		lineHeight = (int)getResources().getDimension(R.dimen.areaHeight);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lineHeight);
		lp.setMargins(0, 0, 0, 0);

		btnShow = new ImageButton(SearchActivity.this);
		btnShow.setId(SHOW_BUTTON);
		btnShow.setLayoutParams(lp);
		btnShow.setOnClickListener(this);

		if(theme==R.style.AppTheme_Light){
			btnShow.setImageResource(R.drawable.down_1);
		}else{
			btnShow.setImageResource(R.drawable.down_2);
		}
		btnShow.setBackgroundResource(border);
		// Stays hidden until a response lists more than three areas.
		btnShow.setVisibility(View.GONE);
		
		tvResult = new TextView(SearchActivity.this);
		tvResult.setPadding(20, 15, 0, 15);

		header.addView(btnShow);

		// Two header views come before the messages, so list positions are offset by two;
		// onItemClick subtracts the header count.
		mListView.addHeaderView(header);
		mListView.addHeaderView(tvResult);

		// The adapter holds the same data list the responses fill, so notifyDataSetChanged is
		// enough to show new results.
		searchAdapter = new SearchAdapter(SearchActivity.this, data);
		mListView.setAdapter(searchAdapter);
		mListView.setOnItemClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		network = (ImageView) findViewById(R.id.network);

		/** 判断是否有网络 **/
		hasNetWork = Tools.checkNetWork(SearchActivity.this);

		/** 设置热门搜索关键字的grid点击事件 **/
		hotGuideView = (GridView) findViewById(R.id.grid_search_hot);
		// Binds the "name" value of each keyword map to the button text in the item layout.
		simpleAdapter = new SimpleAdapter(SearchActivity.this, hotData, R.layout.fragment_area_hot, new String[] { "name" },
				new int[] { R.id.btn_area_hot_name });
		hotGuideView.setAdapter(simpleAdapter);
		hotGuideView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				}
				Map<String, Object> map = hotData.get(position);
				keyword = (String) map.get("name");
				search();
			}

		});

		/** 设置历史搜索关键字的grid点击事件 **/
		historyData = UserKeeper.readKeyWord(SearchActivity.this);
		historyView = findViewById(R.id.v_history_grid);
		historyGuideView = (GridView) findViewById(R.id.grid_search_history);
		// The adapter keeps this list object, so later refreshes clear and refill it instead of
		// replacing it.
		historyAdapter = new SimpleAdapter(SearchActivity.this, historyData, R.layout.fragment_area_hot, new String[] { "name" },
				new int[] { R.id.btn_area_hot_name });
		historyGuideView.setAdapter(historyAdapter);
		historyGuideView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				}
				Map<String, Object> map = historyData.get(position);
				keyword = (String) map.get("name");
				search();
			}

		});
		updateHistoryView();

		/** 设置搜索输入框监听搜索键则触发搜索功能 **/
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action with non-empty text starts a search; returning false
				// leaves the event to default handling.
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					keyword = mEditText.getText().toString();
					if (!TextUtils.isEmpty(keyword)) {
						search();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable e) {
				// Every edit overwrites keyword, so it follows the field even when no search runs;
				// clearing the field reloads history and returns to the keyword grids.
				keyword = e.toString();
				if (TextUtils.isEmpty(keyword)) {
					/** 如果为空则刷新用户搜索关键字历史记录 **/
					historyData.clear();
					historyData.addAll(UserKeeper.readKeyWord(SearchActivity.this));
					historyAdapter.notifyDataSetChanged();
					updateHistoryView();

					notFind.setVisibility(View.GONE);
					vList.setVisibility(View.GONE);
					v.setVisibility(View.VISIBLE);
				}
			}
		});
		httpKeywordList();
	}

	/** 搜索结果 **/
	private void search() {
		// setText triggers afterTextChanged, which sets keyword to the same text; the selection
		// then puts the cursor at the end, e.g. 3 for "abc".
		cur = 1;
		mEditText.setText(keyword);
		mEditText.setSelection(keyword.length());
		v.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
		httpMessageList();
	}

	/** 更新历史搜索关键字界面 **/
	private void updateHistoryView() {
		// Only makes the history block visible; an empty list leaves its visibility as it was.
		if (historyData.size() > 0) {
			historyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With the two headers, tapping the first message gives position 2, mapped to 0; taps on
		// the headers become negative and are ignored.
		position = position - mListView.getHeaderViewsCount();
		if (position >= 0) {
			Map<String, Object> m = data.get(position);
			Intent i = new Intent(SearchActivity.this, MessageDetailActivity.class);
			// The id value must be an Integer, or the cast throws.
			i.putExtra("id", (Integer) m.get("id"));
			startActivity(i);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case SHOW_BUTTON:
			// Collapsed shows the tip and one area row, expanded the tip and every row (each row is
			// lineHeight plus its 15 + 15 margins). A null tag on base means collapsed.
			int y1 = (lineHeight + 30) * MAX_LINE + tvResult.getHeight();
			int y2 = (lineHeight + 30) * count + tvResult.getHeight();
			// With lineHeight 60, tvResult height 40 and count 5, y1 is 90 + 40 = 130 and y2 is
			// 450 + 40 = 490, so a collapsed block animates from 130 to 490 and an expanded one
			// back.
			Object obj = base.getTag();
			if (obj == null) {
				animateExpanding(base, (ImageButton) v, y1, y2);
			} else {
				animateExpanding(base, (ImageButton) v, y2, y1);
			}
		
			break;
		default:
			// Area buttons carry their area map as tag; a clicked view without a map tag does
			// nothing.
			Map<String, Object> map = (Map<String, Object>) v.getTag();
			if (map != null) {
				int areaId = (Integer) map.get("id");
				String areaName = (String) map.get("name");
				Intent i = new Intent(SearchActivity.this, MessageListActivity.class);
				i.putExtra("areaId", areaId);
				i.putExtra("areaName", areaName);
				startActivity(i);
			}
			break;
		}

	}

	/** 获取热点搜索关键字 **/
	private void httpKeywordList() {
		String url = "https://api.example/v1.1/keywordList";
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				AppMsg.showMsg(SearchActivity.this, R.string.network_timeout);
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onNetError() {

			}

			@Override
			public void onFinish(Map<String, Object> map) {
				try {
					if (map != null) {
						// The status is compared as text; a response without status makes toString
						// throw, and the catch below ends the handler before the hot list changes.
						String ret = map.get("status").toString();
						if ("200".equals(ret)) {
								if (cur == 1) {
									hotData.clear();
								}
								List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("result");
								if (list != null && list.size() > 0) {
									hotData.addAll(list);
								}
						} else {
							String msg = map.get("msg").toString();
							AppMsg.showMsg(SearchActivity.this, msg);
						}
						// Runs after success and after a server error message alike.
						simpleAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/** 搜索关键字到message **/
	private void httpMessageList() {
		// The keyword is stored in history before the request, so it is kept whatever the request
		// returns.
		UserKeeper.keepKeyWord(SearchActivity.this, keyword);

		String url = "https://api.example/v1.1/search";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("keyword", keyword));
		params.add(new BasicNameValuePair("cur", cur + ""));

		HttpUtils.httpPost(url, params, new HttpUtils.CallBack() {

			@Override
			public void onTimeOut() {
				AppMsg.showMsg(SearchActivity.this, R.string.network_timeout);
			}

			@Override
			public void onStart() {
				// The dialog is shown when the request starts and dismissed first thing in
				// onFinish.
				dialog.show();
			}

			@Override
			public void onNetError() {

			}

			@Override
			public void onFinish(Map<String, Object> map) {
				dialog.dismiss();
				try {
					if (map != null) {
						String ret = map.get("status").toString();
						if ("200".equals(ret)) {
							// A successful result holds two lists: areaList for the area block and
							// messageList for the messages.
							Map<String, Object> result = (Map<String, Object>) map.get("result");
							List<Map<String, Object>> areaList = (List<Map<String, Object>>) result.get("areaList");
							List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("messageList");
							// Page 1 clears old results and picks the visible view; tvResult shows
							// this page's count, e.g. 10 messages give "10" followed by the
							// search_tip text.
							if (cur == 1) {
								data.clear();
								if (list != null && list.size() > 0) {
									tvResult.setText(new StringBuilder(list.size() + "").append(getString(R.string.search_tip)).toString());
									notFind.setVisibility(View.GONE);
									v.setVisibility(View.GONE);
									vList.setVisibility(View.VISIBLE);
								} else {
									vList.setVisibility(View.GONE);
									v.setVisibility(View.GONE);
									notFind.setVisibility(View.VISIBLE);
								}
							}
							// Later pages append their messages to those already shown.
							if (list != null && list.size() > 0) {
								data.addAll(list);
							} 
								// The area section is rebuilt on every successful response: the
								// tip first, then one button per area, collapsed and with the
								// expand button hidden until more than three areas need it.
								base.removeAllViewsInLayout();
								base.setTag(null);
								btnShow.setVisibility(View.GONE);
								btnShow.setImageResource(theme == R.style.AppTheme_Light ? R.drawable.down_1 : R.drawable.down_2);
								
							if (areaList != null && areaList.size() > 0) {
								base.addView(areaTip);
								base.setVisibility(View.VISIBLE);
								count = areaList.size();
								// More than three areas show the expand button; with fewer it
								// stays hidden from the reset above.
								if (count > 3) {
									btnShow.setVisibility(View.VISIBLE);
								}
								
								
								// Each area button is 400 pixels wide and lineHeight high; the top
								// and bottom margins of 15 are the 30 added per row in the height
								// sums.
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(400, lineHeight);
								lp.setMargins(20, 15, 20, 15);

								for (Map<String, Object> m : areaList) {
									String name = (String) m.get("name");
									Button btn = new Button(SearchActivity.this);
									btn.setLayoutParams(lp);
									btn.setOnClickListener(SearchActivity.this);
									// onClick's default branch reads the area id and name back
									// from this tag.
									btn.setTag(m);
									btn.setText(name);
									btn.setGravity(Gravity.LEFT
											| Gravity.CENTER_VERTICAL);
									btn.setBackgroundResource(border);
									btn.setCompoundDrawablesWithIntrinsicBounds(
											leftIcon, 0, 0, 0);
									btn.setPadding(20, 10, 20, 10);
									btn.setCompoundDrawablePadding(10);
									btn.setTextColor(font);
									base.addView(btn);
								}
								// Sets base to the collapsed height, the same sum as y1 in
								// onClick, so the first expand starts from the current height;
								// tvResult.getHeight() is 0 until its first layout.
								base.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (lineHeight+30)*MAX_LINE+tvResult.getHeight()));
							} else {
								base.setVisibility(View.GONE);
							}
							// The page advances only after a successful response.
							cur++;
						} else {
							String msg = map.get("msg").toString();
							AppMsg.showMsg(SearchActivity.this, msg);
						}
						searchAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * A null tag on the block means collapsed, so this call expands it; the tag and arrow are
	 * updated only when the animation ends.
	 */
	public void animateExpanding(final LinearLayout view, final ImageButton arrow, int y1, int y2) {
		boolean expand = false;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);

		ValueAnimator animator = null;
		Object obj = view.getTag();
		if (obj == null) {
			expand = true;
		}
		animator = createHeightAnimator(view, y1, y2);
		final boolean expand2 = expand;
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if (expand2) {
					// Any non-null tag marks the block as expanded; 0 is the value used.
					view.setTag(0);
					if(theme==R.style.AppTheme_Light){
						arrow.setImageResource(R.drawable.up_1);
					}else{
						arrow.setImageResource(R.drawable.up_2);
					}
					
				} else {
					if(theme==R.style.AppTheme_Light){
						arrow.setImageResource(R.drawable.down_1);
					}else{
						arrow.setImageResource(R.drawable.down_2);
					}
					// Back to collapsed: the null tag makes the next click expand again.
					view.setTag(null);
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
		animator.start();
	}

	/**
	 * ofInt steps from start to end; each frame writes the value into the view's layout height and
	 * sets the params again so the view lays out at the new height.
	 */
	public ValueAnimator createHeightAnimator(final View view, int start, int end) {
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = value;
				view.setLayoutParams(layoutParams);
			}
		});
		return animator;
	}
}
