/*
 * Binds a list of topic maps to rows of R.layout.fragment_topic_item, reusing each inflated row
 * through a ViewHolder kept as the row's tag. getView fills title, counts, user name, date,
 * favourite icon and either an image or text content from keys of each map, then hangs that same
 * map on the like, favourite and comment buttons. The adapter itself is the click listener for
 * those buttons, and onClick reads the map back from the clicked button's tag to call
 * Tools.httpLike or Tools.httpFav, or to open TopicDetailActivity. The theme is read once in the
 * constructor, so the star icons follow the theme in force when the adapter was built.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvifen.android.R;
import com.velvifen.android.activity.MessageListActivity;
import com.velvifen.android.activity.TopicDetailActivity;
import com.velvifen.android.pojo.SerializableMap;

import java.util.List;
import java.util.Map;

public class TopicAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<Map<String, Object>> data;
    /**
     * Style resource id from UserKeeper.getTheme, fixed at construction; getView compares it with
     * R.style.AppTheme_Light to pick the unfavourited star drawable.
     */
    int theme;

    public TopicAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
        theme = UserKeeper.getTheme(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the map; callers wanting the row data must index the
        // list.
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
            // Runs only when the list has no recycled row to offer; the holder and the button
            // listeners set here stay with the row through every later reuse.
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_topic_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_topic_title);
            holder.content = (TextView) convertView.findViewById(R.id.tv_topic_content);
            holder.logo = (ImageView) convertView.findViewById(R.id.img_topic_logo);
            holder.userLogo = (ImageView) convertView.findViewById(R.id.img_user_logo);
            holder.userName = (TextView) convertView.findViewById(R.id.tv_user_name);
            holder.time = (TextView) convertView.findViewById(R.id.tv_topic_time);
            holder.comment = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.like = (TextView) convertView.findViewById(R.id.tv_like);
            holder.btnLike = (ImageButton) convertView.findViewById(R.id.btn_like);
            holder.btnComment = (ImageButton) convertView.findViewById(R.id.btn_comment);
            holder.btnFav = (ImageButton) convertView.findViewById(R.id.btn_fav);
            // Listeners are attached once per inflated row; which topic a click refers to comes
            // from the button tags set on every bind below, so a reused row acts on its current
            // map.
            holder.btnLike.setOnClickListener(this);
            holder.btnComment.setOnClickListener(this);
            holder.btnFav.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String titleStr = (String) map.get("title");
        holder.title.setText(titleStr);

        Integer likeCount = (Integer) map.get("likeCount");
        Integer commentCount = (Integer) map.get("commentCount");
        String userNameStr = (String) map.get("userName");
        String createTimeStr = (String) map.get("createTime");
        // A zero count shows as empty text rather than "0", e.g. commentCount 3 shows "3" and 0
        // shows nothing; likeCount below follows the same rule.
        holder.comment.setText(commentCount != 0 ? commentCount + "" : "");
        Integer fav = (Integer) map.get("fav");
        holder.like.setText(likeCount != 0 ? likeCount + "" : "");
        holder.userName.setText(userNameStr);
        holder.time.setText(TimeUtils.getYMD(createTimeStr));
        // The default tag of the like and favourite buttons is the row map; onClick casts it back
        // to read the topic id.
        holder.btnLike.setTag(map);
        holder.btnFav.setTag(map);
        // An unfavourited topic (fav 0) shows star1 under the light theme and star2 under any
        // other; a favourited one shows star_on in both.
        if(theme == R.style.AppTheme_Light){
            holder.btnFav.setImageResource(fav == 0 ? R.drawable.star1 : R.drawable.star_on);
        }else{
            holder.btnFav.setImageResource(fav == 0 ? R.drawable.star2 : R.drawable.star_on);
        }
        // favourite status, "1" when already favourited
        holder.btnFav.setTag(R.id.favTag,fav==0?null:"1");
        // The comment button also carries the row map, which onClick hands on to
        // TopicDetailActivity.
        holder.btnComment.setTag(map);
        String logo = (String) map.get("logo");
        // Both visibilities are set in each branch because a recycled row may still be in the
        // other state: a topic with a logo shows only the image, one without shows only the text.
        if (StringUtils.isBlank(logo)) {
            holder.logo.setVisibility(View.GONE);
            holder.content.setText((String) map.get("content"));
            holder.content.setVisibility(View.VISIBLE);
        } else {
            Tools.displayImage(holder.logo, 0, logo);
            holder.content.setVisibility(View.GONE);
            holder.logo.setVisibility(View.VISIBLE);
        }

        String userLogo = (String) map.get("userLogo");
        // The avatar is loaded on every bind, even when blank, unlike the topic image above.
        Tools.displayImage(holder.userLogo, 1, userLogo);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every clicked button carries its row map as default tag from getView; the switch on the
        // view id picks the action.
        final Map<String, Object> map = (Map<String, Object>) (v.getTag());

        switch (id) {
            case R.id.btn_like: {
                int topicId = (Integer) map.get("id");
                // The like count view is looked up through the button's parent, so btn_like and
                // tv_like must share a direct parent in the row layout; it is passed to
                // Tools.httpLike with the topic id and two 0L arguments.
                TextView t = (TextView) ((View) v.getParent()).findViewById(R.id.tv_like);
                Tools.httpLike(context, 0L, topicId, 0L, t);
                break;
            }
            // Expects areaId and areaName in the map and starts MessageListActivity with them as
            // extras.
            case R.id.btn_area:{
                int areaId = (Integer) map.get("areaId");
                String areaName = (String) map.get("areaName");
                Intent i = new Intent(context, MessageListActivity.class);
                i.putExtra("areaId", areaId);
                i.putExtra("areaName", areaName);
                context.startActivity(i);
                break;
            }
            case R.id.btn_fav: {
                // The id is stored as an Integer and widened to long here; the clicked ImageButton
                // itself is passed to Tools.httpFav.
                long topicId = (Integer) (map.get("id"));
                Tools.httpFav(context, 0L, topicId, 0L, (ImageButton) v);
                break;
            }
            case R.id.btn_comment: {
                Intent i = new Intent(context, TopicDetailActivity.class);
                Bundle bundle = new Bundle();
                // The key is put into the row map itself before it is wrapped, so the map in the
                // adapter's data also carries input=true afterwards.
                map.put("input", true);
                bundle.putSerializable("map", new SerializableMap(map));
                i.putExtras(bundle);
                context.startActivity(i);
                break;
            }
        }
    }

    /**
     * Caches a row's child views so rebinding a recycled row needs no findViewById calls.
     */
    class ViewHolder {
        TextView title;//标题
        ImageView logo;//话题logo
        ImageView userLogo;//用户logo
        TextView userName;//用户名
        TextView time;//话题发布时间
        TextView content;//话题内容
        TextView comment;//评论数量
        TextView like;//点赞数量

        TextView fav;

        ImageButton btnLike;//点赞的按钮
        ImageButton btnFav;//收藏按钮
        ImageButton btnComment;//评论按钮

    }
}
