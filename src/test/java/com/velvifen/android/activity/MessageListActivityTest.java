/*
 * A Robolectric test walks MessageListActivity against the stub server. It covers paging, the
 * sorts, sub-tag chips, the tag and area popups, the more popup, and starting offline. start()
 * builds the activity for an area id. awaitRows polls rows(), which reads each row's content text
 * from the wrapped adapter, until both the count and the first row match. latestPopup, awaitRows
 * and rows are static so that MessageTagListActivityTest can reuse them on its own activity.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.utils.Tools;
import com.velvifen.stub.StubServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessageListActivityTest extends AppTest {

    /** Pages, sorts (location sent), sub-tag chips, tag and area popups, star round trip, share, send, detail, closed before a failed load, offline the last loaded first page. */
    @Test
    public void areaListPagesFiltersSortsStarsAndCaches() throws Exception {
        Tools.mergeDB(context);
        signIn(1, "旅行的猫");
        // Six extra area-103 messages by user 2 give the area-11 list a second page. It shows 10
        // rows first and 11 after the footer click, and the eleventh row is one of these.
        for (int i = 0; i < 6; i++) {
            Map<String, Object> m = new HashMap<>(Map.of("id", 20 + i, "userId", 2, "areaIds", List.of(103), "tagIds", List.of(),
                    "content", "大阪补充" + i, "createTime", "2014-01-0" + (i + 1) + " 10:00:00"));
            StubServer.list("messages").add(m);
        }
        // A last known GPS fix gives the distance sort a position to measure from; with it, the
        // row starting with 清水寺 comes first.
        Location kyoto = new Location(LocationManager.GPS_PROVIDER);
        kyoto.setLatitude(34.995);
        kyoto.setLongitude(135.785);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, kyoto);

        MessageListActivity list = start(11);
        awaitRows(list, 10, "一兰拉面");
        assertEquals("日本", list.title.getText().toString());
        ListView lv = list.findViewById(R.id.list_message);
        ListAdapter wrapper = lv.getAdapter();
        // The footer is the last position of the full adapter; clicking its content loads the next
        // page.
        wrapper.getView(wrapper.getCount() - 1, null, lv).findViewById(R.id.xlistview_footer_content).performClick();
        awaitRows(list, 11, "一兰拉面");
        assertTrue(rows(list).get(10).startsWith("大阪补充"));

        list.btnSort.performClick();
        // The content view is taken only once and clicked again after each reopen, which relies on
        // the sort popup keeping the same view.
        View sort = latestPopup().getContentView();
        sort.findViewById(R.id.btn_sort_new).performClick();
        awaitRows(list, 10, "大阪道顿堀");
        list.btnSort.performClick();
        sort.findViewById(R.id.btn_sort_user).performClick();
        awaitRows(list, 10, "东京地铁");
        list.btnSort.performClick();
        sort.findViewById(R.id.btn_sort_distance).performClick();
        awaitRows(list, 10, "清水寺");

        // The chips under the header show each sub-tag with its row count. Tapping one filters to
        // that tag, and the tag button then shows the name without the count.
        assertEquals("拉面(1)", ((Button) list.mHeader.getChildAt(0)).getText().toString());
        Button subway = (Button) list.mHeader.getChildAt(4);
        assertEquals("地铁(1)", subway.getText().toString());
        subway.performClick();
        awaitRows(list, 1, "东京地铁");
        assertEquals("地铁", list.btnTag.getText().toString());

        list.btnTag.performClick();
        View tags = latestPopup().getContentView();
        ListView left = tags.findViewById(R.id.list_left);
        // Left item 1 filters by a parent tag (2 rows) and fills the right list with 3 entries.
        // Right item 1 then narrows the list to 1 row and renames the tag button.
        left.performItemClick(null, 1, 1);
        awaitRows(list, 2, "大阪道顿堀");
        ListView right = tags.findViewById(R.id.list_right);
        assertEquals(3, right.getAdapter().getCount());
        right.performItemClick(null, 1, 1);
        awaitRows(list, 1, "大阪道顿堀");
        assertEquals("街头小吃", list.btnTag.getText().toString());

        list.btnArea.performClick();
        ListView areas = latestPopup().getContentView().findViewById(R.id.scroll);
        assertEquals(4, areas.getAdapter().getCount());
        // Picking area item 1 changes the title to that area and resets the tag button to 全部.
        areas.performItemClick(null, 1, 1);
        awaitRows(list, 2, "一兰拉面");
        assertEquals("东京", list.title.getText().toString());
        assertEquals("全部", list.btnTag.getText().toString());

        list.btnMore.performClick();
        View more = latestPopup().getContentView();
        Button star = more.findViewById(R.id.btn_fav);
        // The area is starred on open and shows star7. After the tap, favTag is cleared, no area
        // favourite remains and the icon becomes star6.
        assertEquals(R.drawable.star7, shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId());
        star.performClick();
        until(() -> star.getTag(R.id.favTag) == null);
        assertTrue(StubServer.list("favs").stream().noneMatch(f -> "areaId".equals(f.get("kind"))));
        assertEquals(R.drawable.star6, shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId());

        more.findViewById(R.id.btn_add).performClick();
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), send.getComponent().getClassName());
        // The send screen gets the current area, 101, not the area id the activity was started
        // with.
        assertEquals(101, send.getIntExtra("areaId", 0));
        assertEquals("东京", send.getStringExtra("areaName"));
        more.findViewById(R.id.btn_share).performClick();
        assertEquals(List.of("「有用」：【东京】的旅行贴士", "「有用」：【东京】的旅行贴士http://m.tripapp.example/a/101",
                "http://m.tripapp.example/a/101"), shared(ShadowDialog.getLatestDialog()));

        // Position 3 counts the headers. The detail screen receives the whole row as a
        // SerializableMap, here with message id 1.
        lv.performItemClick(null, 3, 3);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, ((SerializableMap) detail.getSerializableExtra("map")).getMap().get("id"));
        List<Runnable> held = holdRequests();
        // Requests from this activity are held until after destroy(), so the failed responses
        // reach a finished activity and must not throw.
        Robolectric.buildActivity(MessageListActivity.class, new Intent(context, MessageListActivity.class).putExtra("areaId", 11)).setup().destroy();
        deliver(held, true);

        // With no active network, area 11 still shows ten rows, led by the same row as the
        // distance-sorted page. Area 12 is never loaded in this test, so it shows none.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MessageListActivity offline = start(11);
        assertEquals(10, rows(offline).size());
        assertTrue(rows(offline).get(0).startsWith("清水寺"));
        MessageListActivity empty = start(12);
        assertEquals(0, rows(empty).size());
        // On an empty list the area button only shows the no_more toast and opens nothing.
        empty.btnArea.performClick();
        assertEquals(empty.getString(R.string.no_more), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    private MessageListActivity start(int areaId) {
        // areaName is always 日本, so the title starts as that whatever the area id is.
        Intent intent = new Intent(context, MessageListActivity.class).putExtra("areaId", areaId).putExtra("areaName", "日本");
        return Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
    }

    static PopupWindow latestPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Asserting isShowing catches a tap that did not open the popup.
        assertTrue(popup.isShowing());
        return popup;
    }

    static void awaitRows(Activity activity, int count, String first) {
        // Checking both the count and the first row tells a reloaded list apart from a stale one
        // of the same size.
        until(() -> rows(activity).size() == count && rows(activity).get(0).startsWith(first));
    }

    /** Contents of the message rows the list shows. */
    static List<String> rows(Activity activity) {
        ListView lv = activity.findViewById(R.id.list_message);
        // Positions in the wrapped adapter skip the headers and the footer, so index 0 is the
        // first message row.
        ListAdapter adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            r.add(((TextView) adapter.getView(i, null, lv).findViewById(R.id.tv_message_content)).getText().toString());
        }
        return r;
    }
}
