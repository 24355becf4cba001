/*
 * Shows one message with a header (content, tags, author, area, vote counts) above a paged comment
 * list, and lets a logged-in user comment, reply or send a correction. The header is filled from
 * the "map" extra when there is one, then filled again from page 1 of the commentList response,
 * which also brings the author, the area and the fav state. The cur page counter is shared by
 * refresh, load-more and a successful post, and page 1 always clears data. parentId, floor, type
 * and fixflag are set by clicks and by the keyboard listener, and sendMessage reads them.
 */
package com.velvifen.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.share.ShareCallback;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.CommentAdapter;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.StringUtils;
import com.velvifen.android.utils.TimeUtils;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.android.view.LinearLineWrapLayout;
import com.velvifen.android.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MessageDetailActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener, AdapterView.OnItemClickListener {

	/**
	 * Set from the message map's "id" or from the "id" extra, and used by the comment query,
	 * saveComment and the fav and vote calls.
	 */
	int messageId;

	/**
	 * Backing list shared with commentAdapter: page 1 clears it, each later page appends to it,
	 * and onDestroy sets it to null.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	private CommentAdapter commentAdapter;

	/**
	 * Root view height minus the visible frame height, recomputed on every global layout.
	 */
	int heightDiff;

	View notFind;

	EditText mEdit;
	Button btnSend;

	ImageButton btnFav;
	View btnFix;
	InputMethodManager imm;

	/**
	 * flag is true from the post's onStart until it ends, which blocks repeat sends; fixflag marks
	 * correction mode for the keyboard listener.
	 */
	boolean flag,fixflag;
	/**
	 * parentId 0 means a top-level comment; a list tap sets it, together with floor, to the tapped
	 * comment.
	 */
	int parentId;
	int type;
	int floor;

	TextView mContent;

	ImageView mLogo;
	TextView mTime;
	ImageView mUserLogo;
	TextView mUserName;
	TextView mScenic;

	TextView mUseful;
	ImageButton btnUseful;
	TextView mUnUseful;
	ImageButton btnUnUseful;

	Button btnArea;

	View vArea;
	TextView mAreaName;
	TextView mCount;

	private ImageView network;
	boolean hasNetWork;

	private XListView mListView;
	
	View notLogin;
	LinearLineWrapLayout vTag1;
	TextView commentTip;

	Typeface face;

	int select;

	/**
	 * Next page to request: reset to 1 by refresh and by a successful post, raised only after a
	 * response with status 200.
	 */
	private int cur = 1;

	String content,url;
	
	/**
	 * Comes from the page-1 response; while it is null the v_area row is hidden and tapping it
	 * does nothing.
	 */
	Map<String, Object> area = null;
	int areaId;
	String areaName;
	
	int cityId;
	String cityName;
	
	String tag;
	int tagId;
	int bgcolor;
	
	TagClickListener tagClickListener;
	/**
	 * Text put into the comment box in correction mode; sendMessage refuses text that holds only
	 * this.
	 */
	String fixStr="#纠错#";
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {// 返回
			finish();
		} else if (id == R.id.btn_send) {//评论
			sendMessage();
		} else if (id == R.id.v_area) {
			// area is null until a page-1 response has set it.
			if (area != null) {
				Intent i = new Intent(this, MessageListActivity.class);
				i.putExtra("areaId", (Integer) area.get("id"));
				i.putExtra("areaName", (String) area.get("name"));
				startActivity(i);
			}
		} else if (id == R.id.btn_fav) {
			Tools.httpBigFav(this, messageId, (ImageButton) v);
		} else if (id == R.id.btn_useful) {
			// A user id of 0 means not logged in, so the login screen opens instead of voting.
			int userId = UserKeeper.getUserId(this);
			if (userId == 0) {
				startActivity(new Intent(this, LoginActivity.class));
				overridePendingTransition(R.anim.pop_enter, R.anim.hold);
			} else {
				// 0 selects this vote and 1 the unuseful one, each with its own counter view.
				Tools.httpUseful(this, messageId,0,mUseful);
			}
		} else if (id == R.id.btn_unuseful) {
			int userId = UserKeeper.getUserId(this);
			if (userId == 0) {
				startActivity(new Intent(this, LoginActivity.class));
				overridePendingTransition(R.anim.pop_enter, R.anim.hold);
			} else {
				Tools.httpUseful(this, messageId,1,mUnUseful);
			}
		} else if (id == R.id.btn_share) {// 分享
			// With no areaName, the title becomes the content up to the first comma or period,
			// whichever comes first. For "Go early, avoid crowds. Bring water", index1=8 and
			// index2=22, so the title is "Go early". If neither mark is found, or one sits at
			// index 0, the default title stays.
			String title = "「有用」：【"+areaName+"】的旅行贴士";
			if(TextUtils.isEmpty(areaName)){
				int index1 = content.indexOf(",");
				int index2 = content.indexOf(".");
				int index = index1<0||(index2>=0&&index2<index1)?index2:index1;
				if(index>0){
					title = content.substring(0, index);
				}
			}
			Tools.showShare(this, false, null, title, content, url, new ShareCallback() {
				@Override
				public void onComplete() {
				}
			});
		} else if (id == R.id.btn_fix) {
			int userId = UserKeeper.getUserId(this);
			if (userId == 0) {
				startActivity(new Intent(this, LoginActivity.class));
				overridePendingTransition(R.anim.pop_enter, R.anim.hold);
			} else {
				// Correction mode: a top-level post with type 2, and fixflag tells the layout
				// listener to prefill fixStr once the keyboard shows.
				parentId = 0;
				type = 2;
				fixflag=true;
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} else if (id == R.id.tv_no_login) {
			startActivity(new Intent(this, LoginActivity.class));
			overridePendingTransition(R.anim.pop_enter, R.anim.hold);
		}else if(id==R.id.btn_area){
			Intent i = new Intent(this, MessageTagListActivity.class);
			i.putExtra("areaName", cityName);
			i.putExtra("areaId", cityId);
			startActivity(i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView, and it also picks bgcolor.
		int theme = UserKeeper.getTheme(this);
		setTheme(theme);
		select = getResources().getColor(R.color.y_1);
		if(theme == R.style.AppTheme_Light){
			bgcolor = getResources().getColor(R.color.tag_item_1);	
		}else{
			bgcolor = getResources().getColor(R.color.tag_item_2);	

		}
		setContentView(R.layout.activity_message_detail);
		Intent intent = getIntent();
		SerializableMap map = (SerializableMap) intent.getSerializableExtra("map");
		
		// Loaded before initView, because initView applies it to mContent.
		face = Typeface.createFromAsset(getAssets(),"fonts/simyou.ttf");

		initView();

		// With a map the header shows at once; otherwise only the id is known and the header waits
		// for the page-1 response.
		if (map != null) {
			Map<String, Object> m = map.getMap();
			initData(m);
			
			if(m.containsKey("input")){//展开虚拟键盘
				int userId = UserKeeper.getUserId(this);
				if(userId!=0){//已登录
					// Runs 500 ms later, after onCreate has returned, and opens the keyboard on an
					// empty box.
					new Handler().postDelayed(new Runnable() {
					    public void run() {
							mEdit.requestFocus();
							mEdit.setText("");
							mEdit.setSelection(0);
					   	    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					    }
					}, 500);
				}
			}
		} else {
			messageId = getIntent().getIntExtra("id", 0);
		}
		mListView.startRefresh();
		MobclickAgent.onEvent(this, "Y05");
	}

	private void initView() {
		// The header is added as a list header, so list positions do not match data indexes (see
		// onItemClick).
		View mHeader = getLayoutInflater().inflate(R.layout.activity_message_detail_header, null);
		commentTip = (TextView) mHeader.findViewById(R.id.tv_tip_comment);
		network = (ImageView) findViewById(R.id.network);

		findViewById(R.id.btn_back).setOnClickListener(this);
		hasNetWork = Tools.checkNetWork(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		
		btnFix=mHeader.findViewById(R.id.btn_fix);
		
		vTag1 = (LinearLineWrapLayout) mHeader.findViewById(R.id.btn_tag);
		
		mContent = (TextView) mHeader.findViewById(R.id.tv_message_content);
		mContent.setTypeface(face);
		mTime = (TextView) mHeader.findViewById(R.id.tv_message_time);
		mLogo = (ImageView) mHeader.findViewById(R.id.img_message_logo);
		mUserLogo = (ImageView) mHeader.findViewById(R.id.img_user_logo);
		mUserName = (TextView) mHeader.findViewById(R.id.tv_user_name);
		mScenic = (TextView) mHeader.findViewById(R.id.tv_scenic);
		btnArea = (Button) mHeader.findViewById(R.id.btn_area);
		btnArea.setOnClickListener(this);
		
		mUseful = (TextView) mHeader.findViewById(R.id.tv_useful);
		btnUseful =  (ImageButton) mHeader.findViewById(R.id.btn_useful);
		btnUseful .setOnClickListener(this);
		mUnUseful = (TextView) mHeader.findViewById(R.id.tv_unuseful);
		btnUnUseful =  (ImageButton) mHeader.findViewById(R.id.btn_unuseful);
		btnUnUseful .setOnClickListener(this);
		
		vArea = mHeader.findViewById(R.id.v_area);
		vArea.setOnClickListener(this);
		mAreaName = (TextView) mHeader.findViewById(R.id.tv_area_name);
		mCount = (TextView) mHeader.findViewById(R.id.tv_area_count);

		mEdit = (EditText) findViewById(R.id.edit_comment);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this);
		notFind = mHeader.findViewById(R.id.tv_notfind);
		notLogin = findViewById(R.id.tv_no_login);
		notLogin.setOnClickListener(this);
		mListView = (XListView) findViewById(R.id.list_comment);
		mListView.addHeaderView(mHeader);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		commentAdapter = new CommentAdapter(this, data);
		mListView.setAdapter(commentAdapter);
		mListView.setOnItemClickListener(this);
		// "4" is the key that onLoad also uses with keepTime to store the last refresh time.
		mListView.setRefreshTime(UserKeeper.getTimeTip(this, "4"));
		
		btnFix.setOnClickListener(this);
		
		btnFav = (ImageButton) findViewById(R.id.btn_fav);
		btnFav.setOnClickListener(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		final View activityRootView = findViewById(R.id.base);
		// A large height difference means the soft keyboard is shown
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(r);
				// Example: a root of 1920 with a visible frame from 75 to 1920 gives 75, so the
				// keyboard counts as hidden; if the frame ends at 1100 the diff is 895, so it
				// counts as shown.
				heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
				if (heightDiff > 100) {
					// While in correction mode with the keyboard up, the box is set to fixStr with
					// the cursor after it.
					if(fixflag){
						mEdit.requestFocus();
						mEdit.setText(fixStr);
						mEdit.setSelection(fixStr.length());
					}
					
				}else{
					// When the keyboard closes, correction mode ends and the prefilled text is
					// cleared.
					if(fixflag){
						mEdit.setText("");
						fixflag=false;
					}
				}
			}
		});
	}

	/**
	 * Called with the intent map and again with each page-1 message. The Integer casts unbox, so a
	 * missing count or id throws here.
	 */
	private void initData(Map<String, Object> m) {
		content = (String) m.get("content");
		url = (String) m.get("shortUrl");
		
		List<Map<String, Object>> tags = (List<Map<String,Object>>)m.get("tags");
		
		// With no tags, the tag row built earlier is left as it is.
		if(tags!=null&&tags.size()>0){
			initTag(tags);
		}
		
		String logo = (String) m.get("logo");
		int commentCount = (Integer) m.get("commentCount");

		String createTime = (String) m.get("createTime");
		messageId = (Integer) m.get("id");
		mTime.setText(TimeUtils.getListTime(createTime));
		
		// A count of zero leaves the tip text as it was.
		if(commentCount!=0){
			commentTip.setText(getString(R.string.comment)+"("+commentCount+"条)");
		}
		
		int usefulCount = (Integer) m.get("usefulCount");
		if(usefulCount!=0){
			mUseful.setText(usefulCount+"");
		}else{
			// INVISIBLE hides the number but keeps its space in the row.
			mUseful.setVisibility(View.INVISIBLE);
		}
		
		int nohelpCount = (Integer) m.get("nohelpCount");
		if(nohelpCount!=0){
			mUnUseful.setText(nohelpCount+"");
		}else{
			mUnUseful.setVisibility(View.INVISIBLE);
		}
		
		String scenic = (String) m.get("scenic");
		cityName = (String) m.get("areaName");
		cityId = (Integer) m.get("areaId");
		
		mScenic.setText(scenic);

		if (!StringUtils.isBlank(cityName)) {
			btnArea.setText(cityName);
			btnArea.setVisibility(View.VISIBLE);
			btnArea.setCompoundDrawablePadding(6);
			btnArea.setPadding(10, 6, 10, 6);
			btnArea.setCompoundDrawablesWithIntrinsicBounds(R.drawable.area1, 0, 0, 0);

		} else {
			btnArea.setVisibility(View.GONE);
		}

		if (!StringUtils.isBlank(logo)) {
			mLogo.setVisibility(View.VISIBLE);
			
			Tools.displayImage(mLogo, 0, logo);
			
		}
		String html = content;
		// This local url hides the url field, which stays the short link used for sharing.
		String url = Tools.getUrl(content);
		if(!TextUtils.isEmpty(url)){
			html = content.replace(url, "<a href='" + url + "'>" + url + "</a>");
		}
		
		mContent.setText(Html.fromHtml(html));
		mContent.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private void initTag(List<Map<String, Object>> tags) {
		// The row is rebuilt from nothing: btnArea and mScenic first, then for each tag a button
		// followed by a 15 px white spacer.
		vTag1.removeAllViews();
		vTag1.addView(btnArea);
		vTag1.addView(mScenic);
		if(tagClickListener==null){
			tagClickListener = new TagClickListener();
		}
		// One LayoutParams object is shared by every spacer.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(15,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		for (Map<String, Object> map : tags) {
			String name  = (String) map.get("name");
			 
			 Button tagButton = new Button(this);
			 
			 // TagClickListener reads the name and id back from this map.
			 tagButton.setTag(map);
			 tagButton.setText(name);
			 tagButton.setTextSize(14);
			 tagButton.setPadding(15, 15, 15, 15);
			 tagButton.setBackgroundResource(R.drawable.btn_tag_txt);
			 tagButton.setTextColor(select);
			 tagButton.setTag(map);
			 tagButton.setOnClickListener(tagClickListener);
			 vTag1.addView(tagButton);
			 TextView spacer = new TextView(this);
			 spacer.setLayoutParams(p);
			 spacer.setBackgroundColor(Color.WHITE);
			 vTag1.addView(spacer);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// data index = raw position - 2. Raw 2 gives data[0] and raw 3 gives data[1]; raw 0 and 1
		// are ignored. The chosen parentId and floor feed the reply prefix in sendMessage.
		position = position-1;
		if(position>0){
			Map<String, Object> m = data.get(position-1);
			if (m != null) {
				parentId = (Integer) m.get("id");
				floor  = (Integer) m.get("floor");
			}
		}
		
	}

	@Override
	public void onRefresh() {
		// Back to page 1, so the response clears the comments and reloads the header.
		cur = 1;
		httpCommentList();
	}

	@Override
	public void onLoadMore() {
		// Requests whatever page cur was left at by the last successful response.
		httpCommentList();
	}

	private void httpCommentList() {
		int userId = UserKeeper.getUserId(this);
		// The star drawables depend on the theme.
		final int theme = UserKeeper.getTheme(this);
		String url = "https://api.tips.example/v1.1/commentList?messageId=" + messageId + "&curUserId=" + userId + "&cur=" + cur;
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {
			public void onTimeOut() {
				onLoad();
				AppMsg.showMsg(MessageDetailActivity.this, R.string.network_timeout);
			}
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onNetError() {
				onLoad();
			}
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void onFinish(Map<String, Object> map) {
				try {
					// Runs first, so the list stops its loading state even if parsing throws
					// below.
					onLoad();
					if (map != null) {
						String ret = map.get("status").toString();
						if ("200".equals(ret)) {
							Map result = (Map) map.get("result");
							// Checked before cur++ so that only the first page resets data and the
							// header.
							if (cur == 1) {
								data.clear();
								Map<String, Object> user = (Map<String, Object>) result.get("user");
								area= (Map<String, Object>) result.get("area");
								Map<String, Object> message = (Map<String, Object>) result.get("message");
								if (message != null) {
									initData(message);
								}
								if (user != null) {
									String logo = (String) user.get("logo");
									if (!StringUtils.isBlank(logo)) {
										Tools.displayImage(mUserLogo, 1, logo);
									}
									
									mUserName.setText((String) user.get("name"));
								}
								
								int fav = (Integer) result.get("fav");
								if(theme == R.style.AppTheme_Light){
									btnFav.setImageResource(fav == 0 ? R.drawable.star_big_1 : R.drawable.star_big_on_1);
								}else{
									btnFav.setImageResource(fav == 0 ? R.drawable.star_big_2 : R.drawable.star_big_on_2);
								}
								
								// Stores the fav state on the button under R.id.favTag: "1" when
								// it is a favourite, null when not.
								btnFav.setTag(R.id.favTag, fav == 0 ? null : "1");
								
								if(area!=null){
									areaName = (String) area.get("name");
									areaId = (Integer) area.get("id");
									Integer areaCount  = (Integer) area.get("count");
									mAreaName.setText(areaName);
									mCount.setText(areaCount+"条");
									vArea.setVisibility(View.VISIBLE);
								}else{
									vArea.setVisibility(View.GONE);
								}
								
							}
							

							List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("commentList");
							if (list != null && list.size() > 0) {
								data.addAll(list);
							}
							
							// Decides between the comment tip and the empty-state view from the
							// total count, not from this page.
							if(data!=null&&data.size()>0){
								notFind.setVisibility(View.GONE);
								commentTip.setVisibility(View.VISIBLE);
							}else{
								commentTip.setVisibility(View.GONE);
								notFind.setVisibility(View.VISIBLE);
							}
							// Not raised for non-200 responses, so the same page is asked for
							// again next time.
							cur++;
							// Called after onLoad with only this page's count.
							showTip(list == null ? 0 : list.size());
						} else {
							String msg = map.get("msg").toString();
							AppMsg.showMsg(MessageDetailActivity.this, msg);
						}
						// Runs for every non-null response, including the error path.
						commentAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void sendMessage() {
		// Ignores taps while a post is in flight.
		if (flag) {
			return;
		}
		String content = mEdit.getText().toString();
		// "#纠错#" alone becomes empty after the replace and is dropped, while "#纠错# x" is sent.
		if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.replace(fixStr, ""))) {
			return;
		}
		if(parentId!=0){
			// Reply prefix: floor 3 with "ok" sends "回复3楼ok".
			content = "回复"+floor+"楼"+content;
		}
		
		int userId = UserKeeper.getUserId(this);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("messageId", String.valueOf(messageId)));
		params.add(new BasicNameValuePair("userId", userId+""));
		params.add(new BasicNameValuePair("parentId", parentId+""));
		// type is 0 normally, 2 after btn_fix; a reply keeps whatever value is current.
		params.add(new BasicNameValuePair("type", type+""));
		String url = "https://api.tips.example/v1.1/saveComment";
		HttpUtils.httpPost(url, params, new HttpUtils.CallBack() {
			public void onTimeOut() {
				flag = false;
				AppMsg.showMsg(MessageDetailActivity.this, R.string.network_timeout);
			};
			
			@Override
			public void onStart() {
				flag = true;
			}
			
			@Override
			public void onNetError() {
				flag = false;
			}
			
			@Override
			public void onFinish(Map<String, Object> map) {
				flag = false;
				try {
					if (map != null) {
						String ret = map.get("status").toString();
						String msg = "已发表";
						if ("200".equals(ret)) {
							// On success the reply target and type are reset and page 1 is
							// reloaded so the new comment shows; a failure shows the server's msg
							// instead.
							mEdit.setText("");
							parentId = 0;
							type = 0;
							cur = 1;
							httpCommentList();
						} else {
							msg = map.get("msg").toString();
						}
						AppMsg.showMsg(MessageDetailActivity.this, msg);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Stores the refresh time under "4", refreshes the label and ends both loading states using
	 * the total count.
	 */
	private void onLoad() {
		UserKeeper.keepTime(this, "4");
		mListView.stopRefresh();
		mListView.stopLoadMore(data == null ? 0 : data.size());
		mListView.setRefreshTime(UserKeeper.getTimeTip(this, "4"));
	}

	private void showTip(int size) {
		mListView.stopLoadMore(size);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the comment input once a user is logged in, which covers coming back from
		// LoginActivity; nothing here hides it again.
		int userId = UserKeeper.getUserId(this);
		if (userId != 0) {
			notLogin.setVisibility(View.GONE);
			mEdit.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.VISIBLE);
		}
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		data = null;
	}
	
	/**
	 * Opens the tag list with the tag name passed as "areaName", type 1, tagId, and the areaId
	 * from the page-1 response (0 until that arrives).
	 */
	class TagClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			 Map<String, Object> m = ( Map<String, Object> )v.getTag();
			 if(m!=null){
				 tag = (String) m.get("name");
				 tagId = (Integer) m.get("id");
				 Intent i = new Intent(MessageDetailActivity.this, MessageTagListActivity.class);
				 i.putExtra("areaName", tag);
				 i.putExtra("areaId", areaId);
				 i.putExtra("type", 1);
				 i.putExtra("tagId", tagId);
				 startActivity(i);
			 }
		}
	}
}
