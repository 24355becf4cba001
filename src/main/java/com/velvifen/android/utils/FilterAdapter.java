/*
 * Adapter that shows each row map's "name" string in a spinner_item row; a null list counts as
 * empty. getItem returns the position itself, not the map, so callers must index into the list
 * they passed in. Recycled rows are reused, and only their text is replaced.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvifen.android.R;

import java.util.List;
import java.util.Map;

/**
 * 地区筛选列表：名称
 */
public class FilterAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> data;

    public FilterAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.tv_name);
        // The name value must be a String or null; any other type fails the cast.
        name.setText((String) data.get(position).get("name"));
        return convertView;
    }

}
