/*
 * Opens the settings fragment, tag m4, and checks each of its buttons in turn. Feedback and about
 * start their screens, and recommend shows a share dialog of platform labels. Clear cache empties
 * the Universal Image Loader memory and disk caches. Share texts are read back with shared; other
 * outcomes are checked through the started intent, the latest dialog or the latest toast.
 */
package com.velvifen.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.activity.AboutActivity;
import com.velvifen.android.activity.FeedbackActivity;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingFragmentTest extends AppTest {

    /** Settings: feedback and about open their screens, recommend shares the app under readable platform names with its link once (a long link whole), clear cache empties the image caches or says it failed. */
    @Test
    public void settingsOpenScreensShareAndClearCaches() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_menu_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = main.getSupportFragmentManager().findFragmentByTag("m4").getView();
        assertTrue(page.isShown());

        page.findViewById(R.id.btn_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.btn_about).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // About passes its page address and title as extras for AboutActivity to load.
        assertEquals("http://m.tripapp.example/about.html", about.getStringExtra("url"));
        assertEquals("关于我们", about.getStringExtra("name"));

        page.findViewById(R.id.btn_friend).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        // llPlat holds one label per share platform, three here.
        ViewGroup platforms = (ViewGroup) share.findViewById(R.id.llPlat);
        assertEquals(3, platforms.getChildCount());
        // The second shared entry is the full message with the short link appended once.
        assertEquals("我正在使用「有用」小伙伴们快来围观吧http://t.cn/Rz0z15t", shared(share).get(1));
        assertEquals("QQ", ((TextView) platforms.getChildAt(0)).getText().toString());
        // colorBackground is resolved from the dialog's own context, so the check follows whatever
        // theme the dialog uses.
        TypedArray dialogTheme = share.getContext().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        // Color.luminance gives 0 for black and 1 for white, so a gap above 0.4 keeps the label
        // readable on the dialog background.
        float contrast = Color.luminance(((TextView) platforms.getChildAt(0)).getCurrentTextColor()) - Color.luminance(dialogTheme.getColor(0, 0));
        assertTrue(Math.abs(contrast) > 0.4f);
        // Choosing a platform closes the dialog and toasts success.
        platforms.getChildAt(0).performClick();
        assertFalse(share.isShowing());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // A 155-character link must reach the shared text whole, neither cut nor shortened.
        String longLink = "http://m.tripapp.example/" + "a".repeat(130);
        Tools.showShare(main, false, null, "「有用」", "长链接", longLink, null);
        assertEquals(longLink, shared(ShadowDialog.getLatestDialog()).get(1));

        ImageLoader loader = ImageLoader.getInstance();
        // A 4 by 4 bitmap is enough to put one entry in memory and two files on disk.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
        loader.getMemoryCache().put("http://api.example/img/a.png", bitmap);
        loader.getDiskCache().save("http://api.example/img/a.png", bitmap);
        loader.getDiskCache().save("http://api.example/img/b.png", bitmap);
        // The file exists before clearing, so the later false checks prove deletion.
        assertTrue(loader.getDiskCache().get("http://api.example/img/b.png").exists());
        page.findViewById(R.id.btn_clear).performClick();
        assertTrue(loader.getMemoryCache().keys().isEmpty());
        assertFalse(loader.getDiskCache().get("http://api.example/img/a.png").exists());
        assertFalse(loader.getDiskCache().get("http://api.example/img/b.png").exists());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

        // destroy drops the loader's configuration, so clearing again fails and the toast reports
        // it.
        loader.destroy();
        page.findViewById(R.id.btn_clear).performClick();
        assertEquals("清除缓存失败", ShadowToast.getTextOfLatestToast());
    }
}
