/*
 * Supplies ViewPager pages, one per map in the list, each an inflated viewpager_item showing the
 * map's title and, when present, its logo. The page image carries its map as tag and the adapter
 * is its click listener, so onClick reads that map back and starts MessageListActivity for its
 * areaId and title. isInfiniteLoop is only stored and returned here, and getCount reports the list
 * size either way.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvifen.android.R;
import com.velvifen.android.activity.MessageListActivity;

import java.util.List;
import java.util.Map;

public class VFragmentPagerAdapter extends PagerAdapter implements  View.OnClickListener {

    List<Map<String, Object>> data;
    private LayoutInflater inflater;
    Context context;
    boolean isInfiniteLoop;

    public VFragmentPagerAdapter(final Context context, List<Map<String, Object>> data, LayoutInflater inflater) {
        this.data = data;
        this.inflater = inflater;
        this.context = context;
        this.isInfiniteLoop = false;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public boolean isInfiniteLoop() {
        return this.isInfiniteLoop;
    }

    /**
     * Returns this so the setting can be chained onto construction.
     */
    public VFragmentPagerAdapter setInfiniteLoop(boolean value) {
        this.isInfiniteLoop = value;
        return this;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the inflated view itself, so a page matches
        // only its own view.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added for this page.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The container supplies layout params but attachToRoot is false, so the view is added
        // explicitly below at index 0.
        View item = inflater.inflate(R.layout.viewpager_item, container, false);
        assert item != null;
        ImageView imageView = (ImageView) item.findViewById(R.id.img_area_logo);
        TextView areaName = (TextView) item.findViewById(R.id.tv_area_name);
        Map<String, Object> map = data.get(position);
        String title = (String) map.get("title");
        String logo = (String) map.get("logo");
        // A blank logo leaves the image view without a loaded picture while the title is still
        // shown.
        if (!StringUtils.isBlank(logo)) {
            Tools.displayImage(imageView, 0, logo);
        }
        areaName.setText(title);
        imageView.setTag(map);
        imageView.setOnClickListener(this);
        container.addView(item,0);
        return item;
    }

    @Override
    public void onClick(View v) {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) (v.getTag());
        Intent i = new Intent(context, MessageListActivity.class);
        // The map's title is sent as areaName, where TopicAdapter reads an areaName key instead.
        i.putExtra("areaId", (Integer) (map.get("areaId")));
        i.putExtra("areaName", (String) map.get("title"));
        context.startActivity(i);
    }
}
