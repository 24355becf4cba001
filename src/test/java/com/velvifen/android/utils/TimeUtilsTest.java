/*
 * Checks the list text TimeUtils makes; ago formats, in DEFAULT_DATE_FORMAT, a moment the given
 * number of seconds before now. Each offset lies well inside its band: 20 s, 5 min 20 s, 3 h 1
 * min, and two days.
 */
package com.velvifen.android.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class TimeUtilsTest {

    /** List rows show recent times relative to now and older ones as their date; unreadable text stays as it is. */
    @Test
    public void recentTimesRelativeOlderAsDate() {
        assertEquals("刚刚", TimeUtils.getListTime(ago(20)));
        assertEquals("5分钟前", TimeUtils.getListTime(ago(5 * 60 + 20)));
        assertEquals("3小时前", TimeUtils.getListTime(ago(3 * 3600 + 60)));
        String old = ago(2 * 86400);
        assertEquals(old.substring(0, 10), TimeUtils.getListTime(old));
        assertEquals("2015-03-02", TimeUtils.getYMD("2015-03-02 09:15:00"));
        // Text that does not parse comes back unchanged.
        assertEquals("昨天", TimeUtils.getListTime("昨天"));
    }

    private static String ago(long seconds) {
        return TimeUtils.date2string(new Date(System.currentTimeMillis() - seconds * 1000),
                TimeUtils.DEFAULT_DATE_FORMAT);
    }
}
