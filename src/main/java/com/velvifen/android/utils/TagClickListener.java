/*
 * Opens the message tag list when a tag button is clicked, reading the tag's name, id and areaId
 * from the map stored as the button's tag. Both ids must be Integers, and the tag name is sent
 * under the areaName extra with type 1.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.velvifen.android.activity.MessageTagListActivity;

import java.util.Map;

public class TagClickListener implements View.OnClickListener{
	private Context context;
	public TagClickListener(Context context){
		this.context =context;
	}
	@Override
	public void onClick(View v) {
		Map<String,Object> map = (Map<String,Object>)v.getTag();
		System.out.println(map);
		if(map != null){
			String tagName = (String) map.get("name");
			int tagId = (Integer)map.get("id");
			int areaId = (Integer)map.get("areaId");
			Intent i = new Intent(context,MessageTagListActivity.class);
			i.putExtra("areaName",tagName);
			i.putExtra("areaId",  areaId);
			i.putExtra("type", 1);
			i.putExtra("tagId", tagId);
			context.startActivity(i);
		}
	}

}
