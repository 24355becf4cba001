/*
 * Base for the Robolectric screen tests. Before each test it starts and resets StubServer and
 * drops the cached DBHelper, so every test begins with a fresh app and store. Its helpers wait on
 * the main looper while real background requests finish, hold AsyncTask work back and release it
 * later online or offline, sign a user in through UserKeeper, and read what a share dialog would
 * pass to a platform.
 */
package com.velvifen.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velvifen.android.share.OnekeyShare;
import com.velvifen.android.utils.DBHelper;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.stub.HostRunner;
import com.velvifen.stub.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared by the job tests: the server stand-in runs on a fresh seeded store, and background
 * requests are waited for while the main looper runs their results.
 */
@RunWith(HostRunner.class)
public abstract class AppTest {

    protected Context context;

    @Before
    public void startServer() throws ReflectiveOperationException {
        StubServer.start();
        StubServer.reset();
        context = RuntimeEnvironment.getApplication();
        // Each test is a fresh app: DBHelper must not keep the previous test's database.
        Field singleton = DBHelper.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Runs the main looper, its clock keeping pace, until done holds; fails after ten seconds. */
    protected static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the paused main looper's clock 20 ms ahead and runs what is due,
            // checks done, and then sleeps 20 ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** From now on background requests wait in the returned list until {@link #deliver}. */
    protected static List<Runnable> holdRequests() {
        List<Runnable> held = new ArrayList<>();
        // With the list's add method as the AsyncTask executor, each task's background work is
        // queued instead of run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held requests in order (offline: with the server stand-in down, so each fails) and hands on their replies. */
    protected static void deliver(List<Runnable> held, boolean offline) {
        // Null restores the default executor before the held work runs, so tasks started by the
        // replies run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // When offline, the Runnable kept under the velvifen.stub.server system property is
        // removed and run before the held work, and StubServer.start is called after that work has
        // run.
        if (offline) {
            ((Runnable) System.getProperties().remove("velvifen.stub.server")).run();
        }
        held.forEach(Runnable::run);
        StubServer.start();
        // Idling the main looper then delivers the held tasks' results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void signIn(int userId, String name) {
        UserKeeper.keepUser(context, userId, name, "");
        UserKeeper.keepInfo(context, "{\"id\":" + userId + ",\"name\":\"" + name + "\",\"logo\":\"\"}");
    }

    /** What the shown share dialog hands to a platform: title, text and url. */
    protected static List<Object> shared(Dialog share) throws ReflectiveOperationException {
        View platform = ((ViewGroup) share.findViewById(R.id.llPlat)).getChildAt(0);
        Object listener = shadowOf(platform).getOnClickListener();
        // The click listener is an inner class of OnekeyShare. Its this$0 field holds the dialog's
        // OnekeyShare, whose private title, text and url fields are then read.
        Field outer = listener.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        List<Object> values = new ArrayList<>();
        for (String name : new String[] {"title", "text", "url"}) {
            Field field = OnekeyShare.class.getDeclaredField(name);
            field.setAccessible(true);
            values.add(field.get(outer.get(listener)));
        }
        return values;
    }
}
