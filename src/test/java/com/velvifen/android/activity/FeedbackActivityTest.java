/*
 * Sends feedback through FeedbackActivity to StubServer and checks both outcomes: a rejected
 * message and a stored one.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedbackActivityTest extends AppTest {

    /** Empty text: the server's error shows and the screen stays; a text with spaces, &, %, + and Chinese is stored, thanked for and close the screen. */
    @Test
    public void sendStoresTextThanksAndClosesButStaysOnServerError() {
        // Whitespace-only text still reaches the server; its empty-content error shows as a toast,
        // the screen stays open and nothing is stored.
        FeedbackActivity empty = send("  ");
        until(() -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(empty.isFinishing());
        assertTrue(StubServer.list("feedbacks").isEmpty());

        // Characters that need escaping in a request (&, =, +, %, spaces and Chinese) must arrive
        // unchanged, which the stored content confirms.
        FeedbackActivity screen = send("a&b=c + 50%off 好用");
        until(screen::isFinishing);
        assertEquals(context.getString(R.string.tip_feedback_end), ShadowToast.getTextOfLatestToast());
        assertEquals(1, StubServer.list("feedbacks").size());
        assertEquals("a&b=c + 50%off 好用", StubServer.list("feedbacks").get(0).get("content"));
    }

    private FeedbackActivity send(String text) {
        // Each call opens a new screen, so the second send does not reuse the first.
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edit_content)).setText(text);
        screen.findViewById(R.id.btn_send).performClick();
        return screen;
    }
}
