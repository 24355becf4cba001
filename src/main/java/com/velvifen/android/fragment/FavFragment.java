/*
 * Shows the user's saved messages, favourite and hot areas, and recommendations as three tabs,
 * each loaded from the server page by page, with the first page read from a local cache when
 * offline. onClick sets type, resets cur and shows one view. Those resets and the list callbacks
 * then lead to httpMessageList, which fetches page cur for that type and passes the reply to
 * readerData. readerData fills the tab's lists and advances cur, so any code that starts a fresh
 * load must first set cur to 1. Edit mode is kept apart for messages (ledit) and areas (redit) and
 * copied into each row's "delete" entry.
 */
package com.velvifen.android.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvifen.android.R;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.activity.MessageDetailActivity;
import com.velvifen.android.activity.MessageListActivity;
import com.velvifen.android.activity.RecommendListActivity1;
import com.velvifen.android.activity.RecommendListActivity2;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.DBUtils;
import com.velvifen.android.utils.GridAdapter;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.MessageAdapter;
import com.velvifen.android.utils.RecommendAdapter;
import com.velvifen.android.utils.TagClickListener;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.android.view.LinearLineWrapLayout;
import com.velvifen.android.view.XListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Favourites screen with three tabs that share one page counter and one loader. The field type
 * picks the tab: 0 is the message list (vLeft), 1 is the area grids (vArea) and 2 is the recommend
 * list. Each tab's list is cleared when a first page arrives.
 */
public class FavFragment extends Fragment implements View.OnClickListener,XListView.IXListViewListener, AdapterView.OnItemClickListener{

	/**
	 * Message tab list; this fragment is its XListView listener, so its pull-to-refresh and
	 * load-more callbacks reach onRefresh and onLoadMore.
	 */
	private XListView mListView;
    private Handler mHandler;
    /**
     * One map per message from the reply's messageList. The adapter is built on this same list, so
     * it is only changed in place, never replaced.
     */
    private List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
	
	private MessageAdapter messageAdapter;
	/**
	 * Page to request next. readerData adds one after each page it takes in, and refreshes, tab
	 * switches and favourite changes set it back to 1, which also makes readerData clear the old
	 * rows first.
	 */
	private int cur=1;

    Button btnArea;
    Button btnEdit;
    GridAdapter favAdapter;
    GridAdapter hotAdapter;
    /**
     * 0, 1 or 2; read by onLoad, httpMessageList and readerData to decide which lists and views a
     * load touches.
     */
    int type=0;
    View vLeft;
    private GridView hotGrid;
    private GridView favGrid;
    Button btnTopic;
    /**
     * Recommend tab list; it shares this fragment as listener, so its refresh and load-more run
     * the same loader as the message list, steered only by type.
     */
    private XListView mRecommendListView;
    RecommendAdapter recommendAdapter;
    /**
     * Theme value read once at setup; 0 selects the first tag background and colour in initTag,
     * any other value the second.
     */
    int theme;

    LinearLineWrapLayout tView;
    Button btnTip;
    View vArea;
    View noFind;
    /**
     * Area edit flag: 0 normal, 1 edit; toggled by btnEdit whenever the message view is not
     * visible.
     */
    int redit=0;
    /**
     * Message edit flag with the same 0/1 meaning, toggled by btnEdit while the message view is
     * visible.
     */
    int ledit=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_fav, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Read only here, so tag buttons built later keep the theme in force when the screen was
        // set up.
        theme = UserKeeper.getThemeValue(getActivity());

		getView().findViewById(R.id.btn_left_menu ).setOnClickListener(this);

        btnTip = (Button) getView().findViewById(R.id.btn_tip);
        btnArea = (Button) getView().findViewById(R.id.btn_area);
        btnTopic = (Button) getView().findViewById(R.id.btn_topic);

        vArea = getView().findViewById(R.id.v_area);
        noFind = getView().findViewById(R.id.no_find);
        favGrid = (GridView) getView().findViewById(R.id.grid_fav);

		hotGrid = (GridView) getView().findViewById(R.id.grid_area);
		btnEdit = (Button) getView().findViewById(R.id.btn_fav_edit);
		btnEdit.setOnClickListener(this);
        btnTopic.setOnClickListener(this);

		vLeft = getView().findViewById(R.id.v_left_list);
        // Both XListViews are looked up in the activity's view tree, not in getView().
        mListView = (XListView) getActivity().findViewById(R.id.list_fav_message);
        mListView.setPullLoadEnable(true);
        tagClickListener = new TagClickListener(getActivity());

        messageAdapter = new MessageAdapter(getActivity(), data,tagClickListener);
        mListView.setAdapter(messageAdapter);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(this);
        // Key "2" is the same key onLoad stores the last load time under, so the shown time
        // survives between visits.
        mListView.setRefreshTime(UserKeeper.getTimeTip(getActivity(),"2"));

        btnTip.setOnClickListener(this);
        btnArea.setOnClickListener(this);

        // The grid adapters wrap favArea and hotArea directly; moving a map between these lists
        // and notifying both adapters is what moves a tile between grids.
        favAdapter = new GridAdapter(getActivity(), favArea);
        hotAdapter = new GridAdapter(getActivity(), hotArea);
        favGrid.setAdapter(favAdapter);
        favGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // Each area map carries an Integer "id" and a String "name"; the casts throw if
                // the server sends other types.
                final Map<String, Object> m=favArea.get(position);
                if(m!=null){
                    final int id=(Integer)m.get("id");
                    final String name=(String)m.get("name");
                    if(redit==0){
                        Intent intent = new Intent(getActivity(), MessageListActivity.class);
                        intent.putExtra("areaId", id);
                        intent.putExtra("areaName", name);
                        startActivity(intent);
                    }else{
                        // in edit mode a tap removes the area from the favourites
                        cur = 1;
                        // The last argument is 1 here and 0 in the hot-grid handler, where success
                        // adds the area instead of removing it.
                        Tools.httpFav(getActivity(), 0, 0, id, 1, new HttpUtils.CallBack() {
                            @Override
                            public void onTimeOut() {
                                AppMsg.showMsg(getActivity(), R.string.network_timeout);
                            }

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onNetError() {
                            }

                            @Override
                            public void onFinish(Map<String, Object> map) {
                                if(map!=null){
                                    try{
                                        String ret = map.get("status").toString();
                                        if("200".equals(ret))
                                        {
                                            // The moved map gets "delete" 0 because the hot grid
                                            // has no edit state, then leaves favArea; showFav
                                            // swaps in the empty placeholder if this was the last
                                            // favourite.
                                            m.put("delete",0);
                                            hotArea.add(m);
                                            favArea.remove(m);
                                            favAdapter.notifyDataSetChanged();
                                            hotAdapter.notifyDataSetChanged();
                                            showFav();
                                        }
                                    }catch(Exception e){
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        hotGrid.setAdapter(hotAdapter);
        hotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // Tapping a hot area adds it to the favourites whether or not edit mode is on.
                final Map<String, Object> m=hotArea.get(position);
                if(m!=null){
                    final  int id=(Integer)m.get("id");
                        cur = 1;
                        Tools.httpFav(getActivity(), 0, 0, id, 0, new HttpUtils.CallBack() {
                            @Override
                            public void onTimeOut() {
                                AppMsg.showMsg(getActivity(), R.string.network_timeout);
                            }

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onNetError() {
                            }

                            @Override
                            public void onFinish(Map<String, Object> map) {
                                if(map!=null){
                                    try{
                                        String ret = map.get("status").toString();
                                        if("200".equals(ret))
                                        {
                                            // The new favourite takes the current redit value, so
                                            // it shows the same edit state as the tiles already in
                                            // the grid.
                                            m.put("delete",redit);
                                            favArea.add(m);
                                            hotArea.remove(m);
                            				hotAdapter.notifyDataSetChanged();
                            				favAdapter.notifyDataSetChanged();
                                            showFav();
                                        }
                                     }catch(Exception e){
                                     }
                                }
                            }
                        });
                    }
                }
        });

        btnTip.setSelected(true);

		
		// Header inflated without a parent; its tag row is filled by initTag when a recommend page
		// carries a tagList.
		View header=getActivity().getLayoutInflater().inflate(R.layout.fragment_fav_header, null);
        tView = (LinearLineWrapLayout)header.findViewById(R.id.layout_tag);
        
        mRecommendListView=(XListView)getActivity().findViewById(R.id.list_fav_topic);
		mRecommendListView.addHeaderView(header);

        recommendAdapter=new RecommendAdapter(getActivity(),recommendData);
        mRecommendListView.setAdapter(recommendAdapter);
        mRecommendListView.setXListViewListener(this);
        mRecommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1,
                                    int position, long arg3) {
            	// Positions count header rows, so they are subtracted; a tap on a header gives i <
            	// 0 and is ignored. With one header, position 3 maps to recommendData.get(2).
            	int i=position-mRecommendListView.getHeaderViewsCount();
            	if(i>=0){
	                final Map<String, Object> m=recommendData.get(i);
	                if(m!=null){
		                int style=(Integer)m.get("style");
		                int id=(Integer)m.get("id");
		                // style 0 opens RecommendListActivity1, any other style
		                // RecommendListActivity2.
		                Intent intent=new Intent(getActivity(),style==0?RecommendListActivity1.class:RecommendListActivity2.class);
		                intent.putExtra("id", id);
		                startActivity(intent);
	                }
            	}
            }
        });
        
        mHandler = new Handler();

        // 300 ms after setup the message list is told to start refreshing, the same call the
        // message tab button makes, which is how the default tab gets its first page.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.startRefresh();
            }
        }, 300);
	}

    TagClickListener tagClickListener;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onClick(View v) {
		// Each tab button sets type, resets cur and shows exactly one of vLeft, vArea and
		// mRecommendListView before loading.
		switch (v.getId()) {
		case R.id.btn_left_menu:
			((MainActivity)getActivity()).toggle();
			break;
		case R.id.btn_fav_edit:
			// Which flag the edit button toggles depends on whether the message view is visible:
			// visible toggles ledit, otherwise redit.
			if(vLeft.getVisibility()==View.VISIBLE){
				// The label is picked from the old flag: leaving edit mode (flag 1) shows "edit",
				// entering it (flag 0) shows "cancel". Example: ledit 0 gives label cancel, ledit
				// becomes 1 and every row gets delete 1.
				btnEdit.setText(ledit!=0?R.string.edit:R.string.cancel);
				if(ledit==0){
					ledit=1;
				}else{
					ledit=0;
				}
	            for(Map<String,Object> m:data){
	            	m.put("delete",ledit);
	            }
	            messageAdapter.notifyDataSetChanged();
			}else{
				btnEdit.setText(redit!=0?R.string.edit:R.string.cancel);
				if(redit==0){
					redit=1;
				}else{
					redit=0;
				}
	            for(Map<String,Object> m:favArea){
	            	m.put("delete",redit);
	            }
	            favAdapter.notifyDataSetChanged();
	            // Only visibility of the favourite grid versus its placeholder is refreshed; the
	            // rows themselves are already in place.
	            showFav();
			}
			break;
		
		case R.id.btn_tip:
			// The edit label reflects the message tab's own flag, so switching tabs shows each
			// tab's edit state.
			btnEdit.setText(ledit==0?R.string.edit:R.string.cancel);
			
            btnArea.setSelected(false);
            v.setSelected(true);
            btnTopic.setSelected(false);
            
            type = 0;
            cur = 1;
            vArea.setVisibility(View.GONE);
            mRecommendListView.setVisibility(View.GONE);
            vLeft.setVisibility(View.VISIBLE);
            mListView.startRefresh();
			break;

		case R.id.btn_area:
			btnEdit.setText(redit==0?R.string.edit:R.string.cancel);

            btnTip.setSelected(false);
            v.setSelected(true);
            btnTopic.setSelected(false);
            
            type = 1;
            cur = 1;
            vLeft.setVisibility(View.GONE);
            mRecommendListView.setVisibility(View.GONE);
            vArea.setVisibility(View.VISIBLE);
            // The area tab has no XListView, so it calls the loader directly instead of starting a
            // list refresh.
            httpMessageList();
			break;
		// This branch leaves btnEdit's label unchanged.
		case R.id.btn_topic:
            btnTip.setSelected(false);
            btnArea.setSelected(false);
            v.setSelected(true);
            
            type = 2;
            cur = 1;
            vArea.setVisibility(View.GONE);
            vLeft.setVisibility(View.GONE);
            mRecommendListView.setVisibility(View.VISIBLE);
            mRecommendListView.startRefresh();
			break;
		}
	}

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
    	// Position 0 is skipped and the rest shifted by one, so position 1 is data.get(0).
    	int temp=position-1;
    	if(temp>=0){
	        final Map<String, Object> m=data.get(position-1);
	        if(m!=null){
	            // Outside edit mode the whole row map is sent to the detail screen wrapped in a
	            // SerializableMap; in edit mode the tap removes the message from the favourites.
	            if(ledit==0){
		            Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
		            Bundle bundle = new Bundle();
		            bundle.putSerializable("map", new SerializableMap(m));
		            intent.putExtras(bundle);
		            getActivity().startActivity(intent);
	            }else{
	                int messageId=(Integer)m.get("id");
	                Tools.httpFav(getActivity(), messageId, 0, 0, 1, new HttpUtils.CallBack() {

	                    @Override
	                    public void onTimeOut() {
	                    }

	                    @Override
	                    public void onStart() {
	                    }

	                    @Override
	                    public void onNetError() {
	                    }

	                    @Override
	                    public void onFinish(Map<String, Object>map) {
	                        if(map!=null){
	                            // A reply without a "status" entry throws here, since this handler
	                            // has no try block.
	                            String ret = map.get("status").toString();
	                            if("200".equals(ret))
	                            {
	                                data.remove(m);
	                                messageAdapter.notifyDataSetChanged();
	                            }
	                        }
	                    }
	                });
	            }
	        }
    	}
    }
	
	/**
	 * Ends the refresh and load-more animations of the current tab's list; the load-more call gets
	 * the row count. The area tab (type 1) has no list, so nothing happens for it.
	 */
	private void onLoad() {
		if(type==0){
			// Only the message tab stores a new load time; the recommend tab reads the same key
			// but does not update it.
			UserKeeper.keepTime(getActivity(),"2");
	        mListView.stopRefresh();
	        mListView.stopLoadMore(data.size());
            mListView.setRefreshTime(UserKeeper.getTimeTip(getActivity(),"2"));
		}else if(type==2){
			mRecommendListView.stopRefresh();
			mRecommendListView.stopLoadMore(recommendData.size());
            mRecommendListView.setRefreshTime(UserKeeper.getTimeTip(getActivity(),"2"));
        }
    }

    @Override
    public void onRefresh() {
        // Page 1 makes readerData clear the tab's rows before the new page is added.
        cur = 1;
        httpMessageList();
    }

    @Override
    public void onLoadMore() {
        // cur was already advanced by readerData after the last page, so this asks for the
        // following one.
        httpMessageList();
    }

    /**
     * Picks one of three paths: not logged in (userId 0), offline on page 1 (cache), or a network
     * request for page cur of the current tab.
     */
    private void httpMessageList() {
        int userId=UserKeeper.getUserId(getActivity());
        if(userId==0){
            AppMsg.showMsg(getActivity(), R.string.tip_not_login);
            // Posted to the handler so onLoad runs after the current call returns rather than
            // inside it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onLoad();
                }
            });
        }else if(!Tools.checkNetWork(getActivity()) && cur == 1){
            // offline: read the first page of the current tab from the local cache
			int messageType=0;
			// Cache slot per tab: 4 messages, 5 areas, 6 recommendations; the same mapping is used
			// when the first page is saved.
			if(type==0){
				messageType=4;
			}else if(type==1){
				messageType=5;
			}else if(type==2){
				messageType=6;
			}
            // An empty or missing cache entry leaves the lists as they are; the list still stops
            // its refresh below.
            String dbdata = DBUtils.listMessage(0,0,0,messageType,cur);
            if(!TextUtils.isEmpty(dbdata)){
                try {
                    Map<String,Object> map=new ObjectMapper().readValue(dbdata, Map.class);
                    // readerData uses the current type and cur and advances cur to 2, so the next
                    // load-more goes to the network.
                    readerData(map);
                    messageAdapter.notifyDataSetChanged();
                    hotAdapter.notifyDataSetChanged();
                    favAdapter.notifyDataSetChanged();
                    showFav();
                } catch (IOException e) {
                     e.printStackTrace();
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showTip();
                    onLoad();
                }
            });

        }
        else{

            // The tab and page asked for, so a reply that arrives after a tab switch is dropped.
            final int t=type,c=cur;
            // The request carries the tab type and page number; the reply map's "status", "result"
            // and "msg" entries are read below.
            HttpUtils.httpGet("https://api.example/v1.1/favList?userId="+userId+"&type="+type+"&cur="+cur, new HttpUtils.CallBack() {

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
                        // The list animation is stopped before the reply is checked, so it also
                        // stops when a stale reply is dropped.
                        onLoad();
                        if(map!=null&&t==type&&c==cur){
                            String ret = map.get("status").toString();
                            if("200".equals(ret))
                            {
                                Map<String,Object>resultMap=(Map<String,Object>)map.get("result");
    							int messageType=0;
    							if(type==0){
    								messageType=4;
    							}else if(type==1){
    								messageType=5;
    							}else if(type==2){
    								messageType=6;
    							}
    							// cache the first page for offline use
    							if(cur==1){
        							// The whole result map is stored as JSON, the same form the
        							// offline branch reads back.
        							String content=new ObjectMapper().writeValueAsString(resultMap);
        							DBUtils.insertMessageList(0,0,0,messageType,cur,content);
    							}
                                readerData(resultMap);
                            }
                            else
                            {
                                // Non-200 replies show the server's "msg" text and leave the lists
                                // unchanged.
                                String msg=map.get("msg").toString();
                                AppMsg.showMsg(getActivity(), msg);
                            }
                            // Only the adapters of the tab that was asked for are notified; the
                            // recommend case is also notified inside readerData.
                            if(type==0){
                            	messageAdapter.notifyDataSetChanged();
                            }else if(type==1){
                    			hotAdapter.notifyDataSetChanged();
                    			favAdapter.notifyDataSetChanged();
                                showFav();
                            }else if(type==2){
                            	recommendAdapter.notifyDataSetChanged();
                            }
                        }
                        // Any exception in this handler ends it quietly and skips this call.
                        showTip();
                    }catch(Exception e){
                    }
                }
            });
        }
    }

    private List<Map<String,Object>>leftArea=new ArrayList<Map<String,Object>>();
    /**
     * Favourite areas shown in favGrid; entries move between this list and hotArea when a
     * favourite is added or removed.
     */
    private List<Map<String,Object>>favArea=new ArrayList<Map<String,Object>>();
    private List<Map<String,Object>>hotArea=new ArrayList<Map<String,Object>>();
    /**
     * Recommend rows, each with an Integer "style" and "id" used by the item click handler.
     */
    private List<Map<String,Object>>recommendData=new ArrayList<Map<String,Object>>();
    
    /**
     * Merges one page into the current tab's lists and then advances cur, even when the page is
     * empty. Example: a refresh with cur 1 clears data, appends the page's messages and leaves cur
     * at 2.
     */
    private void readerData(Map<String,Object>map){
    	if(type==0){
	        if(cur==1){
	            data.clear();
	            leftArea.clear();
	        }

	        List<Map<String,Object>>list=(List<Map<String,Object>>)map.get("messageList");
	        if(list!=null&&list.size()>0)
	        {
	            for(Map<String,Object>m:list){
	           	 // Each incoming row gets the current ledit value, so rows loaded while editing
	           	 // appear in edit state too.
	           	 m.put("delete",ledit);
	           	}
	            data.addAll(list);
	        }
    	}else if(type==1){
	        if(cur==1){
	            favArea.clear();
	            // Both area lists are cleared together, since one reply carries both favList and
	            // hotList.
	            hotArea.clear();
	        }
	        List<Map<String,Object>>hotList=(List<Map<String,Object>>)map.get("hotList");
	        List<Map<String,Object>>favList=(List<Map<String,Object>>)map.get("favList");
	        if(favList!=null&&favList.size()>0)
	        {
	           for(Map<String,Object>m:favList){
	        	 // Only favourite rows get the edit flag; hot rows are added as they come.
	        	 m.put("delete",redit);
	        	}
	            favArea.addAll(favList);
	        }
	        if(hotList!=null&&hotList.size()>0)
	        {
	            hotArea.addAll(hotList);
	        }
    	}else if(type==2){
	        if(cur==1){
	            recommendData.clear();
	        }
	        
	        List<Map<String,Object>>list=(List<Map<String,Object>>)map.get("recommendList");
	        if(list!=null&&list.size()>0)
	        {
	            recommendData.addAll(list);
	        }

	        List<Map<String,Object>>tags=(List<Map<String,Object>>)map.get("tagList");
	        if(tags!=null&&tags.size()>0)
	        {
	        	// Tags are rebuilt only when the page has some, so a page without tags keeps the
	        	// previous row.
	        	initTag(tags);
	        }
	        recommendAdapter.notifyDataSetChanged();
    	}
        cur++;
    }
    
    private void showTip(){
    	
    }
    /**
     * Shows favGrid when there is at least one favourite, otherwise the noFind placeholder in its
     * place.
     */
    private void showFav(){
		if(favArea!=null&&favArea.size()>0){
			noFind.setVisibility(View.GONE);
			favGrid.setVisibility(View.VISIBLE);
		}else{
			noFind.setVisibility(View.VISIBLE);
			favGrid.setVisibility(View.GONE);
		}
    }
    
      /**
       * Rebuilds the header tag row from scratch: one button per tag, each followed by a spacer.
       */
      private void initTag(List<Map<String,Object>>tags){
    	tView.removeAllViews();
        // One layout params object, 15 pixels wide, is shared by every spacer.
        LinearLayout.LayoutParams spacerParams=new LinearLayout.LayoutParams(15,LinearLayout.LayoutParams.WRAP_CONTENT);
        for(Map<String,Object>map:tags){
            String name=(String)map.get("name");
            Button tv=new Button(getActivity());
            // The tag map is stored as the button's tag for the shared tagClickListener.
            tv.setTag(map);
            tv.setText(name);
            tv.setTextSize(14);
            tv.setPadding(25,10,25,10);
            tv.setBackgroundResource(theme==0?R.drawable.edittext_tagbg1:R.drawable.edittext_tagbg2);
            tv.setTextColor(getResources().getColor(theme==0?R.color.font_tag_1:R.color.font_content_2));
            tv.setTag(map);
            tv.setOnClickListener(tagClickListener);
            tView.addView(tv);
            
            // transparent spacer between tags
            TextView spacer=new TextView(getActivity());
            spacer.setLayoutParams(spacerParams);
            spacer.setBackgroundColor(Color.TRANSPARENT);
            tView.addView(spacer);
        }
    }
}
