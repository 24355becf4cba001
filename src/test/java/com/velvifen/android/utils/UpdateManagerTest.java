/*
 * Follows UpdateManager through MainActivity, setting the server's version through the StubServer
 * menu map. The first offer appears at setup and is closed with "later". After versionCode 5 and a
 * pause and resume it appears again, and "update" shows a download dialog whose bar reaches 100
 * before it closes and the installer intent starts. Versions 1 and "1.2" must then open no dialog
 * and no activity, and 1 toasts soft_update_no only on the by-hand check.
 */
package com.velvifen.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ProgressBar;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.stub.StubServer;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateManagerTest extends AppTest {

    /** A newer server version offers the update on resume ("later" closes it, "update" downloads and opens the installer); an equal one shows nothing, or soft_update_no when asked by hand; a garbled one shows nothing at all. */
    @Test
    public void newerVersionOffersDownloadAndInstallOtherwiseNothing() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // No version has been set yet, so the seeded versionCode must already be newer than the
        // app's.
        AlertDialog notice = latestDialogAfter(null);
        assertEquals(context.getString(R.string.soft_update_info), shadowOf(notice).getMessage().toString());
        assertEquals(context.getString(R.string.soft_update_later), notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());

        serverVersion(5);
        main.pause().resume();
        // Passing the dismissed notice keeps the wait from ending on that same dialog, since
        // ShadowAlertDialog only remembers the latest one.
        AlertDialog again = latestDialogAfter(notice);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.soft_updating), shadowOf(download).getTitle().toString());
        until(() -> !download.isShowing());
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
        Intent install = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // StubServer sends apkSize bytes for the apk, and the file the intent points at must hold
        // that whole body.
        assertEquals(4096, new File(install.getData().getPath()).length());

        // One Integer and one String: StubServer writes String.valueOf either way, so the app
        // reads "1" and "1.2".
        for (Object version : new Object[] {1, "1.2"}) {
            serverVersion(version);
            main.pause().resume();
            // The resume runs the automatic check; this call with true is the by-hand one.
            new UpdateManager(main.get()).checkUpdate(true);
            settle();
            assertEquals(version.equals(1) ? context.getString(R.string.soft_update_no) : null, ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // The latest dialog is still the download one, so neither version opened a dialog.
        assertSame(download, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    private static AlertDialog latestDialogAfter(AlertDialog previous) {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(R.string.soft_update_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * SERIAL_EXECUTOR runs tasks one at a time in order, so the flag is set only after the check
     * tasks queued before it have run. Idling the main looper then delivers their results.
     */
    private static void settle() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        until(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void serverVersion(Object code) {
        StubServer.menu().put("versionCode", code);
    }
}
