/*
 * Drives the splash screen through Robolectric. A plain start must merge the bundled database and
 * record a visit for the signed-in user on the stub server. After its delay it must open the main
 * screen and finish. A view link must skip the delay and open the linked message or area. Database
 * state is read back through DBHelper and DBUtils, and server state through StubServer lists.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.velvifen.android.AppTest;
import com.velvifen.android.utils.DBHelper;
import com.velvifen.android.utils.DBUtils;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.stub.StubServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends AppTest {

    /** First start merges the database, records the visit and opens main; a later start keeps the cached lists. */
    @Test
    public void firstStartMergesDatabaseRecordsVisitAndOpensMain() {
        signIn(2, "背包客小李");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The condition covers both the merge flag and the history post, so the checks below see
        // both.
        until(() -> UserKeeper.hasDB(context) == 1 && !StubServer.list("history").isEmpty());
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        Cursor scenic = db.rawQuery("select count(*) from scenic", null);
        scenic.moveToFirst();
        assertTrue(scenic.getInt(0) > 10);
        Cursor cache = db.rawQuery("select count(*) from message", null);
        cache.moveToFirst();
        // A first start leaves the message cache table present but empty.
        assertEquals(0, cache.getInt(0));
        // The history entry carries the id passed to signIn above.
        assertEquals(2, StubServer.list("history").get(0).get("userId"));

        // The main looper is paused, so advancing its clock two seconds is what lets the delayed
        // start of MainActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // A cached list is written under one key and read back after a second start, so a later
        // start must not wipe the cache.
        DBUtils.insertMessageList(101, 0, 0, 7, 1, "{}");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals("{}", DBUtils.listMessage(101, 0, 0, 7, 1));
    }

    @Test
    public void viewLinkOpensMessageOrAreaAndBadIdStartsNormally() {
        assertEquals(MessageDetailActivity.class.getName(), startedBy("velvifen://open?messageId=3").getComponent().getClassName());
        Intent area = startedBy("velvifen://open?areaId=101");
        assertEquals(MessageListActivity.class.getName(), area.getComponent().getClassName());
        assertEquals(101, area.getIntExtra("areaId", 0));
        assertEquals(1, UserKeeper.hasDB(context));
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        Cursor scenic = db.rawQuery("select count(*) from scenic", null);
        scenic.moveToFirst();
        assertTrue(scenic.getInt(0) > 10);
        // rawQuery throws if the table is missing, so this line alone checks that the message
        // table exists.
        db.rawQuery("select count(*) from message", null).close();

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("velvifen://open?messageId=abc"))).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent startedBy(String link) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // Link starts finish at once, with no looper advance, so the next started activity is
        // already recorded.
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity();
    }
}
