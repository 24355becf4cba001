/*
 * Grid adapter for place names whose cells show a delete mark when the row's "delete" value is the
 * integer 1. Views are inflated once and reused through a ViewHolder kept in the view's tag. Every
 * getView therefore sets both the text and the mark's visibility, overwriting the recycled state.
 * getItem returns the position rather than the row.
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
 * 收藏/热门目的地格子：名称，编辑模式（delete==1）显示删除标记
 */
public class GridAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> data;

    public GridAdapter(Context context, List<Map<String, Object>> data) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_fav_grid, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_fav_area_name);
            holder.delete = convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText((String) map.get("name"));
        // 热门目的地没有delete
        holder.delete.setVisibility(Integer.valueOf(1).equals(map.get("delete")) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Cached child views of one cell, stored as the cell's tag.
     */
    class ViewHolder {
        TextView name;
        View delete;
    }

}
