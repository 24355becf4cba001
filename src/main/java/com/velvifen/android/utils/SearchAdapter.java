/*
 * Binds a list of message maps to rows of activity_search_item, showing each message's content,
 * area name and a relative posting time. Rows are recycled through a ViewHolder kept in the view's
 * tag, so the id lookups happen once for each inflated row.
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
 * 搜索结果贴士：内容、地区、时间
 */
public class SearchAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> data;

    public SearchAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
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
        // Values under content, areaName and createTime are cast to String, so a value of any
        // other type there throws ClassCastException.
        Map<String, Object> map = data.get(position);
        ViewHolder holder;
        // Only a fresh row is inflated and has its views looked up; a recycled row reuses the
        // holder saved in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_search_item, null);
            holder = new ViewHolder();
            holder.content = (TextView) convertView.findViewById(R.id.tv_message_content);
            holder.area = (TextView) convertView.findViewById(R.id.tv_area_name);
            holder.time = (TextView) convertView.findViewById(R.id.tv_message_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.content.setText((String) map.get("content"));
        holder.area.setText((String) map.get("areaName"));
        // getListTime turns a "yyyy-MM-dd HH:mm:ss" time into a relative label and returns text it
        // cannot parse unchanged.
        holder.time.setText(TimeUtils.getListTime((String) map.get("createTime")));
        return convertView;
    }

    class ViewHolder {
        TextView content;
        TextView area;
        TextView time;
    }

}
