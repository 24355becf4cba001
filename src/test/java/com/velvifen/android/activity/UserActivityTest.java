/*
 * Walks the user centre opened from MainActivity's menu with user 1 signed in and QQ authorized.
 * It checks the platform icons, paged notices built from eleven added messages, a notice opening
 * its detail, held replies across tab switches, push rows and the empty tip, the favourites result
 * returned to MainActivity, and logout. openUser starts UserActivity for result from the menu and
 * stores its intent in userIntent, which is later fed back to MainActivity with the user centre's
 * result code. MainActivity is kept as a controller so it can be paused while the user centre is
 * in front and resumed after logout.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.pojo.SerializableMap;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.stub.StubServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class UserActivityTest extends AppTest {

    private Intent userIntent;

    /** User centre from the menu: paged notices, a tab left before its reply, push rows, empty tip, row opens message, platform icons, favourites, logout. */
    @Test
    public void userCentreListsRowsReturnsToFavouritesAndLogsOut() {
        // Eleven messages with ids 101 to 111 are dated on days 1 to 11, so 贴士11 (id 111) is the
        // newest and lands at position 1.
        for (int i = 1; i <= 11; i++) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", 100 + i);
            m.put("userId", 1);
            m.put("content", "贴士" + i);
            m.put("createTime", String.format("2015-08-%02d 10:00:00", i));
            m.put("areaIds", List.of(101));
            StubServer.list("messages").add(m);
        }
        // Authorizing QQ with an empty listener is enough for its icon to show on while the other
        // platforms stay off, and lets logout be seen to clear it.
        Platform qq = ShareSDK.getPlatform("QQ");
        qq.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(Platform p, int a, HashMap<String, Object> r) {
            }

            public void onError(Platform p, int a, Throwable t) {
            }

            public void onCancel(Platform p, int a) {
            }
        });
        qq.authorize();
        signIn(1, "旅行的猫");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        UserActivity user = openUser(main);
        assertEquals("旅行的猫", ((TextView) user.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals(R.drawable.user_qq_on, icon(user, R.id.btn_login_qq));
        assertEquals(R.drawable.user_sina_off, icon(user, R.id.btn_login_weibo));
        assertEquals(R.drawable.user_weixin_off, icon(user, R.id.btn_login_weixin));

        ListView notices = user.findViewById(R.id.list_user_message);
        TextView tip = user.findViewById(R.id.tv_no_message);
        // The first page gives 12 adapter entries; the footer tap loads the next page up to 18,
        // where position 12 is an older message.
        until(() -> notices.getAdapter().getCount() == 12);
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals("贴士11", text(notices, 1, R.id.tv_user_message_content));
        notices.findViewById(R.id.xlistview_footer_content).performClick();
        until(() -> notices.getAdapter().getCount() == 18);
        assertTrue(text(notices, 12, R.id.tv_user_message_content).startsWith("罗马的Giolitti"));

        notices.performItemClick(null, 1, 1);
        Intent detail = shadowOf(user).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the whole row as a SerializableMap, here with id 111.
        assertEquals(111, ((SerializableMap) detail.getSerializableExtra("map")).getMap().get("id"));

        // Requests are held while the test switches to push and back to messages; once they are
        // delivered, the notices still show the first page at 12 entries.
        List<Runnable> held = holdRequests();
        user.findViewById(R.id.btn_user_push).performClick();
        user.findViewById(R.id.btn_user_message).performClick();
        deliver(held, false);
        assertEquals(12, notices.getAdapter().getCount());
        assertEquals("贴士11", text(notices, 1, R.id.tv_user_message_content));

        ListView pushes = user.findViewById(R.id.list_user_push);
        user.findViewById(R.id.btn_user_push).performClick();
        // Four entries with push rows; after StubServer's pushes are cleared, two entries remain
        // and the empty tip shows user_no_message_tip.
        until(() -> pushes.getAdapter().getCount() == 4);
        assertEquals(View.VISIBLE, pushes.getVisibility());
        assertEquals(View.GONE, notices.getVisibility());
        assertEquals("你的帖子被加入推荐：京都寺庙晨游", text(pushes, 1, R.id.tv_user_push_content));
        StubServer.list("pushes").clear();
        user.findViewById(R.id.btn_user_push).performClick();
        until(() -> pushes.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(context.getString(R.string.user_no_message_tip), tip.getText().toString());

        // The favourites button finishes with result code 7; handing that result to MainActivity
        // shows fragment m5 and selects the favourites menu button.
        user.findViewById(R.id.btn_user_fav).performClick();
        assertTrue(user.isFinishing());
        assertEquals(7, shadowOf(user).getResultCode());
        shadowOf(main.get()).receiveResult(userIntent, 7, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("m5").isVisible());
        assertTrue(main.get().findViewById(R.id.btn_menu_fav).isSelected());

        user = openUser(main);
        // Logout finishes the screen, deauthorizes QQ and sets the stored user id to 0; resuming
        // MainActivity then puts menu_login into the menu's name field.
        user.findViewById(R.id.btn_user_exit).performClick();
        assertTrue(user.isFinishing());
        assertFalse(qq.isValid());
        assertEquals(0, UserKeeper.getUserId(context));
        main.resume();
        TextView menuName = main.get().getSupportFragmentManager().findFragmentById(R.id.menu_frame)
                .getView().findViewById(R.id.tv_user_name);
        assertEquals(context.getString(R.string.menu_login), menuName.getText().toString());
    }

    private UserActivity openUser(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.btn_menu_login).performClick();
        // The menu starts UserActivity for result; its intent is kept so the later result can be
        // delivered against it.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(UserActivity.class.getName(), started.intent.getComponent().getClassName());
        userIntent = started.intent;
        // Pausing MainActivity matches the user centre coming to the front, so main.resume() later
        // runs a real resume.
        main.pause();
        return Robolectric.buildActivity(UserActivity.class, started.intent).setup().get();
    }

    private static int icon(UserActivity user, int id) {
        // Returns the drawable resource that the button's icon was created from.
        return shadowOf(((ImageButton) user.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh row view for the position and reads one label from it.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
