/*
 * Checks the areas page of the main screen: rows of continents, countries and city pairs, plus a
 * hot-destination grid. It also covers taps that open area message lists, image clearing when a
 * row view is reused, the search button, and the cached page shown offline. The static helpers
 * texts, shown and text flatten the visible TextView texts of a view tree into strings, and
 * FavFragmentTest reuses them.
 */
package com.velvifen.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.activity.MessageListActivity;
import com.velvifen.android.activity.SearchActivity;
import com.velvifen.android.utils.Tools;
import com.velvifen.stub.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AreaFragmentTest extends AppTest {

    /**
     * One entry per data row as texts returns it: each row's visible texts joined by spaces, so a
     * city pair appears as two names in one entry.
     */
    static final List<String> PAGE = List.of("亚洲", "日本", "东京 京都", "大阪", "泰国", "曼谷 清迈", "中国", "北京 上海", "杭州", "欧洲", "法国", "巴黎 尼斯", "意大利", "罗马 米兰");

    /**
     * What shown returns for the laid-out list: the hot grid's heading and cities, then only the
     * first rows that fit on screen.
     */
    static final String SCREEN = "热门目的地 东京 京都 曼谷 巴黎 罗马 大阪 清迈 尼斯 亚洲 日本 东京 京都";

    /** Areas page: continents, countries, city pairs and hot grid; taps open area lists, a reused city row drops images it no longer has, search opens search; offline the cached page shows. */
    @Test
    public void areasShowOpenTheirListsAndComeFromCacheOffline() throws Exception {
        Tools.mergeDB(context);
        StubServer.list("areas").stream().filter(a -> a.get("id").equals(133)).findFirst().get().put("logo", "");
        MainActivity main = openAreas();
        // The areas page is the fragment tagged m3, reached through btn_menu_message.
        View page = main.getSupportFragmentManager().findFragmentByTag("m3").getView();
        ListView list = (ListView) page.findViewById(R.id.list_message);
        until(() -> !texts(list).isEmpty());
        assertEquals(PAGE, texts(list));
        assertTrue(shown(list).contains(SCREEN));
        // Position 1 here counts header views, and that row holds the hot grid.
        GridView hot = (GridView) list.getAdapter().getView(1, null, list).findViewById(R.id.gridView);
        assertEquals(List.of("东京", "京都", "曼谷", "巴黎", "罗马", "大阪", "清迈", "尼斯"), texts(hot));

        // Grid position 3 is 巴黎, the fourth hot city, so area 201 opens.
        hot.performItemClick(null, 3, 3);
        assertOpened(main, 201, "巴黎");
        // Row 2 is the pair 东京 京都; its right half opens 京都, area 102.
        row(list, 2).findViewById(R.id.tv_area_city_right).performClick();
        assertOpened(main, 102, "京都");
        row(list, 1).findViewById(R.id.tv_area_country).performClick();
        assertOpened(main, 11, "日本");
        // Row 3 holds the single city 大阪, so its empty right half opens nothing.
        row(list, 3).findViewById(R.id.tv_area_city_right).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        View reused = row(list, 2);
        ImageView left = reused.findViewById(R.id.img_area_city_left);
        ImageView right = reused.findViewById(R.id.img_area_city_right);
        // The reuse check below only means something once both city images of the pair row have
        // been set.
        until(() -> left.getDrawable() != null && right.getDrawable() != null);
        // Rebinding the same view with data row 8, the single city 杭州, must leave neither old
        // image behind.
        list.getAdapter().getView(list.getHeaderViewsCount() + 8, reused, list);
        assertNull(left.getDrawable());
        assertNull(right.getDrawable());
        page.findViewById(R.id.btn_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the next page load falls back to the cache and toasts the network
        // error.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = openAreas();
        ListView cached = (ListView) offline.getSupportFragmentManager().findFragmentByTag("m3").getView().findViewById(R.id.list_message);
        until(() -> !texts(cached).isEmpty());
        assertEquals(PAGE, texts(cached));
        assertTrue(shown(cached).contains(SCREEN));
        assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    private MainActivity openAreas() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_menu_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void assertOpened(MainActivity main, int areaId, String name) {
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(areaId, i.getIntExtra("areaId", 0));
        assertEquals(name, i.getStringExtra("areaName"));
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    /**
     * Fresh item views are built for every adapter position, header and footer views excluded for
     * lists, so rows off screen are covered too, unlike shown.
     */
    static List<String> texts(AdapterView<?> view) {
        int from = view instanceof ListView ? ((ListView) view).getHeaderViewsCount() : 0;
        int to = view.getCount() - (view instanceof ListView ? ((ListView) view).getFooterViewsCount() : 0);
        Adapter a = view.getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = from; i < to; i++) {
            StringBuilder b = new StringBuilder();
            text(a.getView(i, null, view), b);
            r.add(b.toString().trim());
        }
        return r;
    }

    /** The texts the laid-out view shows once the pending frames have run. */
    static String shown(View v) {
        // The 100 ms advance lets pending layout frames run; only children actually laid out are
        // walked, so off-screen rows are missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StringBuilder b = new StringBuilder();
        text(v, b);
        return b.toString().trim();
    }

    private static void text(View v, StringBuilder b) {
        // A hidden or gone view is skipped with its whole subtree. Empty TextViews add nothing,
        // and buttons count as TextViews, so their labels appear.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) b.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), b);
    }
}
