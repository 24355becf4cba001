/*
 * Opens TopicDetailActivity for topic 1 signed in and for topic 2 signed out, and checks what the
 * header and comment list show and do. open fills the activity, list and header fields that text,
 * rows and send read, so it must run first in each test. send types a comment and taps send; for
 * non-empty text it then waits for both StubServer's comments and the shown rows to grow by one.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.stub.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TopicDetailActivityTest extends AppTest {

    private TopicDetailActivity activity;
    private ListView list;
    /**
     * The list's first adapter view, read as the header that holds the topic fields.
     */
    private View header;

    /** A text topic with its comments: a comment, a reply to a tapped comment, unstar, share; an empty comment is not sent. */
    @Test
    public void showsTopicAndPostsCommentsAndReplies() throws Exception {
        signIn(1, "旅行的猫");
        open(1);
        assertEquals("第一次去日本要准备什么？", ((TextView) activity.findViewById(R.id.tv_message_title)).getText().toString());
        assertEquals("下个月第一次去东京和京都，大家有什么必须准备的东西？", text(R.id.tv_message_content));
        // The header's count and the comment rows agree at 2; rows leaves the header out by
        // reading the wrapped adapter.
        assertEquals("2", text(R.id.tv_comment));
        assertEquals(2, rows());
        ImageButton star = (ImageButton) header.findViewById(R.id.btn_fav);
        // The star starts on for this signed-in user.
        assertEquals(R.drawable.star_on, shadowOf(star.getDrawable()).getCreatedFromResId());

        List<Map<String, Object>> comments = StubServer.list("comments");
        // An empty comment is not stored: the five comments already in StubServer stay five.
        send("");
        assertEquals(5, comments.size());
        // Tapping the header before sending gives parentId 0, a comment on the topic itself.
        list.performItemClick(header, 0, 0);
        send("谢谢大家");
        assertEquals("谢谢大家", comments.get(5).get("content"));
        assertEquals(0, comments.get(5).get("parentId"));
        // Tapping comment row 1 makes the next send a reply: the content is prefixed with 回复 and
        // the author's name, parentId is 4 and type 1.
        list.performItemClick(null, 1, 1);
        send("插头也要带吗");
        Map<String, Object> reply = comments.get(6);
        assertEquals("回复东京通 插头也要带吗", reply.get("content"));
        assertEquals(4, reply.get("parentId"));
        assertEquals(1, reply.get("type"));
        assertEquals(1, reply.get("userId"));
        // The send after the reply has parentId 0 again, so the reply target lasts for one send.
        send("好的");
        assertEquals("好的", comments.get(7).get("content"));
        assertEquals(0, comments.get(7).get("parentId"));

        star.performClick();
        // Unstarring swaps the icon to star1 once the request returns and leaves no topicId
        // favourite in StubServer.
        until(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star1);
        assertEquals(0, StubServer.list("favs").stream().filter(f -> "topicId".equals(f.get("kind"))).count());

        // Share is expected to offer the title, the title followed by the link, and the link
        // alone.
        activity.findViewById(R.id.btn_share).performClick();
        assertEquals(List.of("第一次去日本要准备什么？", "第一次去日本要准备什么？http://m.tripapp.example/t/1", "http://m.tripapp.example/t/1"),
                shared(ShadowDialog.getLatestDialog()));
    }

    /** A picture topic shows the picture instead of its text and says it has no comments; signed out the box opens LoginActivity and the star only says so. */
    @Test
    public void pictureTopicSignedOut() {
        open(2);
        // A picture topic hides its text and shows the image; tv_notfind is the no-comments tip,
        // and the comment box is hidden while signed out.
        assertEquals(View.GONE, header.findViewById(R.id.tv_message_content).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.img_message_logo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_notfind).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.edit_comment).getVisibility());
        activity.findViewById(R.id.tv_no_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        header.findViewById(R.id.btn_fav).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    private void open(int id) {
        activity = Robolectric.buildActivity(TopicDetailActivity.class, new Intent(context, TopicDetailActivity.class).putExtra("id", id)).setup().get();
        list = (ListView) activity.findViewById(R.id.list_comment);
        header = list.getAdapter().getView(0, null, list);
        // Topic fields load after setup; a filled user name marks them ready.
        until(() -> !text(R.id.tv_user_name).isEmpty());
    }

    private String text(int id) {
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    private int rows() {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private void send(String comment) {
        List<Map<String, Object>> comments = StubServer.list("comments");
        int before = comments.size();
        ((TextView) activity.findViewById(R.id.edit_comment)).setText(comment);
        activity.findViewById(R.id.btn_send).performClick();
        if (!comment.isEmpty()) {
            // Shown rows trail the stored count by three for this topic: with five stored, the
            // wait is for six stored and three rows.
            until(() -> comments.size() == before + 1 && rows() == before - 2);
        }
    }
}
