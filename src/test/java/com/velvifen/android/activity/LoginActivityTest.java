/*
 * Follows sign-in from the side menu. The menu's login button opens LoginActivity, and a cancelled
 * authorization leaves the user signed out. A Weibo sign-in stores the user on StubServer, keeps
 * them in UserKeeper, and shows their name once the menu resumes.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.stub.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    /** Menu sign-in: a cancelled authorization keeps the user out; a platform sign-in keeps the user saveUser returns. */
    @Test
    public void platformSignInKeepsSavedUserAndCancelStaysSignedOut() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView menuName = main.get().getSupportFragmentManager().findFragmentById(R.id.menu_frame)
                .getView().findViewById(R.id.tv_user_name);
        assertEquals(context.getString(R.string.menu_login), menuName.getText().toString());

        main.get().findViewById(R.id.btn_menu_login).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Pausing the main screen lets the resume below refresh the menu, as returning from the
        // login screen would.
        main.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();

        // onCancel is called directly, as the platform would call it when the user backs out of
        // authorization.
        login.onCancel(ShareSDK.getPlatform("QQ"), Platform.ACTION_AUTHORIZING);
        assertEquals(context.getString(R.string.not_yet_authorized), ShadowToast.getTextOfLatestToast());
        assertEquals(0, UserKeeper.getUserId(context));
        assertFalse(login.isFinishing());

        login.findViewById(R.id.btn_login_weibo).performClick();
        until(login::isFinishing);
        List<Map<String, Object>> users = StubServer.list("users");
        // The newest stored user is the one this sign-in saved, and it gets id 4 in the seeded
        // store.
        Map<String, Object> saved = users.get(users.size() - 1);
        assertEquals(4, saved.get("id"));
        assertEquals("SinaWeibo", saved.get("platform"));
        assertEquals(ShareSDK.getPlatform("SinaWeibo").getDb().getUserId(), saved.get("openId"));
        assertEquals(4, UserKeeper.getUserId(context));
        // The kept name is the platform name followed by 用户.
        assertEquals("SinaWeibo用户", UserKeeper.getUserName(context));

        // After resume, the menu shows the new name.
        main.resume();
        assertEquals("SinaWeibo用户", menuName.getText().toString());
    }
}
