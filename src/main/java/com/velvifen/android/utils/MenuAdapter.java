/*
 * Adapter for the popup menu's string options: the count and items come straight from the list,
 * which must not be null. Rows inflate menu_item with the parent supplying layout params but
 * without attaching to it, and recycled rows only get their text replaced.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvifen.android.R;

import java.util.ArrayList;

/**
 * 弹出菜单的文字选项
 */
public class MenuAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> items;

	public MenuAdapter(Context context, ArrayList<String> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false);
		((TextView) convertView.findViewById(R.id.menuName)).setText(items.get(position));
		return convertView;
	}
}
