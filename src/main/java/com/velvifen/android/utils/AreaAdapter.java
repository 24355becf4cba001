/*
 * Binds a destination list in which each row map's "type" selects one of three views in a single
 * layout: 0 is a continent heading, 1 a country with its logo, and 2 up to two cities taken from
 * the row's "item" list. Every bind sets all three visibilities and stores the shown map as the
 * view's tag. The adapter itself is the click listener and opens MessageListActivity with the
 * tapped map's id and name. getItem returns the position, not the row data.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvifen.android.R;
import com.velvifen.android.activity.MessageListActivity;

import java.util.List;
import java.util.Map;

/**
 * 选择页面目的地选择
 *
 */
public class AreaAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<Map<String, Object>> data;


    public AreaAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView never runs against it.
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
        // Views are inflated and looked up only once; the holder is cached in the tag, so recycled
        // rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_area_item, null);
            holder = new ViewHolder();
            holder.chau = (TextView) convertView.findViewById(R.id.tv_area_chau);
            holder.tv_area_country = (TextView) convertView.findViewById(R.id.tv_area_country);
            holder.tv_area_city_left = (TextView) convertView.findViewById(R.id.tv_area_city_left);
            holder.tv_area_city_right = (TextView) convertView
                    .findViewById(R.id.tv_area_city_right);

            holder.img_area_country = (ImageView) convertView.findViewById(R.id.img_area_country);
            holder.img_area_city_left = (ImageView) convertView
                    .findViewById(R.id.img_area_city_left);
            holder.img_area_city_right = (ImageView) convertView
                    .findViewById(R.id.img_area_city_right);

            holder.vCountry = convertView.findViewById(R.id.v_country);
            holder.vCity = convertView.findViewById(R.id.v_city);

            // Listeners are attached once per inflated view; the tapped destination comes from the
            // tag set on each bind, not from the position.
            holder.tv_area_country.setOnClickListener(this);
            holder.tv_area_city_left.setOnClickListener(this);
            holder.tv_area_city_right.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 分配元素
        // 0 是大部洲,1 是国家 ,2 是城市
        int type = (Integer) map.get("type");
        String name = (String) map.get("name");
        if (type == 0) {
            // All three visibilities are set in every branch because a recycled view may still
            // show the layout of another type.
            holder.vCity.setVisibility(View.GONE);
            holder.vCountry.setVisibility(View.GONE);
            holder.chau.setVisibility(View.VISIBLE);
            holder.chau.setText(name);
            holder.chau.setTag(map);
        } else {
            if (type == 1) {
                String logo = (String) map.get("logo");
                holder.vCity.setVisibility(View.GONE);
                holder.chau.setVisibility(View.GONE);
                holder.vCountry.setVisibility(View.VISIBLE);
                Tools.displayImage(holder.img_area_country, 0, logo);
                holder.tv_area_country.setText(name);
                holder.tv_area_country.setTag(map);
            } else {
                if (type == 2) {
                    // The first city is always read, so a type 2 row needs at least one entry; a
                    // second entry is optional.
                    List<Map<String, Object>> item = (List<Map<String, Object>>) map.get("item");
                    Map<String, Object> left = item.get(0);
                    String lname = (String) left.get("name");
                    holder.chau.setVisibility(View.GONE);
                    holder.vCountry.setVisibility(View.GONE);
                    holder.vCity.setVisibility(View.VISIBLE);
                    String logo = (String) left.get("logo");
                    if (!TextUtils.isEmpty(logo)) {
                        Tools.displayImage(holder.img_area_city_left, 0, logo);
                    } else {
                        // Clearing the image keeps a recycled row from showing the previous city's
                        // logo.
                        holder.img_area_city_left.setImageDrawable(null);
                    }
                    holder.tv_area_city_left.setText(lname);
                    holder.tv_area_city_left.setTag(left);
                    if (item.size() > 1) {
                        Map<String, Object> right = item.get(1);
                        String rname = (String) right.get("name");
                        holder.tv_area_city_right.setText(rname);
                        holder.tv_area_city_right.setTag(right);
                        String rlogo = (String) right.get("logo");
                        if (!TextUtils.isEmpty(rlogo)) {
                            Tools.displayImage(holder.img_area_city_right, 0, rlogo);
                        } else {
                            holder.img_area_city_right.setImageDrawable(null);
                        }
                    } else {
                        // With only one city, the right slot is blanked and its tag set to null,
                        // so onClick ignores taps on it; for example, an item list of size 1 shows
                        // only the left city.
                        holder.tv_area_city_right.setText("");
                        holder.tv_area_city_right.setTag(null);
                        holder.img_area_city_right.setImageDrawable(null);
                    }
                }
            }
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is a country map or a city map; null comes from an empty right slot.
        Map<String, Object> map = (Map<String, Object>) v.getTag();
        if (map != null) {
            // 点击了item需要跳转
            int areaId = (Integer) map.get("id");
            String areaName = (String) map.get("name");
            Intent i = new Intent(context, MessageListActivity.class);
            i.putExtra("areaId", areaId);
            i.putExtra("areaName", areaName);
            context.startActivity(i);
        }
    }

    /**
     * Caches a row's views; vCity and vCountry are the containers toggled per type, and chau is
     * the heading text.
     */
    class ViewHolder {
        TextView chau;
        TextView tv_area_country;
        TextView tv_area_city_left;
        TextView tv_area_city_right;

        ImageView img_area_country;
        ImageView img_area_city_left;
        ImageView img_area_city_right;

        View vCity;
        View vCountry;
    }

}
