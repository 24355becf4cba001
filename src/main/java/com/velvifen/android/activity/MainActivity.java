/*
 * Main screen built on a sliding-menu activity. The content frame holds up to five page fragments,
 * and the menu frame behind it holds a MenuFragment. Each showM method hides the other pages in
 * one transaction. It adds its own page on first use under tag m1 to m5, or shows it again, and
 * points mContent at it. The open and close listeners and onSaveInstanceState rely on mContent.
 * The theme is kept across recreation. onResume restarts the activity through reload when the
 * stored theme has changed, refreshes the user info in the menu and checks for updates when
 * online.
 */
package com.velvifen.android.activity;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.fragment.AreaFragment;
import com.velvifen.android.fragment.FavFragment;
import com.velvifen.android.fragment.IndexFragment;
import com.velvifen.android.fragment.MenuFragment;
import com.velvifen.android.fragment.SettingFragment;
import com.velvifen.android.fragment.TopicFragment;
import com.velvifen.android.utils.StringUtils;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UpdateManager;
import com.velvifen.android.utils.UserKeeper;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class MainActivity extends SlidingFragmentActivity {
    /**
     * Each page is created lazily the first time it is shown and then reused by hiding and showing
     * it, so its state survives switching between pages.
     */
    private Fragment m1;
    private Fragment m2;
    private Fragment m3;
    private Fragment m4;
    private UpdateManager update;
    /**
     * Theme style resource this instance was built with; onResume compares it with the stored
     * preference.
     */
    private int theme = 0;
    private Fragment m0 = null;
    private Fragment m5 = null;
    /**
     * The page currently visible in the content frame; the menu listeners read its view, and
     * onSaveInstanceState stores it under the key "mContent".
     */
    private Fragment mContent = null;
    private Fragment mMenu = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the stored preference is used; after recreation the theme saved in
        // onSaveInstanceState is kept, and onResume reloads if the preference differs.
        if (savedInstanceState == null) {
            this.theme = UserKeeper.getTheme(this);
        } else {
            this.theme = savedInstanceState.getInt("theme");
        }
        // Must come before setContentView so the inflated layout uses this theme.
        setTheme(this.theme);
        setContentView(R.layout.content_frame);
        // After recreation the fragment manager has already re-added the saved pages, so reuse the
        // current one and find each page again by its tag instead of adding a second copy.
        if (savedInstanceState != null) {
            this.mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
            this.m1 = getSupportFragmentManager().findFragmentByTag("m1");
            this.m2 = getSupportFragmentManager().findFragmentByTag("m2");
            this.m3 = getSupportFragmentManager().findFragmentByTag("m3");
            this.m4 = getSupportFragmentManager().findFragmentByTag("m4");
            this.m5 = getSupportFragmentManager().findFragmentByTag("m5");
        }
        // On a fresh start nothing was restored, so the index page becomes the first content.
        if (this.mContent == null) {
            this.mContent = new IndexFragment();
        }
        // On a fresh start this makes m1 the index page just created, so showM1 shows it instead
        // of adding a second IndexFragment.
        if (this.m1 == null) {
            this.m1 = this.mContent;
        }
        // A page restored by the fragment manager is already added and is only shown; a new one is
        // added under tag m1.
        if (!this.mContent.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, this.mContent, "m1").commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(this.mContent).commit();
        }
        // The menu fragment is not looked up after recreation; replace swaps in a new instance
        // each time onCreate runs.
        this.mMenu = new MenuFragment();
        setBehindContentView(R.layout.menu_frame);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, this.mMenu).commit();
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeEnabled(false);
        sm.setBehindScrollScale(0.1f);
        sm.setFadeDegree(0.5f);
        if (this.theme == R.style.AppTheme_Light) {
            sm.setBackgroundResource(R.color.left_bg_1);
        } else {
            sm.setBackgroundResource(R.drawable.left_bg2);
        }
        sm.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                // Scale runs from 0.9 closed to 1.0 fully open, around the canvas centre; at half
                // open, 0.05 + 0.9 = 0.95, so the menu appears to zoom in.
                float scale = (percentOpen * 0.1f) + 1.0f - 0.1f;
                canvas.scale(scale, scale, canvas.getWidth() / 2, canvas.getHeight() / 2);
            }
        });
        sm.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                // The content shrinks from 1.0 closed to 0.9 fully open, pivoting on the middle of
                // its left edge; at half open the scale is 0.95.
                float scale = 1.0f - (0.1f * percentOpen);
                canvas.scale(scale, scale, 0.0f, canvas.getHeight() / 2);
            }
        });
        sm.setTouchModeAbove(1);
        // The page's v_test_top view shows while the menu is open. Unlike onClose, this does not
        // check the page view for null.
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                View view = MainActivity.this.mContent.getView();
                View v = view.findViewById(R.id.v_test_top);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        });
        sm.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                // getView returns null before the page's view is created or after it is destroyed,
                // hence the check here.
                View view = MainActivity.this.mContent.getView();
                if (view != null) {
                    View v = view.findViewById(R.id.v_test_top);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Also created lazily in onResume if missing, so the update check there always has an
        // instance.
        this.update = new UpdateManager(this);
        Tools.httpSort(this);
        MobclickAgent.onEvent(this, "Y02");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a reference to mContent so onCreate can get it back with getFragment under the
        // same key; the other pages are found again by their tags.
        getSupportFragmentManager().putFragment(outState, "mContent", this.mContent);
        outState.putInt("theme", this.theme);
    }

    /**
     * Hides every other page, then shows the index page, creating it under tag m1 only if it does
     * not exist yet, and slides the menu away.
     */
    public void showM1() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (this.m0 != null) {
            ft.hide(this.m0);
        }
        if (this.m2 != null) {
            ft.hide(this.m2);
        }
        if (this.m3 != null) {
            ft.hide(this.m3);
        }
        if (this.m4 != null) {
            ft.hide(this.m4);
        }
        if (this.m5 != null) {
            ft.hide(this.m5);
        }
        if (this.m1 == null) {
            this.m1 = new IndexFragment();
            this.mContent = this.m1;
            // The tag matters: onCreate finds this page again with findFragmentByTag("m1") after
            // recreation.
            ft.add(R.id.content_frame, this.mContent, "m1");
        } else {
            this.mContent = this.m1;
            ft.show(this.mContent);
        }
        ft.commit();
        getSlidingMenu().showContent();
    }

    /**
     * Same pattern as showM1, for the topic page under tag m2.
     */
    public void showM2() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (this.m0 != null) {
            ft.hide(this.m0);
        }
        if (this.m1 != null) {
            ft.hide(this.m1);
        }
        if (this.m3 != null) {
            ft.hide(this.m3);
        }
        if (this.m4 != null) {
            ft.hide(this.m4);
        }
        if (this.m5 != null) {
            ft.hide(this.m5);
        }
        if (this.m2 == null) {
            this.m2 = new TopicFragment();
            this.mContent = this.m2;
            ft.add(R.id.content_frame, this.mContent, "m2");
        } else {
            this.mContent = this.m2;
            ft.show(this.mContent);
        }
        ft.commit();
        getSlidingMenu().showContent();
    }

    /**
     * Same pattern as showM1, for the area page under tag m3.
     */
    public void showM3() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (this.m0 != null) {
            ft.hide(this.m0);
        }
        if (this.m1 != null) {
            ft.hide(this.m1);
        }
        if (this.m2 != null) {
            ft.hide(this.m2);
        }
        if (this.m4 != null) {
            ft.hide(this.m4);
        }
        if (this.m5 != null) {
            ft.hide(this.m5);
        }
        if (this.m3 == null) {
            this.m3 = new AreaFragment();
            this.mContent = this.m3;
            ft.add(R.id.content_frame, this.mContent, "m3");
        } else {
            this.mContent = this.m3;
            ft.show(this.mContent);
        }
        ft.commit();
        getSlidingMenu().showContent();
    }

    /**
     * Same pattern as showM1, for the fav page under tag m5.
     */
    public void showM5() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (this.m0 != null) {
            ft.hide(this.m0);
        }
        if (this.m1 != null) {
            ft.hide(this.m1);
        }
        if (this.m2 != null) {
            ft.hide(this.m2);
        }
        if (this.m3 != null) {
            ft.hide(this.m3);
        }
        if (this.m4 != null) {
            ft.hide(this.m4);
        }
        if (this.m5 == null) {
            this.m5 = new FavFragment();
            this.mContent = this.m5;
            ft.add(R.id.content_frame, this.mContent, "m5");
        } else {
            this.mContent = this.m5;
            ft.show(this.mContent);
        }
        ft.commit();
        getSlidingMenu().showContent();
    }

    /**
     * Same pattern as showM1, for the setting page under tag m4.
     */
    public void showM4() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (this.m0 != null) {
            ft.hide(this.m0);
        }
        if (this.m1 != null) {
            ft.hide(this.m1);
        }
        if (this.m2 != null) {
            ft.hide(this.m2);
        }
        if (this.m3 != null) {
            ft.hide(this.m3);
        }
        if (this.m5 != null) {
            ft.hide(this.m5);
        }
        if (this.m4 == null) {
            this.m4 = new SettingFragment();
            this.mContent = this.m4;
            ft.add(R.id.content_frame, this.mContent, "m4");
        } else {
            this.mContent = this.m4;
            ft.show(this.mContent);
        }
        ft.commit();
        getSlidingMenu().showContent();
    }

    /**
     * Hands the map and save flag to the menu; the cast holds because onCreate always assigns a
     * MenuFragment to mMenu.
     */
    public void showUserInfo(Map<String, Object> map, boolean save) {
        ((MenuFragment) this.mMenu).showUserInfo(map, save);
    }

    @Override
    public void toggle() {
        getSlidingMenu().toggle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so login or logout changes made on other screens reach the menu
        // when the user returns.
        showUser();
        // If the stored theme differs from the one this instance applied, restart so the new theme
        // takes effect.
        if (this.theme != UserKeeper.getTheme(this)) {
            reload();
        }
        if (this.update == null) {
            this.update = new UpdateManager(this);
        }
        if (Tools.checkNetWork(this)) {
            this.update.checkUpdate(false);
        }
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A user id of 0 is treated as no user, and the menu gets null info. Otherwise the stored JSON
     * is parsed into a map for the menu. Blank JSON leaves the menu as it is, and a parse error is
     * only printed.
     */
    private void showUser() {
        if (this.mMenu != null) {
            int userId = UserKeeper.getUserId(this);
            if (userId == 0) {
                ((MenuFragment) this.mMenu).showUserInfo(null, false);
                return;
            }
            String json = UserKeeper.getInfo(this);
            if (!StringUtils.isBlank(json)) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    // Reading into the raw Map.class yields an unchecked Map that is assigned as
                    // Map<String, Object>.
                    Map<String, Object> map = mapper.readValue(json, Map.class);
                    ((MenuFragment) this.mMenu).showUserInfo(map, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Restarts with the same intent. The no-animation flag and the zero transitions around finish
     * and startActivity make the theme switch look instant.
     */
    public void reload() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        // The new instance starts with a null savedInstanceState, so its onCreate reads the
        // updated stored theme.
        startActivity(intent);
    }
}
