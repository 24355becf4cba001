/*
 * Tests three kinds of settings UserKeeper stores: the search history, the theme, and the refresh
 * tip for each list. history flattens readKeyWord's maps to their "name" values. Robolectric gives
 * each test a fresh application, so each test starts from empty settings.
 */
package com.velvifen.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velvifen.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserKeeperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Search history: newest first, a repeated word moves to the front leaving the others whole, ten words at most. */
    @Test
    public void searchHistoryNewestFirstTenAtMost() {
        assertEquals(List.of(), history());
        for (String word : new String[] {"大阪城", "京都", "大阪"}) {
            UserKeeper.keepKeyWord(context, word);
        }
        assertEquals(List.of("大阪", "京都", "大阪城"), history());
        // 大阪城 moves from last to first while 大阪 and 京都 keep their order; 大阪 and 大阪城 stay separate
        // words.
        UserKeeper.keepKeyWord(context, "大阪城");
        assertEquals(List.of("大阪城", "大阪", "京都"), history());
        // These nine words make twelve, which are cut to ten, so the two oldest, 大阪 and 京都, drop
        // off.
        for (int i = 1; i <= 9; i++) {
            UserKeeper.keepKeyWord(context, "w" + i);
        }
        assertEquals(List.of("w9", "w8", "w7", "w6", "w5", "w4", "w3", "w2", "w1", "大阪城"), history());
    }

    /** Theme value 1 is dark, 0, unset or unknown values are light; without a context it is dark. */
    @Test
    public void themeValueToStyle() {
        assertEquals(R.style.AppTheme_Light, UserKeeper.getTheme(context));
        UserKeeper.setTheme(context, 1);
        assertEquals(R.style.AppTheme_Dark, UserKeeper.getTheme(context));
        UserKeeper.setTheme(context, 7);
        assertEquals(R.style.AppTheme_Light, UserKeeper.getTheme(context));
        assertEquals(R.style.AppTheme_Dark, UserKeeper.getTheme(null));
    }

    /** The refresh tip reads "从未" until that list's time is saved, then the time relative to now. */
    @Test
    public void refreshTipNeverThenJustNow() {
        assertEquals("从未", UserKeeper.getTimeTip(context, "index"));
        // keepTime stores the current time, so the tip at once reads 刚刚, as a time 20 s old does
        // in TimeUtilsTest; other keys are untouched.
        UserKeeper.keepTime(context, "index");
        assertEquals("刚刚", UserKeeper.getTimeTip(context, "index"));
        assertEquals("从未", UserKeeper.getTimeTip(context, "area"));
    }

    private List<Object> history() {
        List<Object> words = new ArrayList<>();
        for (Map<String, Object> word : UserKeeper.readKeyWord(context)) {
            words.add(word.get("name"));
        }
        return words;
    }
}
