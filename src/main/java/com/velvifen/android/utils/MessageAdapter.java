/*
 * Binds a list of message maps to list rows, each shown either as an advert image or as a message
 * with text, counts, an area button, like, favourite and comment buttons, and tag buttons. getView
 * reuses rows through ViewHolder and sets each clickable view's tag to the row's map. onClick
 * reads that map back to open the area list or the message detail, or to start like and favourite
 * requests through Tools. Tag buttons are rebuilt on every bind, as text tags when the message has
 * no logo or as image-style tags beside the logo, and their clicks go to the TagClickListener
 * passed in. Numeric map values are cast straight to Integer and unboxed, so each key read must
 * hold an Integer.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvifen.android.R;
import com.velvifen.android.activity.MessageDetailActivity;
import com.velvifen.android.activity.MessageListActivity;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.view.LinearLineWrapLayout;

import java.util.List;
import java.util.Map;

public class MessageAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private List<Map<String, Object>> data;
	/**
	 * Read once at construction; it picks which empty-star icon an unfavourited message shows.
	 */
	int theme;
	/**
	 * Loaded once from assets and applied to every message's content text.
	 */
	Typeface face;
	int tagColor;
	/**
	 * Stays null with the two-argument constructor, and tag buttons then get a null listener, so
	 * their clicks do nothing.
	 */
	TagClickListener tagClickListener;
	/**
	 * Both are built on first use and shared by every image tag or text-tag spacer created
	 * afterwards.
	 */
	LinearLayout.LayoutParams imgTagParams;
	LinearLayout.LayoutParams textTagParams;
	
	public MessageAdapter(Context context,List<Map<String, Object>> data){
		this.context = context;
		this.data = data;
		this.theme = UserKeeper.getTheme(context);
		face = Typeface.createFromAsset(context.getAssets(), "fonts/simyou.ttf");
		tagColor = context.getResources().getColor(R.color.y_1);
	}

	public MessageAdapter(Context context,List<Map<String, Object>> data, TagClickListener tagClickListener){
		this.context = context;
		this.data = data;
		this.theme = UserKeeper.getTheme(context);
		face = Typeface.createFromAsset(context.getAssets(), "fonts/simyou.ttf");
		tagColor = context.getResources().getColor(R.color.y_1);
		this.tagClickListener = tagClickListener;
	}
	
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the map; rows read data directly by position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, Object> map = data.get(position);
		ViewHolder vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_message_item, null);
			vh = new ViewHolder();
			vh.content = (TextView) convertView.findViewById(R.id.tv_message_content);
			vh.logo = (ImageView) convertView.findViewById(R.id.img_message_logo);
			vh.advert = (ImageView) convertView.findViewById(R.id.img_logo);
			vh.contentLayout = convertView.findViewById(R.id.v_message_content);
			vh.like = (TextView) convertView.findViewById(R.id.tv_like);
			vh.comment = (TextView) convertView.findViewById(R.id.tv_comment);
			vh.area = (Button) convertView.findViewById(R.id.btn_area);
			vh.btnComment = (ImageButton) convertView.findViewById(R.id.btn_comment);
			vh.btnLike = (ImageButton) convertView.findViewById(R.id.btn_like);
			vh.btnFav = (ImageButton) convertView.findViewById(R.id.btn_fav);
			vh.mDelete = (TextView) convertView.findViewById(R.id.btn_delete);
			vh.tagTxt = (LinearLineWrapLayout) convertView.findViewById(R.id.btn_txt_tag);
			vh.tagImg = (LinearLayout) convertView.findViewById(R.id.btn_img_tag);
			
			// Listeners are attached once per inflated row; which message a click acts on comes
			// from the view tags reset on every bind below.
			vh.btnFav.setOnClickListener(this);
			vh.btnLike.setOnClickListener(this);
			vh.btnComment.setOnClickListener(this);
			vh.area.setOnClickListener(this);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// 0 marks a normal message; any other value makes this an advert row that shows only the
		// logo image.
		int isAdvert = (Integer) map.get("isAdvert");
		if (isAdvert == 0) {
			vh.advert.setVisibility(View.GONE);
			vh.contentLayout.setVisibility(View.VISIBLE);
			Integer commentCount = (Integer) map.get("commentCount");
			Integer likeCount = (Integer) map.get("likeCount");
			Integer fav = (Integer) map.get("fav");
			Integer areaId = (Integer) map.get("areaId");
			// Zero counts show blank text rather than "0"; a likeCount of 3 shows "3".
			if(commentCount != 0)
				vh.comment.setText(commentCount + "");
			else
				vh.comment.setText("");
			if(likeCount != 0)
				vh.like.setText(likeCount + "");
			else
				vh.like.setText("");
			String areaName = (String) map.get("areaName");
			if(StringUtils.isBlank(areaName)){
				vh.area.setVisibility(View.GONE);
			}else{
				vh.area.setText(areaName);
				vh.area.setVisibility(View.VISIBLE);
			}
			// The row map rides on each clickable view, so onClick can read id, areaId and
			// areaName without knowing the position.
			vh.area.setTag(map);
			
			vh.btnLike.setTag(map);
			vh.btnFav.setTag(map);

			if (theme == R.style.AppTheme_Light) {
				vh.btnFav.setImageResource(fav == 0 ? R.drawable.star1 : R.drawable.star_on);
			} else {
				vh.btnFav.setImageResource(fav == 0 ? R.drawable.star2 : R.drawable.star_on);
			}
			List<Map<String, Object>> tags = (List<Map<String, Object>>) map.get("tags");
			// A second, keyed tag holds the favourite state, "1" when fav is non-zero and null
			// otherwise, and it does not replace the map tag set above.
			vh.btnFav.setTag(R.id.favTag, fav == 0?null:"1");
			vh.btnComment.setTag(map);
			vh.content.setText((String) map.get("content"));
			vh.content.setTypeface(face);
			
			String logo = (String) map.get("logo");
			// Without a logo, tags go into the text wrap layout; with one, they use the
			// image-style layout and the logo is loaded. Each branch hides the other layout, so a
			// reused row never shows both.
			if (StringUtils.isBlank(logo)) {
				vh.tagImg.setVisibility(View.GONE);
				initTextTag(vh.tagTxt,tags,areaId);
				vh.tagTxt.setVisibility(View.VISIBLE);
				vh.logo.setVisibility(View.GONE);
			} else {
				vh.tagTxt.setVisibility(View.GONE);
				vh.tagImg.setVisibility(View.VISIBLE);
				initImgTag(vh.tagImg,tags,areaId);
				Tools.displayImage(vh.logo, 0, logo);
				vh.logo.setVisibility(View.VISIBLE);
			}
			// The delete view shows only when delete is present and equals 1; an absent key or any
			// other value hides it, which also clears it on reused rows.
			if(map.containsKey("delete")){
				if(((Integer)map.get("delete")) == 1){
					vh.mDelete.setVisibility(View.VISIBLE);
					vh.mDelete.setTag(map);
				}else{
					vh.mDelete.setVisibility(View.GONE);
				}
			}else{
				vh.mDelete.setVisibility(View.GONE);
			}
		} else {
			// Advert rows hide the message views and load the logo into the advert image instead.
			vh.contentLayout.setVisibility(View.GONE);
			vh.advert.setVisibility(View.VISIBLE);
			String logo = (String) map.get("logo");
			Tools.displayImage(vh.advert, 0, logo);
		}
		
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The tag is the row map set in getView, and its id and areaId values must be Integers.
		Map<String,Object> map = (Map<String,Object>)v.getTag();
		if(id == R.id.btn_fav){
			long messageId = (Integer)map.get("id");
			// The Integer id is widened to long for httpFav, and the clicked star button itself is
			// passed along with it.
			Tools.httpFav(context,messageId,0L,0L,(ImageButton)v);
		}else if(id == R.id.btn_area){
			int areaId = (Integer)map.get("areaId");
			String areaName = (String) map.get("areaName");
			Intent i = new Intent(context,MessageListActivity.class);
			i.putExtra("areaId", areaId);
			i.putExtra("areaName", areaName);
			context.startActivity(i);
		}else if(id == R.id.btn_like){
			int messageId = (Integer)map.get("id");
			// The like count view is looked up under the like button's parent, so both must share
			// that parent in the row layout.
			TextView t = (TextView)((View)v.getParent()).findViewById(R.id.tv_like);
			Tools.httpLike(context,messageId,0L,0L,t);
		}else if(id == R.id.btn_comment){
			Intent i = new Intent(context,MessageDetailActivity.class);
			Bundle bundle = new Bundle();
			// input=true is written into the row's own map, which stays in data afterwards; the
			// map is then wrapped in SerializableMap so it can travel in the Intent.
			map.put("input", true);
			bundle.putSerializable("map", new SerializableMap(map));
			i.putExtras(bundle);
			context.startActivity(i);
		}
		
	}
	
	/**
	 * Null or empty tags leave the layout empty.
	 */
	private void initTextTag(LinearLineWrapLayout layout,List<Map<String,Object>> tags,int areaId){
		// Buttons from a reused row are removed first, so each bind shows only this message's
		// tags.
		layout.removeAllViews();
		if (tags != null && tags.size() > 0) {
			if(textTagParams == null){
				textTagParams = new LinearLayout.LayoutParams(15,LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			for (Map<String, Object> map : tags) {
				String name = (String) map.get("name");
				Button tv = new Button(context);
				// Each tag map gets the message's areaId so TagClickListener can read it from the
				// button tag; this writes into the message's own tag list.
				map.put("areaId", areaId);
				tv.setTag(map);
				tv.setText(name);
				tv.setTextSize(14);
				tv.setPadding(15, 15, 15, 15);
				tv.setBackgroundResource(R.drawable.btn_tag_txt);
				tv.setTextColor(tagColor);
				tv.setTag(map);
				tv.setOnClickListener(tagClickListener);
				layout.addView(tv);
				
				// A transparent view 15 px wide follows each tag to space the buttons apart in the
				// wrap layout.
				TextView spacer = new TextView(context);
				spacer.setLayoutParams(textTagParams);
				spacer.setBackgroundColor(Color.TRANSPARENT);
				layout.addView(spacer);
			}
		}
	}
	
	private void initImgTag(LinearLayout layout,List<Map<String,Object>> tags,int areaId){
		layout.removeAllViews();
		if (tags != null && tags.size() > 0) {
			if(imgTagParams == null){
				imgTagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				// A 10 px left and 15 px top margin separates the image-style tags; every tag
				// button shares this one params object.
				imgTagParams.setMargins(10, 15, 0, 0);
			}
			for (Map<String, Object> map : tags) {
				String name = (String) map.get("name");
				Button tv = new Button(context);
				map.put("areaId", areaId);
				tv.setTag(map);
				tv.setText(name);
				tv.setTextSize(14);
				tv.setPadding(15, 15, 15, 15);
				tv.setLayoutParams(imgTagParams);
				tv.setBackgroundResource(R.drawable.btn_tag_img);
				tv.setTextColor(Color.WHITE);
				tv.setTag(map);
				tv.setOnClickListener(tagClickListener);
				layout.addView(tv);
			}
		}
	}
	
	/**
	 * Keeps a row's child views, so a reused row skips the findViewById lookups.
	 */
	class ViewHolder{
		TextView content;
		TextView like;
		TextView comment;
		ImageView logo;
		ImageView advert;
		View contentLayout;
		Button area;
		ImageButton btnComment;
		ImageButton btnLike;
		ImageButton btnFav;
		TextView mDelete;
		LinearLineWrapLayout tagTxt;
		LinearLayout tagImg;
	}
}
