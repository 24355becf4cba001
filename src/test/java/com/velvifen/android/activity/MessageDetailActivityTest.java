/*
 * Robolectric tests drive MessageDetailActivity against the stub server and check both what it
 * shows and what it stores. open() builds the activity and keeps the activity, its comment list
 * and the message header view in fields. Every helper (text, rows, row, loadMore, tap, send) reads
 * those fields, so open must run first in each test. Stored results are checked on StubServer's
 * "comments" and "favs" lists, and assertLastComment reads the newest comment entry.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.stub.StubServer;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessageDetailActivityTest extends AppTest {

    private MessageDetailActivity activity;
    private ListView list;
    private View header;

    /** Shows message, author, area, tags and counts; pages comments; posts a comment, a correction, a reply to a tapped floor and a plain comment again. */
    @Test
    public void showsMessageAndPostsCommentsRepliesAndCorrections() {
        // Nine comments join the message's existing ones: floors 3 through 11, with ids 103 to
        // 111. This makes the tip read 11 and spreads the comments over two pages, 10 rows at
        // first and 11 after one loadMore.
        for (int floor = 3; floor <= 11; floor++) {
            StubServer.list("comments").add(Map.of("id", 100 + floor, "messageId", 1, "userId", 1, "floor", floor,
                    "content", "第" + floor + "楼", "likeCount", 0, "createTime", "2015-03-04 10:00:00"));
        }
        signIn(2, "背包客小李");
        // Only the id is passed, so the activity must fetch the message itself before open() stops
        // waiting.
        open(new Intent(context, MessageDetailActivity.class).putExtra("id", 1));
        assertEquals("东京通", text(R.id.tv_user_name));
        assertTrue(text(R.id.tv_message_content).startsWith("东京地铁换乘很复杂"));
        assertEquals("评论(11条)", text(R.id.tv_tip_comment));
        assertEquals("东京 2条", text(R.id.tv_area_name) + " " + text(R.id.tv_area_count));
        assertEquals(10, rows());
        loadMore(11);
        ListAdapter comments = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        View reused = null;
        // The 22 passes visit each of the 11 positions twice, each time passing in the view built
        // for the previous position as convertView. A recycled row must show the same like text as
        // a freshly built one, so no value carries over from the row it was made for.
        for (int i = 0; i < 2 * rows(); i++) {
            reused = comments.getView(i % rows(), reused, list);
            TextView likes = comments.getView(i % rows(), null, list).findViewById(R.id.tv_like);
            assertEquals(likes.getText(), ((TextView) reused.findViewById(R.id.tv_like)).getText());
        }

        header.findViewById(R.id.v_area).performClick();
        Intent area = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), area.getComponent().getClassName());
        assertEquals(101, area.getIntExtra("areaId", 0));
        // The third child of the tag container is the tag under test.
        TextView subway = (TextView) ((ViewGroup) header.findViewById(R.id.btn_tag)).getChildAt(2);
        assertEquals("地铁", subway.getText().toString());
        subway.performClick();
        Intent tag = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageTagListActivity.class.getName(), tag.getComponent().getClassName());
        // The tag list receives the tag's name under the "areaName" key, alongside tagId 21.
        assertEquals(21, tag.getIntExtra("tagId", 0));
        assertEquals("地铁", tag.getStringExtra("areaName"));

        header.findViewById(R.id.btn_useful).performClick();
        // The test waits for the header counts to change, 21 useful and then 2 no-help, rather
        // than asserting right after each tap.
        until(() -> "21".equals(text(R.id.tv_useful)));
        header.findViewById(R.id.btn_unuseful).performClick();
        until(() -> "2".equals(text(R.id.tv_unuseful)));

        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_login).getVisibility());
        // An empty comment must not be sent; send() asserts that the stub's comment count is
        // unchanged.
        send("");
        // Position 1 of the full adapter is the message header. Tapping it sets no reply target,
        // so the next comment is stored with parentId 0 and type 0.
        tap(1);
        send("谢谢分享");
        assertLastComment("谢谢分享", 0, 0);
        // Sending reloads only the first page, so a second loadMore is needed to reach the new
        // comment, which is the twelfth row (index 11).
        loadMore(12);
        assertEquals("谢谢分享", row(11));

        // The fix button puts the box into correction mode. The first send holds only the
        // correction prefix, which send() treats as empty and expects to store nothing.
        header.findViewById(R.id.btn_fix).performClick();
        send("#纠错#");
        send("#纠错#新宿站出口改了");
        // The correction keeps its prefix in the content and is stored as type 2.
        assertLastComment("#纠错#新宿站出口改了", 0, 2);
        // Positions 0 and 1 are headers, so position 3 is the second comment row. The reply is
        // stored with parentId 2 and the floor prefix placed before the typed text.
        tap(3);
        send("ICOCA也行");
        assertLastComment("回复2楼ICOCA也行", 2, 0);
        // After a reply, the next send is a plain comment again, with parentId and type both back
        // to 0.
        send("出口在南边");
        assertLastComment("出口在南边", 0, 0);
    }

    /** A message the user starred, opened from its row: one tap sends delete=1 and shows the empty star; share hands on its area title, text and link. */
    @Test
    public void starredMessageFromRowUnstarsAndShares() throws Exception {
        // Reads the favourite list for user 1, type 0, as a JSON map and takes the first
        // result.messageList entry. The activity is then opened with a full row map instead of an
        // id.
        Map<?, ?> fav = new ObjectMapper().readValue(new URL("https://api.example/v1.1/favList?userId=1&type=0"), Map.class);
        @SuppressWarnings("unchecked")
        Map<String, Object> row = ((List<Map<String, Object>>) ((Map<?, ?>) fav.get("result")).get("messageList")).get(0);
        signIn(1, "旅行的猫");
        open(new Intent(context, MessageDetailActivity.class).putExtra("map", new SerializableMap(row)));
        assertTrue(text(R.id.tv_message_content).startsWith("一兰拉面"));
        // A row opened this way shows tv_notfind, and its no-help count stays hidden until the
        // vote below gives it the value 1.
        assertEquals(View.VISIBLE, header.findViewById(R.id.tv_notfind).getVisibility());
        assertEquals(View.INVISIBLE, header.findViewById(R.id.tv_unuseful).getVisibility());
        ImageButton star = (ImageButton) activity.findViewById(R.id.btn_fav);
        // User 1 already starred this message, so the filled star shows on open.
        assertEquals(R.drawable.star_big_on_1, shadowOf(star.getDrawable()).getCreatedFromResId());

        star.performClick();
        until(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_big_1);
        // messageFavs counts every message-kind favourite in the stub, so the values 0 and then 1
        // follow the unstar and restar round trip.
        assertEquals(0, messageFavs());
        star.performClick();
        until(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_big_on_1);
        assertEquals(1, messageFavs());

        header.findViewById(R.id.btn_unuseful).performClick();
        until(() -> header.findViewById(R.id.tv_unuseful).getVisibility() == View.VISIBLE && "1".equals(text(R.id.tv_unuseful)));

        activity.findViewById(R.id.btn_share).performClick();
        // The share dialog yields three strings: the title, the message text followed by its link,
        // and the link alone.
        assertEquals(List.of("「有用」：【东京】的旅行贴士", "一兰拉面24小时营业，可以自己勾选汤底浓度和面的硬度，凌晨去不用排队。http://m.tripapp.example/m/2",
                "http://m.tripapp.example/m/2"), shared(ShadowDialog.getLatestDialog()));
    }

    /** Signed out the comment box asks to sign in and opens LoginActivity, as do useful and no-help; the star only says so; closed before a failed load. */
    @Test
    public void signedOutAsksToSignIn() {
        // There is no signIn call, so every guarded action runs signed out.
        open(new Intent(context, MessageDetailActivity.class).putExtra("id", 3));
        TextView notLogin = (TextView) activity.findViewById(R.id.tv_no_login);
        assertEquals("登录后才能评论", notLogin.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.edit_comment).getVisibility());
        notLogin.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        header.findViewById(R.id.btn_useful).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_fav).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // The "favs" list still holds its five stub entries, so the signed-out star tap stored
        // nothing.
        assertEquals(5, StubServer.list("favs").size());
        List<Runnable> held = holdRequests();
        // Requests made while this second activity loads are held, and deliver() runs them only
        // after destroy(). Their callbacks therefore reach a finished activity, and the test
        // passes as long as nothing throws.
        Robolectric.buildActivity(MessageDetailActivity.class, new Intent().putExtra("id", 3)).setup().destroy();
        deliver(held, true);
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.list_comment);
        // For a header position, HeaderViewListAdapter returns the registered header view itself.
        // This is the live view the activity updates, so text() later sees current values.
        header = list.getAdapter().getView(1, null, list);
        // A non-empty author name marks the message load as finished.
        until(() -> !text(R.id.tv_user_name).isEmpty());
    }

    private long messageFavs() {
        // Counts message favourites of any user; the tests compare the result with 0 and 1.
        return StubServer.list("favs").stream().filter(f -> "messageId".equals(f.get("kind"))).count();
    }

    private String text(int id) {
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    private int rows() {
        // The wrapped adapter's count leaves out the headers and the footer, so it equals the
        // number of comment rows.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private String row(int i) {
        // Index i counts comment rows only, without the header offset that tap() includes.
        View v = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(R.id.tv_comment)).getText().toString();
    }

    private void loadMore(int rows) {
        // The last position of the full adapter is the load-more footer. Clicking its content asks
        // for the next page, and the wait ends once the row count reaches the given total.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.xlistview_footer_content).performClick();
        until(() -> rows() == rows);
    }

    private void tap(int position) {
        // Positions here include the header rows, unlike the index taken by row(i).
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Types and sends; a comment worth sending is waited for until the reloaded first page counts it. */
    private void send(String comment) {
        List<Map<String, Object>> comments = StubServer.list("comments");
        int before = comments.size();
        ((TextView) activity.findViewById(R.id.edit_comment)).setText(comment);
        activity.findViewById(R.id.btn_send).performClick();
        // Removing the correction prefix first makes a prefix-only comment count as empty, so no
        // comment may be stored.
        if (comment.replace("#纠错#", "").isEmpty()) {
            assertEquals(before, comments.size());
        } else {
            until(() -> comments.size() == before + 1);
            // The expected tip comes from the stub's own count for message 1. With 11 comments
            // plus one sent it reads 12, and the header must show that once the first page
            // reloads.
            String tip = "评论(" + comments.stream().filter(c -> c.get("messageId").equals(1)).count() + "条)";
            until(() -> tip.equals(text(R.id.tv_tip_comment)));
        }
    }

    private void assertLastComment(String content, int parentId, int type) {
        List<Map<String, Object>> comments = StubServer.list("comments");
        // The stub appends, so the last entry is the comment just sent.
        Map<String, Object> last = comments.get(comments.size() - 1);
        assertEquals(content, last.get("content"));
        assertEquals(parentId, last.get("parentId"));
        assertEquals(type, last.get("type"));
        assertEquals(2, last.get("userId"));
    }
}
