/*
 * Binds comment rows whose maps hold content, createTime, floor, userName, likeCount, owner, logo
 * and id. Text colours are resolved once in the constructor from the stored theme, and rows with a
 * non-zero owner are drawn in the highlight colour. The like button carries its row map as a tag,
 * and onClick sends that comment's id to Tools.httpLike together with the row's like-count view.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvifen.android.R;

import java.util.List;
import java.util.Map;

public class CommentAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<Map<String, Object>> data;
    /**
     * select is the highlight colour and color the normal text colour for the current theme; both
     * are fixed for the adapter's lifetime, so a theme change needs a new adapter.
     */
    int select;
    int color;
    int theme;

    public CommentAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
        select = context.getResources().getColor(R.color.y_1);

        theme = UserKeeper.getTheme(context);
        // Only the light theme uses font_1; every other theme id falls through to font_content_2.
        if (theme == R.style.AppTheme_Light) {
            color = context.getResources().getColor(R.color.font_1);
        } else {
            color = context.getResources().getColor(R.color.font_content_2);
        }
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
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_item, null);
            holder = new ViewHolder();
            holder.comment = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.logo = (ImageView) convertView.findViewById(R.id.img_user_logo);
            holder.userName = (TextView) convertView.findViewById(R.id.tv_user_name);
            holder.floor = (TextView) convertView.findViewById(R.id.tv_floor);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.like = (TextView) convertView.findViewById(R.id.tv_like);
            holder.btnLike = (ImageButton) convertView.findViewById(R.id.btn_like);
            holder.btnLike.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 分配元素
        String comment = (String) map.get("content");
        String createTime = (String) map.get("createTime");
        int floor = (Integer) map.get("floor");
        String userName = (String) map.get("userName");
        int likeCount = (Integer) map.get("likeCount");
        int owner = (Integer) map.get("owner");
        // A zero count shows blank rather than "0"; a count of 3 shows "3".
        holder.like.setText(likeCount != 0 ? likeCount + "" : "");
        holder.comment.setText(comment);
        // owner 0 gets the theme colour; any other value gets the highlight colour.
        if (owner == 0) {
            holder.comment.setTextColor(color);
        } else {
            holder.comment.setTextColor(select);
        }
        holder.time.setText(TimeUtils.getListTime(createTime));
        // Floor 5 displays as "5楼".
        holder.floor.setText(floor + "楼");
        holder.userName.setText(userName);
        // The map is stored on the button so onClick can read the comment id without needing the
        // position.
        holder.btnLike.setTag(map);
        // 用户头像
        String logo = (String) map.get("logo");
        Tools.displayImage(holder.logo, 1, logo);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Map<String, Object> map = (Map<String, Object>) v.getTag();
        if (id == R.id.btn_like) {
            int commentId = (Integer) map.get("id");
            // The count view is found through the button's direct parent, so btn_like and tv_like
            // must share that parent in comment_item.
            View view = (View) v.getParent();
            TextView t = (TextView) view.findViewById(R.id.tv_like);
            // Passes two zero longs before the comment id, along with the row's count view.
            Tools.httpLike(context, 0L, 0L, commentId, t);
        }
    }

    class ViewHolder {
        TextView comment;
        ImageView logo;
        TextView userName;
        TextView floor;
        TextView time;
        TextView like;
        ImageButton btnLike;

    }

}
