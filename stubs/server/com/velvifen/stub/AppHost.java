// The start: runs the app in its host. Robolectric starts the launcher, WelcomeActivity, with the
// server stand-in running, follows the splash into MainActivity and prints the home page's rows.
// Run: mvn -q test -Dtest=AppHost
package com.velvifen.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.android.R;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.activity.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostRunner.class)
public class AppHost {

    @Test
    public void start() throws InterruptedException {
        StubServer.start();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list_index);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < 100 && rows.getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println(main.getString(R.string.app_name) + " — " + main.getString(R.string.menu_index));
        for (int i = list.getHeaderViewsCount(); i < rows.getCount() - list.getFooterViewsCount(); i++) {
            StringBuilder line = new StringBuilder();
            texts(rows.getView(i, null, list), line);
            System.out.println(line.toString().trim());
        }
    }

    private static void texts(View view, StringBuilder line) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            line.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
