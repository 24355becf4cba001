/*
 * Side menu fragment: once the activity exists it wires every menu control to one click handler,
 * reads the stored theme and starts a background request that may reveal the topic entry. Clicks
 * either open other activities or ask the hosting MainActivity to switch its content. The index,
 * topic, message and favourites entries share one highlighted state, kept through the vs array and
 * clearBg. A stored user id of 0 means nobody is logged in, and the login and favourites entries
 * then open LoginActivity instead. showUserInfo and onActivityResult let the host and UserActivity
 * update the header and the selection.
 */
package com.velvifen.android.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import com.velvifen.android.R;
import com.velvifen.android.activity.LoginActivity;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.activity.SearchActivity;
import com.velvifen.android.activity.UserActivity;
import com.velvifen.android.share.ShareCallback;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MenuFragment extends Fragment implements View.OnClickListener{
	Button mTheme;
	ImageView mUserImage;
	TextView mUserName;
	/**
	 * Stored theme value; 0 labels the button with R.string.dark, any other value with
	 * R.string.light, and a click flips it between 0 and 1.
	 */
	int theme;
	View topicView;
	View favView;
	/**
	 * Holds the only four entries that can be highlighted; clearBg walks just these, so no other
	 * view is ever deselected by it.
	 */
	View[] vs;
	ArrayList<Platform> platforms = null;
	AlertDialog.Builder builder = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.menu, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is only non-null after onCreateView has returned, so all lookups and listeners
		// are set up here.
		getView().findViewById(R.id.btn_menu_login).setOnClickListener(this);
		View indexView = getView().findViewById(R.id.btn_menu_index);
		indexView.setOnClickListener(this);
		topicView = getView().findViewById(R.id.btn_menu_topic);
		topicView.setOnClickListener(this);
		getView().findViewById(R.id.btn_share).setOnClickListener(this);
		View messageView = getView().findViewById(R.id.btn_menu_message);
		messageView.setOnClickListener(this);
		favView = getView().findViewById(R.id.btn_menu_fav);
		favView.setOnClickListener(this);
		View settingView = getView().findViewById(R.id.btn_menu_setting);
		settingView.setOnClickListener(this);
		View searchView = getView().findViewById(R.id.edit_search);
		searchView.setOnClickListener(this);
		mTheme = (Button)getView().findViewById(R.id.btn_theme);
		mTheme.setOnClickListener(this);
		
		vs = new View[]{indexView,topicView,messageView,favView};
		mUserName = (TextView)getView().findViewById(R.id.tv_user_name);
		mUserImage = (ImageView)getView().findViewById(R.id.row_icon);
		theme = UserKeeper.getThemeValue(getActivity());
		mTheme.setText(theme==0?R.string.dark:R.string.light);
		// Runs once per activity creation; the topic entry keeps its layout visibility unless the
		// answer is "1".
		httpMessageList();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_share:
				Tools.showShare(getActivity(), false, null, "「有用」", "我正在使用「有用」小伙伴们快来围观吧http://t.cn/Rz0z15t", "http://t.cn/Rz0z15t", new ShareCallback() {
					public void onComplete() {
					}
				});
				break;
			case R.id.edit_search:
				startActivity(new Intent(getActivity(),SearchActivity.class));
				((MainActivity)getActivity()).toggle();
				break;
			case R.id.btn_menu_login:
				int user_id = UserKeeper.getUserId(getActivity());
				// A stored id of 0 slides LoginActivity in with pop_enter while the menu holds;
				// otherwise UserActivity is started with request code 0, and its result comes back
				// through onActivityResult.
				if(user_id==0){
					startActivity(new Intent(getActivity(), LoginActivity.class));
					getActivity().overridePendingTransition(R.anim.pop_enter, R.anim.hold);
				}else{
					startActivityForResult(new Intent(getActivity(), UserActivity.class), 0);
				}
				break;
			case R.id.btn_menu_index:
				v.setSelected(true);
				((MainActivity)getActivity()).showM1();
				break;
			case R.id.btn_menu_topic:
				v.setSelected(true);
				((MainActivity)getActivity()).showM2();
				break;
			case R.id.btn_menu_message:
				v.setSelected(true);
				((MainActivity)getActivity()).showM3();
				break;
			case R.id.btn_menu_fav:
				int u_id = UserKeeper.getUserId(getActivity());
				if(u_id==0){
					startActivity(new Intent(getActivity(), LoginActivity.class));
					getActivity().overridePendingTransition(R.anim.pop_enter, R.anim.hold);
				}else{
					v.setSelected(true);
					((MainActivity)getActivity()).showM5();
				}
				break;
			case R.id.btn_menu_setting:
				((MainActivity)getActivity()).showM4();
				break;
			case R.id.btn_theme:
				// Flips 0 to 1 and 1 to 0 and persists it, then asks MainActivity to reload so the
				// new theme takes effect.
				theme = theme==0?1:0;
				UserKeeper.setTheme(getActivity(), theme);
				((MainActivity)getActivity()).reload();
				break;
		}
		// Runs after every case, including share, search, setting and theme, whose views are not
		// in vs, so those clicks deselect all four entries; a favourites click with no user
		// deselects the other three and leaves favourites as it was.
		clearBg(v);
	}
	private void clearBg(View v) {
		for(View vv:vs){
			if(vv!=v){
				vv.setSelected(false);
			}
		}
	}
	
	
	public void showUserInfo(Map<String,Object> map , boolean save){
		if(map==null){
			mUserName.setText(R.string.menu_login);
			mUserImage.setImageResource(R.drawable.user_logo_1);
		}else{
			// The map must carry id as an Integer and name and logo as Strings; with save true
			// they are also persisted through UserKeeper before the header is updated, with false
			// they are only displayed.
			int id = (Integer)map.get("id");
			String name = (String)map.get("name");
			String logo = (String)map.get("logo");
			if(save){
				UserKeeper.keepUser(getActivity(), id, name, logo);
			}
			mUserName.setText(name);
			Tools.displayImage(mUserImage, 1, logo);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 7, whatever the request code, switches to favourites; clearBg(null)
		// deselects all four because no entry equals null, then favourites alone is highlighted.
		if(resultCode==7){
			((MainActivity)getActivity()).showM5();
			clearBg(null);
			favView.setSelected(true);
		}
	}
	
	
	
	/** Shows the topic menu entry when the server answers "1". */
	private void httpMessageList(){
		new AsyncTask<Object, Void, String>() {
			@Override
			protected String doInBackground(Object... params) {
				// Stays the result for a non-200 status, an empty body or a caught protocol or I/O
				// failure, in which case onPostExecute changes nothing.
				String v="";
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {
					HttpGet request = new HttpGet("https://api.example/menu/visibility.txt");
					HttpResponse response = httpclient.execute(request);
					if (response != null && response.getStatusLine().getStatusCode() == 200) {
						String ret = EntityUtils.toString(response.getEntity());
						if(!TextUtils.isEmpty(ret)){
							// Trimmed so that surrounding whitespace, such as a trailing newline
							// after "1", still matches in onPostExecute.
							return  ret.trim();
						}
					}
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				} finally {
					// Runs both on the early return and on the fall-through, releasing the
					// client's connections either way.
					httpclient.getConnectionManager().shutdown();
				}
				return v;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Runs on the UI thread; any answer other than "1" never hides the entry.
				if(!TextUtils.isEmpty(result)&&"1".equals(result)){
					topicView.setVisibility(View.VISIBLE);
				}
			}
		}.execute();
		
	}
}
