/*
 * Drives the topics page of MainActivity against the StubServer store: ten topics are added, the
 * launch runs from WelcomeActivity into MainActivity, and the menu entry shows the fragment tagged
 * "m2". The rows and title helpers discount header and footer views so indexes are data rows. Each
 * step first waits on a row count or a title, so its asserts see the page that step loaded.
 */
package com.velvifen.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.activity.SendTopicActivity;
import com.velvifen.android.activity.TopicDetailActivity;
import com.velvifen.android.activity.WelcomeActivity;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.stub.StubServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TopicFragmentTest extends AppTest {

    /** Topics by hot and by new in the page's own list (not the home page's), further pages, a reused row's counts, row and add button. */
    @Test
    public void topicsListHotAndNewLoadMoreAndOpenDetailOrSend() {
        // Ids 3 to 12 give createTime 2015-01-03 to 2015-01-12 through %02d, so 话题12 is the newest
        // added topic and 话题3 the oldest; each starts with zero likes.
        for (int id = 3; id <= 12; id++) {
            // A HashMap copy, because Map.of is immutable and StubServer writes into stored rows,
            // as addLike does.
            Map<String, Object> t = new HashMap<>(Map.of("id", id, "userId", 3, "title", "话题" + id, "content", "内容" + id,
                    "logo", "", "likeCount", 0, "createTime", String.format("2015-01-%02d 10:00:00", id)));
            StubServer.list("topics").add(t);
        }
        MainActivity main = startMain();
        View entry = main.findViewById(R.id.btn_menu_topic);
        until(() -> entry.getVisibility() == View.VISIBLE);
        entry.performClick();
        // Runs the fragment transaction the click posted, so findFragmentByTag can find the page.
        shadowOf(Looper.getMainLooper()).idle();
        View page = main.getSupportFragmentManager().findFragmentByTag("m2").getView();
        ListView list = (ListView) page.findViewById(R.id.list_topic);
        until(() -> list.getAdapter() != null && rows(list) == 10);
        assertEquals("第一次去日本要准备什么？", title(list, 0));
        assertEquals("欧洲火车通票值不值得买", title(list, 1));
        // Row 1's view is passed back as the convertView for position 3, so a count left over from
        // row 1 would show here; both count fields must come out empty.
        View reused = list.getAdapter().getView(3, list.getAdapter().getView(1, null, list), list);
        assertEquals("", ((TextView) reused.findViewById(R.id.tv_comment)).getText().toString());
        assertEquals("", ((TextView) reused.findViewById(R.id.tv_like)).getText().toString());
        // findViewById returns the first list_topic in the hierarchy, here the home page's; it
        // must be another ListView and must stay empty.
        ListView homeTopics = (ListView) main.findViewById(R.id.list_topic);
        assertNotSame(list, homeTopics);
        assertEquals(0, rows(homeTopics));

        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.xlistview_footer_content).performClick();
        // Twelve rows means the footer click fetched a second page holding two more.
        until(() -> rows(list) == 12);
        assertEquals("话题3", title(list, 11));

        // The wait also checks the first title, since a ten-row count alone could match before the
        // newest-first rows arrive.
        page.findViewById(R.id.btn_new).performClick();
        until(() -> rows(list) == 10 && "欧洲火车通票值不值得买".equals(title(list, 0)));
        assertEquals("话题12", title(list, 2));
        assertTrue(page.findViewById(R.id.btn_new).isSelected());
        assertFalse(page.findViewById(R.id.btn_hot).isSelected());

        // Position 0 is the header, so position 1 is the first data row; its intent must carry id
        // 2, and a click on the header starts nothing.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, ((SerializableMap) detail.getSerializableExtra("map")).getMap().get("id"));
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        page.findViewById(R.id.btn_add_topic).performClick();
        assertEquals(SendTopicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Waits until UserKeeper.hasDB reports 1, advances the main looper 2000 ms so that a start
     * Welcome schedules within that span runs, then builds MainActivity from the intent Welcome
     * started.
     */
    private MainActivity startMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        until(() -> UserKeeper.hasDB(context) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    /**
     * One header, one footer and ten topics give 12 minus 2, so 10.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String title(ListView list, int i) {
        View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
        return ((TextView) row.findViewById(R.id.tv_topic_title)).getText().toString();
    }
}
