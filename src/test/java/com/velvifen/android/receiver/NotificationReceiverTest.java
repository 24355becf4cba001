/*
 * Sends JPush broadcasts through the application context and checks which activity the receiver
 * starts from the JSON in EXTRA_EXTRA. broadcast idles the main looper so the receiver has run
 * before any check, and opened asserts the started component and returns its intent for the
 * extras. getNextStartedActivity hands out each started intent only once. Every opened call takes
 * its own intent, so the single assertNull at the end covers all four broadcasts that must start
 * nothing.
 */
package com.velvifen.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.velvifen.android.AppTest;
import com.velvifen.android.activity.AboutActivity;
import com.velvifen.android.activity.MessageDetailActivity;
import com.velvifen.android.activity.MessageListActivity;
import com.velvifen.android.activity.TopicDetailActivity;

import org.junit.Test;

public class NotificationReceiverTest extends AppTest {

    /** An opened notification starts the screen its type names; other broadcasts, unknown types and bad JSON start nothing. */
    @Test
    public void openedNotificationOpensScreenByType() {
        Intent message = opened("{\"type\":1,\"messageId\":3}", MessageDetailActivity.class);
        assertEquals(3, message.getIntExtra("id", 0));
        // Masks the flags so only FLAG_ACTIVITY_NEW_TASK is compared; Android requires it when an
        // activity is started from a non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, message.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(2, opened("{\"type\":2,\"topicId\":2}", TopicDetailActivity.class).getIntExtra("id", 0));
        Intent area = opened("{\"type\":3,\"areaId\":101,\"areaName\":\"东京\"}", MessageListActivity.class);
        assertEquals(101, area.getIntExtra("areaId", 0));
        assertEquals("东京", area.getStringExtra("areaName"));
        assertEquals("http://m.tripapp.example/event?id=7",
                opened("{\"type\":0,\"url\":\"http://m.tripapp.example/event?id=7\"}", AboutActivity.class).getStringExtra("url"));

        // In order: received rather than opened, a non-JPush action, an unknown type 9, and JSON
        // that does not parse.
        broadcast(jpush(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":1,\"messageId\":3}"));
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        broadcast(jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":9,\"messageId\":3}"));
        broadcast(jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, "{type:1"));
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    private Intent jpush(String action, String extra) {
        return new Intent(action).addCategory(context.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extra);
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent opened(String extra, Class<?> screen) {
        broadcast(jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, extra));
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }
}
