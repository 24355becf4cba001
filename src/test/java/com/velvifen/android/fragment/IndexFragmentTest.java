/*
 * Exercises the first screen after the splash. The first tab lists messages under a header of area
 * banners, a tag picture and country buttons. It pages forward from its footer, reloads from the
 * top button and falls back to its cached first page offline. Its rows and adverts open screens
 * chosen by their content, and like buttons count up on the stub. The second tab lists
 * recommendations under rows of tag buttons; startMain runs the database merge and splash intent
 * first.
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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.activity.AboutActivity;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.activity.MessageDetailActivity;
import com.velvifen.android.activity.MessageListActivity;
import com.velvifen.android.activity.MessageTagListActivity;
import com.velvifen.android.activity.RecommendListActivity1;
import com.velvifen.android.activity.RecommendListActivity2;
import com.velvifen.android.activity.TopicDetailActivity;
import com.velvifen.android.activity.WelcomeActivity;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.stub.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class IndexFragmentTest extends AppTest {

    /**
     * Content of the stub message expected on the first row.
     */
    private static final String NEWEST = "米兰到威尼斯坐Frecciarossa高铁两个半小时，提前买票有折扣。";

    /** First tab: messages under banners, tag picture and country buttons; further pages, reload (a reused row drops tags the new message lacks), and offline the last loaded first page. */
    @Test
    public void firstTabListsMessagesWithHeaderPagesReloadsAndShowsCacheOffline() {
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.list_index);
        // The first page holds 11 data rows once loaded.
        until(() -> rows(list) == 11);
        assertEquals(View.GONE, main.findViewById(R.id.list_topic).getVisibility());
        assertEquals(NEWEST, text(row(list, 0), R.id.tv_message_content));

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Banner pages are located by area name, since the pager's children need not follow
        // adapter order.
        Intent banner = opens(clicked(main, page(pager, "巴黎").findViewById(R.id.img_area_logo)), MessageListActivity.class);
        assertEquals(201, banner.getIntExtra("areaId", 0));
        assertEquals("巴黎", banner.getStringExtra("areaName"));
        assertEquals(1, opens(clicked(main, main.findViewById(R.id.img_tag_logo)), RecommendListActivity1.class).getIntExtra("id", 0));

        ViewGroup countries = (ViewGroup) main.findViewById(R.id.scroll_country);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < countries.getChildCount(); i++) names.add(((TextView) countries.getChildAt(i)).getText().toString());
        // Five country buttons, then a last 更多 button that leads to another screen.
        assertEquals(List.of("日本", "泰国", "法国", "意大利", "中国", "更多"), names);
        Intent country = opens(clicked(main, countries.getChildAt(1)), MessageListActivity.class);
        assertEquals(12, country.getIntExtra("areaId", 0));
        assertEquals("泰国", country.getStringExtra("areaName"));

        // The last adapter position is the footer; clicking its content asks for the next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.xlistview_footer_content).performClick();
        // Four more rows arrive, so the last data row is index 14.
        until(() -> rows(list) == 15);
        assertEquals("东京地铁换乘很复杂，买一张西瓜卡(Suica)，JR和地铁都能刷，还能在便利店付款。", text(row(list, 14), R.id.tv_message_content));

        // A copy of the first stub message with a new id, no tags and a later creation time, so it
        // comes first on reload.
        Map<String, Object> fresh = new HashMap<>(StubServer.list("messages").get(0));
        fresh.putAll(Map.of("id", 15, "content", "新干线自由席不用预约", "tagIds", List.of(), "createTime", "2015-08-01 10:00:00"));
        StubServer.list("messages").add(fresh);
        // The top button reloads the first page, replacing the paged rows rather than appending,
        // and must not add banner pages twice.
        main.findViewById(R.id.btn_top).performClick();
        until(() -> rows(list) == 11 && "新干线自由席不用预约".equals(text(row(list, 0), R.id.tv_message_content)));
        assertEquals(3, pager.getAdapter().getCount());
        View reused = row(list, 2);
        // Row 2 had tag buttons; rebinding it with the tagless new first row must empty its tag
        // container.
        list.getAdapter().getView(list.getHeaderViewsCount(), reused, list);
        assertEquals(0, ((ViewGroup) reused.findViewById(R.id.btn_txt_tag)).getChildCount());

        // With the stub reset and no network, the reload can only come from the cache, which holds
        // the page loaded just above.
        StubServer.reset(false);
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.btn_top).performClick();
        until(() -> "新干线自由席不用预约".equals(text(row(list, 0), R.id.tv_message_content)));
        assertEquals(11, rows(list));
        assertEquals(main.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

        // The 更多 button switches the main screen to the areas fragment, tag m3.
        clicked(main, countries.getChildAt(countries.getChildCount() - 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("m3").isVisible());
    }

    /** A message row opens its detail, an advert what its type names, the header nothing; a row's like counts up. */
    @Test
    public void rowsOpenMessagesAndAdvertsByTypeAndLikeCountsUp() {
        List<Map<String, Object>> ads = StubServer.list("adverts");
        // Adverts are inserted with types 5, 2, 0, 1 and listed in reverse, so rows 1 to 4 hold
        // types 1, 0, 2 and 5.
        ads.add(advert(5, "messageId", 3));
        ads.add(advert(2, "areaId", 101, "tagId", 11));
        ads.add(advert(0, "url", "http://m.tripapp.example/ad.html"));
        ads.add(advert(1, "url", "http://www.tripapp.example/"));
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.list_index);
        until(() -> rows(list) == 15);

        Intent message = opens(tap(main, list, 0), MessageDetailActivity.class);
        assertEquals(14, ((SerializableMap) message.getSerializableExtra("map")).getMap().get("id"));
        // Type 1 hands its url to a plain view intent, while type 0 opens it inside AboutActivity
        // with the advert name.
        Intent web = tap(main, list, 1);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.tripapp.example/", web.getDataString());
        Intent about = opens(tap(main, list, 2), AboutActivity.class);
        assertEquals("http://m.tripapp.example/ad.html", about.getStringExtra("url"));
        assertEquals("广告", about.getStringExtra("name"));
        // Type 2 carries both an area and a tag into the message list.
        Intent area = opens(tap(main, list, 3), MessageListActivity.class);
        assertEquals(101, area.getIntExtra("areaId", 0));
        assertEquals(11, area.getIntExtra("tagId", 0));
        assertEquals(3, opens(tap(main, list, 4), MessageDetailActivity.class).getIntExtra("id", 0));
        assertEquals(1, opens(tap(main, list, 5), TopicDetailActivity.class).getIntExtra("id", 0));
        // Raw position 1 lies among the header views, so it opens nothing.
        list.performItemClick(null, 1, 0);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Two rows from separate bound views; both likes are sent before either count is checked.
        View first = row(list, 0), second = row(list, 6);
        assertEquals("2", text(first, R.id.tv_like));
        first.findViewById(R.id.btn_like).performClick();
        second.findViewById(R.id.btn_like).performClick();
        until(() -> "3".equals(text(first, R.id.tv_like)) && "7".equals(text(second, R.id.tv_like)));
        // The row-0 message is the stub's entry at index 13, so its stored like count becomes 3.
        assertEquals(3, StubServer.list("messages").get(13).get("likeCount"));
    }

    /** Second tab, chosen while the first reloads: recommendations under tag rows, alone on screen; a recommendation opens the list of its style, a tag its tag list; offline its cached page. */
    @Test
    public void secondTabListsRecommendationsUnderTagRows() {
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.list_topic);
        // The first load completes before the reload starts, so the tab switch below happens while
        // that reload is pending.
        until(() -> rows((ListView) main.findViewById(R.id.list_index)) == 11);
        main.findViewById(R.id.btn_top).performClick();
        main.findViewById(R.id.btn_topic).performClick();
        // The tab shows three recommendation rows, and the message list is hidden rather than
        // shown beside it.
        until(() -> rows(list) == 3);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list_index).getVisibility());
        assertEquals("亚洲街头美食", text(row(list, 1), R.id.tv_title));

        ViewGroup tagRows = (ViewGroup) main.findViewById(R.id.layout_tag);
        // Four rows of tag buttons; the first child of the first row is 拉面.
        assertEquals(4, tagRows.getChildCount());
        TextView ramen = (TextView) ((ViewGroup) tagRows.getChildAt(0)).getChildAt(0);
        assertEquals("拉面", ramen.getText().toString());
        Intent tag = opens(clicked(main, ramen), MessageTagListActivity.class);
        assertEquals(11, tag.getIntExtra("tagId", 0));
        // The tag's name travels in the areaName extra.
        assertEquals("拉面", tag.getStringExtra("areaName"));

        // Which list activity opens depends on the recommendation's style: 1 for the first row, 2
        // for the second.
        assertEquals(1, opens(tap(main, list, 0), RecommendListActivity1.class).getIntExtra("id", 0));
        assertEquals(2, opens(tap(main, list, 1), RecommendListActivity2.class).getIntExtra("id", 0));
        list.performItemClick(null, 1, 0);
        assertNull(shadowOf(main).getNextStartedActivity());

        // offline the cached first page is the recommendations, not the overtaken first-tab reply
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.btn_topic).performClick();
        assertEquals(3, rows(list));
    }

    private MainActivity startMain() {
        // Runs the splash first, so the database is merged and its started intent, with any
        // extras, becomes MainActivity's intent.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        until(() -> UserKeeper.hasDB(context) == 1);
        // Advancing two seconds releases the splash's delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    private static Map<String, Object> advert(int type, Object... keyValues) {
        // A HashMap copy, since Map.of is immutable and the extra pairs are put afterwards.
        Map<String, Object> ad = new HashMap<>(Map.of("type", type, "name", "广告", "logo", "https://api.example/img/ad.png"));
        // Extra arguments are read as key, value pairs.
        for (int i = 0; i < keyValues.length; i += 2) ad.put((String) keyValues[i], keyValues[i + 1]);
        return ad;
    }

    private static int rows(ListView list) {
        // Data rows only: headers and footers are subtracted.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Intent tap(MainActivity main, ListView list, int i) {
        // Passes the bound row view, the raw position including headers and the row index as id,
        // as a real tap would.
        list.performItemClick(row(list, i), i + list.getHeaderViewsCount(), i);
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent clicked(MainActivity main, View v) {
        v.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent opens(Intent intent, Class<?> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Searches the pager's attached children, not its adapter, so only pages already created can
     * be found.
     */
    private static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (title.equals(text(pager.getChildAt(i), R.id.tv_area_name))) {
                return pager.getChildAt(i);
            }
        }
        // A missing page fails the test with the title in the message.
        throw new AssertionError("no page " + title);
    }
}
