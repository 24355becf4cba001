/*
 * Adapter for recommendation rows with a title, summary text and an image, taken from the row map
 * under title, content and logo. Views are cached in a ViewHolder kept in the row's tag, and all
 * three are rebound on every call so recycled rows show the current row. A null list counts as
 * empty, and getItem returns the position.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvifen.android.R;

import java.util.List;
import java.util.Map;

/**
 * 推荐列表：标题、图片、简介
 */
public class RecommendAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> data;

    public RecommendAdapter(Context context, List<Map<String, Object>> data) {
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
        Map<String, Object> map = data.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_recommend_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.logo = (ImageView) convertView.findViewById(R.id.img_recommend);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText((String) map.get("title"));
        holder.content.setText((String) map.get("content"));
        // Unlike MessageAdapter2, the image view is never hidden; a missing logo is passed on to
        // Tools.displayImage as null.
        Tools.displayImage(holder.logo, 0, (String) map.get("logo"));
        return convertView;
    }

    /**
     * Cached child views of one row, stored as the row's tag.
     */
    class ViewHolder {
        TextView title;
        TextView content;
        ImageView logo;
    }

}
