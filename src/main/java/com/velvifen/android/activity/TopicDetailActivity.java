/*
 * Shows one topic with its paged comments, and lets a signed-in user favourite, share, and post
 * comments or replies. The header can be filled at once from a map passed in the intent, or else
 * only an id is read; either way httpMessageList then fetches page cur, which refreshes the
 * header, appends comments and sets the favourite icon. Tapping a comment makes the next post a
 * reply to it, and after a successful post cur goes back to 1 and the list reloads from the first
 * page. The sending flag stops a second post while one is in flight.
 */
package com.velvifen.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 话题详情页
 *
 */
public class TopicDetailActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView mListView;
    private CommentAdapter commentAdapter;
    /**
     * Backing list shared with CommentAdapter and changed in place, so every change needs a
     * notifyDataSetChanged afterwards.
     */
    private List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
    
    /**
     * Next page to request, starting at 1; page 1 clears the list first, and each successful
     * response moves it on by one.
     */
    private int cur = 1;
    
    TextView mTitle;
    TextView mContent;
    TextView mTime;
    TextView mComment;
    ImageView mLogo;
    
    ImageView mUserLogo;
    TextView mUserName;
    ImageButton btnFav;
    
    EditText mEdit;
    Button btnSend;
    
    InputMethodManager imm;
    
    /**
     * Taken from the map's "id" or from the "id" extra; 0 when neither is present.
     */
    int topicId;
    /**
     * Never changed in this class; sent as "type" with every comment.
     */
    int type = 1;
    /**
     * Id of the last tapped comment; 0 means a top-level comment, and it is reset to 0 after a
     * successful post.
     */
    int parentId;
    String userName;
    String title;
    String url;
    /**
     * True from the post's onStart until any of its ending callbacks; sendMessage returns early
     * while it is set.
     */
    boolean sending;
    
    View notFind;
    View notLogin;
    private ImageView network;
    boolean hasNetWork;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int theme = UserKeeper.getTheme(this);
        setTheme(theme);
        setContentView(R.layout.activity_topic);
        
        SerializableMap map = (SerializableMap) getIntent().getSerializableExtra("map");
        
        initView();
        if(map != null) {
            final Map<String, Object> m = map.getMap();
            initData(m);
            // An "input" key focuses the empty comment field and toggles the keyboard after 500
            // ms; skipped for user id 0, matching onResume, which only reveals the input for a
            // signed-in user.
            if(m.containsKey("input")) {
                int userId = UserKeeper.getUserId(this);
                if(userId != 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEdit.requestFocus();
                            mEdit.setText("");
                            mEdit.setSelection(0);
                            imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }, 500);
                }
            }
        }
        else {
            topicId = getIntent().getIntExtra("id", 0);
        }
        httpMessageList(topicId);
    }    
    
    private void initView() {
        // Views inside this header are found on mHeader rather than the activity, while mTitle is
        // looked up on the activity layout.
        View mHeader = getLayoutInflater().inflate(R.layout.activity_topic_header, null);
        
        notFind = findViewById(R.id.tv_notfind);
        notLogin = findViewById(R.id.tv_no_login);
        notLogin.setOnClickListener(this);
        network = (ImageView) findViewById(R.id.network);
        
        findViewById(R.id.btn_back).setOnClickListener(this);
        hasNetWork = Tools.checkNetWork(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        
        mTitle = (TextView) findViewById(R.id.tv_message_title);
        mContent = (TextView) mHeader.findViewById(R.id.tv_message_content);
        mTime = (TextView) mHeader.findViewById(R.id.tv_message_time);
        mComment = (TextView) mHeader.findViewById(R.id.tv_comment);
        mLogo = (ImageView) mHeader.findViewById(R.id.img_message_logo);
        
        mUserLogo = (ImageView) mHeader.findViewById(R.id.img_user_logo);
        mUserName = (TextView) mHeader.findViewById(R.id.tv_user_name);
        btnFav = (ImageButton) mHeader.findViewById(R.id.btn_fav);
        btnFav.setOnClickListener(this);
        
        mEdit = (EditText) findViewById(R.id.edit_comment);
        btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        
        mListView = (ListView) findViewById(R.id.list_comment);
        // The header becomes list position 0, so every comment's position is one more than its
        // index in data.
        mListView.addHeaderView(mHeader);
        commentAdapter = new CommentAdapter(this, data);
        mListView.setAdapter(commentAdapter);
        mListView.setOnItemClickListener(this);
        
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    /**
     * The casts expect strings for content, title, shortUrl, logo and createTime, and integers for
     * commentCount and id; a missing integer throws when unboxed. With a non-blank logo the image
     * is shown and the text body is hidden.
     */
    private void initData(Map<String, Object> m) { 
        String content = (String) m.get("content");
        title = (String) m.get("title");
        url = (String) m.get("shortUrl");
        String logo = (String) m.get("logo");
        int commentCount = (int) m.get("commentCount");
        String createTime = (String) m.get("createTime");
        
        topicId = (int) m.get("id");
        
        if(!StringUtils.isBlank(title)) {
            mTitle.setText(title);
        }
        mTime.setText(TimeUtils.getYMD(createTime));
        mComment.setText(commentCount+"");
        if(StringUtils.isBlank(logo)) {
            mContent.setText(content);
        }
        else {
            mContent.setVisibility(View.GONE);
            mLogo.setVisibility(View.VISIBLE);
            Tools.displayImage(mLogo, 0, logo);
        }
    }
    
	@Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_back) {
            finish();
        }
        else if(id == R.id.btn_send) {
            sendMessage();
        }
        else if(id == R.id.btn_fav) {
            Tools.httpFav(this, 0L, topicId, 0L, (ImageButton)v);
        }
        else if(id == R.id.btn_share) {
            Tools.showShare(this, false, null, title, title, url, new ShareCallback(){
                @Override
                public void onComplete() {
                }
            });
        }else if (id == R.id.tv_no_login) {
            startActivity(new Intent(this, LoginActivity.class));
            overridePendingTransition(R.anim.pop_enter, R.anim.hold);
        }
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    // 列表第一项是头部视图
	    int i = position-1;
	    // Tapping the first comment gives position 1, so i is 0 and data.get(0) is read; tapping
	    // the header gives -1 and is ignored.
	    if(i>=0) {
	        Map<String, Object> m = data.get(i);
	        if(m != null) {
	            parentId = (int) m.get("id");
	            userName = (String) m.get("userName");
	        }
	    }
    }
	
	private void httpMessageList(int topicId) {
	    int userId = UserKeeper.getUserId(this);
	    final int theme = UserKeeper.getTheme(this);
        // Sends the current user and page so the server can return favourite state and page cur.
        String url = "https://api.example/v1.1/commentList"+"?topicId="+topicId+"&curUserId="+userId+"&cur="+cur;
		HttpUtils.httpGet(url, new HttpUtils.CallBack() {

            @Override
            public void onStart() {
            }

            @Override
            public void onTimeOut() {
                AppMsg.showMsg(TopicDetailActivity.this, R.string.network_timeout);
            }

            @Override
            public void onNetError() {
            }
            
			@Override
			public void onFinish(Map<String, Object> map) {
			    try {
			        if(map != null) {
			            String ret = map.get("status").toString();
			            if("200".equals(ret)) {
			                // Only page 1 clears, so the reload after posting replaces the list
			                // while later pages append.
			                if(cur == 1)
			                    data.clear();
			                Map result = (Map) map.get("result");
			                Map<String, Object> user = (Map<String, Object>) result.get("user");
			                Map<String, Object> topic = (Map<String, Object>) result.get("topic");
			                if(topic != null)
			                    initData(topic);
			                List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("commentList");
			                // notFind reflects only this page: an empty later page shows it even
			                // when earlier comments are listed.
			                if((list == null || list.size() == 0)) {
			                    notFind.setVisibility(View.VISIBLE);
			                }
			                else {
			                    notFind.setVisibility(View.GONE);
			                    data.addAll(list);
			                }
			                if(user != null) {
			                	String logo = (String) user.get("logo");
			                	if(!StringUtils.isBlank(logo))
			                		Tools.displayImage(mUserLogo, 1, logo);
			                	mUserName.setText((String)user.get("name"));
			                }
			                // fav 0 means not favourited; the off icon depends on the theme, and
			                // the tag is null when off and "1" when on.
			                int fav = (int) result.get("fav");
			                if(theme == R.style.AppTheme_Light) {
		                        btnFav.setImageResource(fav == 0 ? R.drawable.star1 : R.drawable.star_on);
		                    }
		                    else {
		                        btnFav.setImageResource(fav == 0 ? R.drawable.star2 : R.drawable.star_on);
		                    }
		                    btnFav.setTag(R.id.favTag, fav == 0 ? null : "1");
			                // Advanced only on status 200, so a failed page is requested again
			                // next time.
			                cur++;
			            }
			            else {
			                String msg = map.get("msg").toString();
			                AppMsg.showMsg(TopicDetailActivity.this, msg);
			            }
			            
			            // Runs for both success and error status, and the catch block does the
			            // same because the list may already have been cleared or refilled.
			            commentAdapter.notifyDataSetChanged();
			        }
			    }
			    catch(Exception e) {
			        e.printStackTrace();
			        // data may already be cleared or refilled; the adapter must know.
			        commentAdapter.notifyDataSetChanged();
			    }
			}
		});
	}
	
	private void sendMessage() {
	    if(sending)
	        return;
	    String content = mEdit.getText().toString();
	    if(TextUtils.isEmpty(content)) {
	        return;
	    }
	    
	    // A reply prefixes the target's name: replying to user1 with "hi" sends "回复user1 hi", and
	    // parentId carries that comment's id.
	    if(parentId != 0) {
	    	content = "回复"+userName+" "+content;
		}
	    
	    int userId = UserKeeper.getUserId(this);
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("content", content));
        params.add(new BasicNameValuePair("topicId", String.valueOf(topicId)));
        params.add(new BasicNameValuePair("userId", userId+""));
        params.add(new BasicNameValuePair("parentId", parentId+""));
        params.add(new BasicNameValuePair("type", type+""));
        HttpUtils.httpPost("https://api.example/v1.1/saveComment", params, new HttpUtils.CallBack() {

            @Override
            public void onStart() {
                sending = true;
            }

            @Override
            public void onTimeOut() {
                sending = false;
                AppMsg.showMsg(TopicDetailActivity.this, R.string.network_timeout);
            }

            @Override
            public void onNetError() {
                sending = false;
            }

            @Override
            public void onFinish(Map<String, Object> map) {
                sending = false;
                try {
                    if(map != null) {
                        String ret = map.get("status").toString();
                        // Default message on success; a failure status replaces it with the
                        // server's msg.
                        String msg = "已发表";
                        if("200".equals(ret)) {
                            mEdit.setText("");
                            parentId = 0;
                            // cur must be 1 before reloading so the list is cleared and the new
                            // comment appears in fresh first-page results.
                            cur = 1;
                            httpMessageList(topicId);
                        }
                        else {
                            msg = map.get("msg").toString();
                        }
                        AppMsg.showMsg(TopicDetailActivity.this, msg);
                    }
                }
                catch(Exception e) {
                }
            }
        });  
	}
	
    /**
     * 恢复
     */
    @Override
    protected void onResume() {
        super.onResume();
        int userId = UserKeeper.getUserId(this);
        // Checked on every resume so coming back from login reveals the input; nothing here hides
        // it again.
        if(userId != 0) {
            notLogin.setVisibility(View.GONE);
            mEdit.setVisibility(View.VISIBLE);
            btnSend.setVisibility(View.VISIBLE);
        }
        
        //友盟统计
        MobclickAgent.onResume(this);
    }
    
    /**
     * 暂停
     */
    @Override
    public void onPause() {
        super.onPause();
        
        //友盟统计
        MobclickAgent.onPause(this);
    }
	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
