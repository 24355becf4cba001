/*
 * Robolectric tests cover both recommend list styles, RecommendListActivity1 and
 * RecommendListActivity2, against the stub server. launch() runs before each test and waits for
 * the cache table. open() then stores the activity and its list in fields that rows, row, rowView,
 * header and popup read. The second test also checks that a first page loaded online shows again
 * offline, and that a list never loaded stays empty.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.stub.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RecommendListActivityTest extends AppTest {

    /**
     * Both are set by open(), so the helpers work only after it has run.
     */
    private Activity activity;
    private ListView list;

    /** Launches as the app does, which creates the cache table. */
    @Before
    public void launch() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        until(() -> UserKeeper.hasDB(context) == 1);
    }

    /** Style 0: header and paged messages; a row opens its message; the popup unstars the starred list and shares it. */
    @Test
    public void styleOneShowsPagedMessagesStarsAndShares() throws Exception {
        // Recommend 0 gets eleven message ids in a fixed order, and the rows follow that order.
        // The first page holds ten, the footer loads the eleventh, id 3 leads and id 11 comes
        // last.
        StubServer.list("recommends").get(0).put("messageIds", new ArrayList<>(List.of(3, 4, 8, 1, 2, 5, 6, 7, 9, 10, 11)));
        signIn(1, "旅行的猫");
        open(RecommendListActivity1.class, 1);
        until(() -> rows() == 10);
        assertEquals("避开人潮的京都寺庙路线", header(R.id.tv_recommend));
        assertTrue(row(0).startsWith("清水寺"));
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.xlistview_footer_content).performClick();
        until(() -> rows() == 11);
        assertTrue(row(10).startsWith("尼斯"));

        // Positions 0 and 1 are headers, so position 2 is id 3 and position 3 is id 4, the id the
        // detail screen receives.
        list.performItemClick(null, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(null, 3, 3);
        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(4, message.getIntExtra("id", 0));

        // List 1 is starred on open (star7). Each tap waits for the icon to flip and then checks
        // the recommend-kind favourite count, 0 and then 1.
        Button star = (Button) popup().findViewById(R.id.btn_fav);
        assertEquals(R.drawable.star7, shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId());
        star.performClick();
        until(() -> shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.star6);
        assertEquals(0, recommendFavs());
        star.performClick();
        until(() -> shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.star7);
        assertEquals(1, recommendFavs());

        popup().findViewById(R.id.btn_share).performClick();
        assertEquals(List.of("「有用」：", "「有用」：http://m.tripapp.example/r/1", "http://m.tripapp.example/r/1"),
                shared(ShadowDialog.getLatestDialog()));
    }

    /** Style 1: its own rows open their message; signed out the star only says so; both styles closed before a failed load; offline the cached first page shows, an uncached list stays empty. */
    @Test
    public void styleTwoShowsCachedPageOffline() {
        open(RecommendListActivity2.class, 2);
        until(() -> rows() == 4);
        // The like view of the first row in style 1 shows 30.
        assertEquals("30", ((TextView) rowView(0).findViewById(R.id.tv_like)).getText().toString());
        popup().findViewById(R.id.btn_fav).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // The five stub favourites are unchanged, so the signed-out tap stored nothing.
        assertEquals(5, StubServer.list("favs").size());
        // Both styles are destroyed before the held requests are delivered, so their failure
        // callbacks reach finished activities and must not throw.
        List<Runnable> held = holdRequests();
        Robolectric.buildActivity(RecommendListActivity1.class, new Intent().putExtra("id", 1)).setup().destroy();
        Robolectric.buildActivity(RecommendListActivity2.class, new Intent().putExtra("id", 2)).setup().destroy();
        deliver(held, true);

        // With no active network, the reopened list must come from what the first open cached.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        StubServer.reset(false);
        open(RecommendListActivity2.class, 2);
        // The offline toast appears, yet the four rows and the header title come back from the
        // cache.
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertEquals(4, rows());
        assertEquals("从大阪到曼谷的街头小吃", header(R.id.tv_recommend));
        assertTrue(row(3).startsWith("罗马"));
        // Positions 0 and 1 are headers, so position 5 is row 3, which opens message 13.
        list.performItemClick(null, 5, 5);
        assertEquals(13, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));
        // List 3 was never loaded online, so nothing is cached for it and it stays empty.
        open(RecommendListActivity2.class, 3);
        assertEquals(0, rows());
    }

    private void open(Class<? extends Activity> style, int id) {
        activity = Robolectric.buildActivity(style, new Intent(context, style).putExtra("id", id)).setup().get();
        list = (ListView) activity.findViewById(R.id.list_message);
    }

    private long recommendFavs() {
        return StubServer.list("favs").stream().filter(f -> "recommendId".equals(f.get("kind"))).count();
    }

    private String header(int id) {
        // Position 1 of the full adapter is the recommend header.
        return ((TextView) list.getAdapter().getView(1, null, list).findViewById(id)).getText().toString();
    }

    private int rows() {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private View rowView(int i) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
    }

    private String row(int i) {
        return ((TextView) rowView(i).findViewById(R.id.tv_message_content)).getText().toString();
    }

    private View popup() {
        // The more button is clicked on every call, so each use opens the popup again before its
        // content view is returned.
        activity.findViewById(R.id.btn_more).performClick();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }
}
