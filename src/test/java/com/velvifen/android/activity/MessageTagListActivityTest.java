/*
 * A Robolectric test follows a tag from an area list row into MessageTagListActivity, against the
 * stub server. It then exercises the tag list's sort popup, area popup, the star and share in the
 * more popup, and row taps. It reuses the static awaitRows and latestPopup from
 * MessageListActivityTest, so waits and popup lookups behave the same way there and here.
 */
package com.velvifen.android.activity;

import static com.velvifen.android.activity.MessageListActivityTest.awaitRows;
import static com.velvifen.android.activity.MessageListActivityTest.latestPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.utils.Tools;
import com.velvifen.stub.StubServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessageTagListActivityTest extends AppTest {

    /** A row's tag opens the tag list: sorts (location sent), area popup, star (signed out, then in), share, detail. */
    @Test
    public void tagListSortsSwitchesAreaStarsAndOpensDetail() throws Exception {
        Tools.mergeDB(context);
        // Message 30 shares area 101 and tag 21 with one other row, but it is newer, has
        // usefulCount 30 and lies away from the fix below. The new and user sorts put it first,
        // while the distance sort puts it second.
        StubServer.list("messages").add(new HashMap<>(Map.of("id", 30, "userId", 2, "areaIds", List.of(101), "tagIds", List.of(21),
                "content", "埼玉到东京坐JR埼京线", "createTime", "2015-08-01 10:00:00", "usefulCount", 30, "lat", 35.86, "lng", 139.65)));
        // With this fix, the distance sort keeps the 东京地铁 row ahead of message 30.
        Location shinjuku = new Location(LocationManager.GPS_PROVIDER);
        shinjuku.setLatitude(35.6896);
        shinjuku.setLongitude(139.7006);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, shinjuku);

        MessageListActivity area = Robolectric.buildActivity(MessageListActivity.class,
                new Intent(context, MessageListActivity.class).putExtra("areaId", 101).putExtra("areaName", "东京")).setup().get();
        awaitRows(area, 3, "一兰拉面");
        ListView areaList = area.findViewById(R.id.list_message);
        // This is position 3 of the full adapter, headers included; the first child of the row's
        // tag container is the tag that gets opened.
        View row = areaList.getAdapter().getView(3, null, areaList);
        ((ViewGroup) row.findViewById(R.id.btn_txt_tag)).getChildAt(0).performClick();
        Intent intent = shadowOf(area).getNextStartedActivity();
        assertEquals(MessageTagListActivity.class.getName(), intent.getComponent().getClassName());

        // The captured intent is replayed unchanged, so the tag activity gets exactly what the row
        // sent.
        MessageTagListActivity tag = Robolectric.buildActivity(MessageTagListActivity.class, intent).setup().get();
        awaitRows(tag, 2, "东京地铁");
        // The title is the tag name prefixed with #.
        assertEquals("#地铁", tag.title.getText().toString());
        tag.btnSort.performClick();
        View sort = latestPopup().getContentView();
        sort.findViewById(R.id.btn_sort_new).performClick();
        awaitRows(tag, 2, "埼玉");
        tag.btnSort.performClick();
        sort.findViewById(R.id.btn_sort_distance).performClick();
        awaitRows(tag, 2, "东京地铁");
        tag.btnSort.performClick();
        sort.findViewById(R.id.btn_sort_user).performClick();
        awaitRows(tag, 2, "埼玉");

        tag.btnArea.performClick();
        ListView areas = latestPopup().getContentView().findViewById(R.id.scroll);
        // Only two areas are offered. Item 1 switches to 巴黎, which leaves one row and renames the
        // area button.
        assertEquals(2, areas.getAdapter().getCount());
        areas.performItemClick(null, 1, 1);
        awaitRows(tag, 1, "巴黎地铁");
        assertEquals("巴黎", tag.btnArea.getText().toString());

        tag.findViewById(R.id.btn_more).performClick();
        View more = latestPopup().getContentView();
        // The more popup in the tag list hides the add button.
        assertEquals(View.GONE, more.findViewById(R.id.btn_add).getVisibility());
        Button star = more.findViewById(R.id.btn_fav);
        assertEquals(R.drawable.star6, shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId());
        star.performClick();
        // Signed out, the star tap only shows the tip_not_login toast. Signing in afterwards is
        // enough for the next tap to store the favourite, so the sign-in state is read when the
        // star is tapped.
        assertEquals(tag.getString(R.string.tip_not_login), ShadowToast.getTextOfLatestToast());
        signIn(1, "旅行的猫");
        star.performClick();
        // A non-null favTag marks the starred state, and the favourite is stored with kind tagId
        // and id 21.
        until(() -> star.getTag(R.id.favTag) != null);
        assertEquals(R.drawable.star7, shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId());
        assertTrue(StubServer.list("favs").stream().anyMatch(f -> "tagId".equals(f.get("kind")) && f.get("id").equals(21)));

        more.findViewById(R.id.btn_share).performClick();
        // The title part is empty after the prefix, and the link carries tag id 21.
        assertEquals(List.of("「有用」：", "「有用」：http://m.tripapp.example/g/21", "http://m.tripapp.example/g/21"),
                shared(ShadowDialog.getLatestDialog()));

        ListView lv = tag.findViewById(R.id.list_message);
        lv.performItemClick(null, 0, 0);
        // Position 0 is a header and starts nothing; position 1 is the first message row, id 10.
        assertNull(shadowOf(tag).getNextStartedActivity());
        lv.performItemClick(null, 1, 1);
        Intent detail = shadowOf(tag).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(10, ((SerializableMap) detail.getSerializableExtra("map")).getMap().get("id"));
    }
}
