package com.velvifen.android.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.velvifen.android.activity.MessageTagListActivity;

import java.util.Map;

/**
 * Opens the message list for a tag. The view tag must be a map with Integer id and areaId and a
 * String name.
 */
public class TagClickListener implements View.OnClickListener{
	private Context context;
	public TagClickListener(Context context){
		this.context =context;
	}
	@Override
	public void onClick(View v) {
		Map<String,Object> m = (Map<String,Object>)v.getTag();
		System.out.println(m);
		if(m != null){
			String tag = (String) m.get("name");
			int tagId = (Integer)m.get("id");
			int areaId = (Integer)m.get("areaId");
			Intent i = new Intent(context,MessageTagListActivity.class);
			// The tag name is passed as areaName, with type 1.
			i.putExtra("areaName",tag);
			i.putExtra("areaId",  areaId);
			i.putExtra("type", 1);
			i.putExtra("tagId", tagId);
			context.startActivity(i);
		}
	}

}
