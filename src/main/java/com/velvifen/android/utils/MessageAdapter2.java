/*
 * Adapter for tip rows that shows content text, an optional image, and like and comment counts
 * from each row map. Child views are cached in a ViewHolder on the row's tag, and every field is
 * reset on each bind, since recycled rows keep the previous row's state. getItem returns the
 * position, and a null list counts as empty.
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
 * 第二种推荐样式的贴士：图片、内容、赞数和评论数
 */
public class MessageAdapter2 extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> data;

    public MessageAdapter2(Context context, List<Map<String, Object>> data) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_message_item2, null);
            holder = new ViewHolder();
            holder.content = (TextView) convertView.findViewById(R.id.tv_message_content);
            holder.logo = (ImageView) convertView.findViewById(R.id.img_message_logo);
            holder.like = (TextView) convertView.findViewById(R.id.tv_like);
            holder.comment = (TextView) convertView.findViewById(R.id.tv_comment);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.content.setText((String) map.get("content"));
        // 数量为0时不显示数字，同MessageAdapter
        int likeCount = (Integer) map.get("likeCount");
        int commentCount = (Integer) map.get("commentCount");
        holder.like.setText(likeCount != 0 ? likeCount + "" : "");
        holder.comment.setText(commentCount != 0 ? commentCount + "" : "");
        String logo = (String) map.get("logo");
        // A blank logo hides the image; the else branch must set VISIBLE again because a recycled
        // row may have been hidden before.
        if (StringUtils.isBlank(logo)) {
            holder.logo.setVisibility(View.GONE);
        } else {
            holder.logo.setVisibility(View.VISIBLE);
            Tools.displayImage(holder.logo, 0, logo);
        }
        return convertView;
    }

    /**
     * Cached child views of one row, stored as the row's tag.
     */
    class ViewHolder {
        TextView content;
        ImageView logo;
        TextView like;
        TextView comment;
    }

}
