/*
 * Binds a list of message maps to rows of R.layout.activity_user_message_item, reusing inflated
 * rows through a ViewHolder kept as the row's tag. Each bind reads tag, userName, createTime, logo
 * and content from the row's map, formats the time with TimeUtils.getListTime, and shows either
 * the image or the text content depending on whether the map has a logo.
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

public class UserMessageAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> data;

    public UserMessageAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the map; callers must index the data list for the row content.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, Object> map = data.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated only when no recycled row is offered; the holder stored as tag lets later
            // binds skip the lookups.
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_user_message_item, null);
            holder = new ViewHolder();
            holder.userName = (TextView) convertView.findViewById(R.id.tv_user_name);
            holder.tag = (TextView) convertView.findViewById(R.id.tv_user_message_tag);
            holder.content = (TextView) convertView.findViewById(R.id.tv_user_message_content);
            holder.logo = (ImageView) convertView.findViewById(R.id.img_user_message_logo);
            holder.time = (TextView) convertView.findViewById(R.id.tv_user_message_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String createTime = (String)map.get("createTime");
        String logo = (String) map.get("logo");
        String tagstr = (String) map.get("tag");
        holder.tag.setText(tagstr);
        String userNameStr = (String)map.get("userName");
        holder.userName.setText(userNameStr);
        holder.time.setText(TimeUtils.getListTime(createTime));
        // Both visibilities are set in each branch because a recycled row may still be in the
        // other state: with a logo only the image shows, without one only the text.
        if (StringUtils.isBlank(logo)) {
            holder.logo.setVisibility(View.GONE);
            holder.content.setText((String) map.get("content"));
            holder.content.setVisibility(View.VISIBLE);
        } else {
            Tools.displayImage(holder.logo, 0, logo);
            holder.content.setVisibility(View.GONE);
            holder.logo.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Holds the child views of one row so rebinding a recycled row reuses them.
     */
    class ViewHolder {
        TextView content;
        TextView tag;
        ImageView logo;
        TextView userName;
        TextView time;
    }
}
