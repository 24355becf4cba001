/*
 * Drives MainActivity, opened from the welcome screen, through its side menu both signed out and
 * signed in. Menu buttons show pages as fragments in content_frame, found by tags such as m2. The
 * current page is hidden instead of replaced, so lists keep their loaded rows. The tests also
 * cover recreation, where sign-in buttons lead, the user picture and the theme switch.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.fragment.AreaFragment;
import com.velvifen.android.fragment.FavFragment;
import com.velvifen.android.fragment.SettingFragment;
import com.velvifen.android.fragment.TopicFragment;
import com.velvifen.android.utils.UserKeeper;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    /** Signed out: pages switch keeping their rows, also after recreation; favourites and the user row ask to sign in; search, share, topics entry, sort. */
    @Test
    public void menuSwitchesPagesKeepingStateAndSignedOutGoesToLogin() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        FragmentManager fm = main.getSupportFragmentManager();
        View topicEntry = main.findViewById(R.id.btn_menu_topic);
        // Waits for the first data load: the topic entry becomes visible and the stored sort
        // becomes 1.
        until(() -> topicEntry.getVisibility() == View.VISIBLE && UserKeeper.getSort(main) == 1);
        assertEquals(main.getString(R.string.menu_login), ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());

        Fragment home = fm.findFragmentById(R.id.content_frame);
        ListView homeList = (ListView) home.getView().findViewById(R.id.list_index);
        // The seeded store gives 11 data rows; rows leaves out the list's header and footer.
        until(() -> rows(homeList) == 11);
        topicEntry.performClick();
        // Idling runs the fragment transaction, so the topics page can then be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment topics = fm.findFragmentByTag("m2");
        assertTrue(topics instanceof TopicFragment);
        ListView topicList = (ListView) topics.getView().findViewById(R.id.list_topic);
        until(() -> rows(topicList) == 2);
        // Home is hidden, not removed, and the menu entry of the current page is selected.
        assertTrue(home.isHidden() && topicEntry.isSelected());

        click(main, R.id.btn_menu_message);
        assertTrue(fm.findFragmentByTag("m3") instanceof AreaFragment && topics.isHidden());
        click(main, R.id.btn_menu_setting);
        assertTrue(fm.findFragmentByTag("m4") instanceof SettingFragment && fm.findFragmentByTag("m3").isHidden());
        click(main, R.id.btn_menu_topic);
        // Returning to topics shows the same fragment object, so its two rows are still there
        // without a reload.
        assertSame(topics, fm.findFragmentByTag("m2"));
        assertTrue(topics.isVisible() && fm.findFragmentByTag("m4").isHidden());
        assertEquals(2, rows(topicList));
        click(main, R.id.btn_menu_index);
        assertTrue(home.isVisible() && topics.isHidden());
        assertEquals(11, rows(homeList));

        assertEquals(LoginActivity.class.getName(), startedBy(main, R.id.btn_menu_fav));
        // Signed out, favourites opens LoginActivity and no favourites page (m5) is created.
        assertNull(fm.findFragmentByTag("m5"));
        assertEquals(LoginActivity.class.getName(), startedBy(main, R.id.btn_menu_login));
        assertEquals(SearchActivity.class.getName(), startedBy(main, R.id.edit_search));

        click(main, R.id.btn_share);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        click(main, R.id.btn_menu_topic);
        // Recreation happens while topics is showing; switching pages afterwards must reuse the
        // restored fragments.
        MainActivity again = controller.recreate().get();
        click(again, R.id.btn_menu_index);
        click(again, R.id.btn_menu_topic);
        click(again, R.id.btn_menu_index);
        ViewGroup frame = again.findViewById(R.id.content_frame);
        List<View> pages = IntStream.range(0, frame.getChildCount()).mapToObj(frame::getChildAt).collect(Collectors.toList());
        // Four page views in the frame means the restored pages were reused rather than added
        // again, and only the home page is shown.
        assertEquals(4, pages.size());
        List<View> shown = pages.stream().filter(View::isShown).collect(Collectors.toList());
        assertEquals(1, shown.size());
        assertNotNull(shown.get(0).findViewById(R.id.list_index));
    }

    /** Signed in: name, picture, favourites and user centre; signed out again the prompt; the theme button reloads in the other theme. */
    @Test
    public void signedInMenuShowsUserAndThemeButtonReloadsInOtherTheme() {
        UserKeeper.keepUser(context, 1, "旅行的猫", "https://api.example/img/user1.png");
        UserKeeper.keepInfo(context, "{\"id\":1,\"name\":\"旅行的猫\",\"logo\":\"https://api.example/img/user1.png\"}");
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        TextView name = (TextView) main.findViewById(R.id.tv_user_name);
        ImageView picture = (ImageView) main.findViewById(R.id.row_icon);
        assertEquals("旅行的猫", name.getText().toString());
        // The user picture loads asynchronously and is shown as a rounded drawable.
        until(() -> picture.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        click(main, R.id.btn_menu_fav);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("m5") instanceof FavFragment);
        assertTrue(main.findViewById(R.id.btn_menu_fav).isSelected());
        // Signed in, the user row opens UserActivity instead of the login screen.
        assertEquals(UserActivity.class.getName(), startedBy(main, R.id.btn_menu_login));

        UserKeeper.clear(context);
        // After the user is cleared, pause and resume refresh the menu to the sign-in prompt and
        // the default user_logo_1 picture.
        controller.pause().resume();
        assertEquals(main.getString(R.string.menu_login), name.getText().toString());
        assertEquals(R.drawable.user_logo_1, shadowOf(picture.getDrawable()).getCreatedFromResId());

        TextView theme = (TextView) main.findViewById(R.id.btn_theme);
        assertEquals(main.getString(R.string.dark), theme.getText().toString());
        theme.performClick();
        assertEquals(1, UserKeeper.getThemeValue(context));
        // The switch stores theme value 1 and finishes the activity, and the restart intent asks
        // for no animation.
        assertTrue(main.isFinishing());
        Intent again = shadowOf(main).getNextStartedActivity();
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        // The restarted activity uses AppTheme_Dark and its button offers the light theme;
        // clicking it stores 0.
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(dark).callGetThemeResId());
        assertEquals(main.getString(R.string.light), ((TextView) dark.findViewById(R.id.btn_theme)).getText().toString());
        dark.findViewById(R.id.btn_theme).performClick();
        assertEquals(0, UserKeeper.getThemeValue(context));
    }

    private ActivityController<MainActivity> startMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Waits until the welcome screen has built the database, shown by hasDB returning 1.
        until(() -> UserKeeper.hasDB(context) == 1);
        // Gives the welcome screen's pending main-thread work 2000 ms of clock, after which the
        // intent it started opens MainActivity here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
    }

    private static int rows(ListView list) {
        // Header and footer views are subtracted so only data rows count; a list with no adapter
        // yet counts 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling after each click lets fragment transactions and posted work finish before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startedBy(MainActivity main, int id) {
        click(main, id);
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }
}
