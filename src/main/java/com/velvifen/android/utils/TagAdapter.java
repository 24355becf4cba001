/*
 * Lists first-level tags by name for the tag filter and paints the selected row in a color that
 * depends on the theme. The owner sets the selected index, and each getView call compares it with
 * the row's position.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvifen.android.R;

import java.util.List;
import java.util.Map;

/**
 * 标签筛选左侧一级标签，选中行换背景色
 */
public class TagAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> data;
    /**
     * -1 matches no row, so nothing is highlighted until a position is set.
     */
    private int selectedPosition = -1;
    int selectColor;

    public TagAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
        // The highlight color is fixed at construction: tag_item_1 under the light theme,
        // tag_item_2 under any other.
        selectColor = context.getResources().getColor(
                UserKeeper.getTheme(context) == R.style.AppTheme_Light ? R.color.tag_item_1 : R.color.tag_item_2);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index; rows show the new color the next time getView runs, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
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
            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_item_left, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.tv_name);
        name.setText((String) data.get(position).get("name"));
        // The background is set on every bind because a recycled row may still carry the previous
        // row's highlight.
        convertView.setBackgroundColor(position == selectedPosition ? selectColor : Color.TRANSPARENT);
        return convertView;
    }

}
