/*
 * Exercises DBUtils' offline list cache on the database Tools.mergeDB prepares before each test.
 * The first four arguments pick the list, the fifth is the page, and the string is the cached
 * JSON.
 */
package com.velvifen.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velvifen.android.AppTest;

import org.junit.Before;
import org.junit.Test;

public class DBUtilsTest extends AppTest {

    @Before
    public void shippedDatabase() throws Exception {
        Tools.mergeDB(context);
    }

    /** The offline cache keeps the first page stored per list key, refreshed by a later first page, and gives nothing for keys never stored. */
    @Test
    public void cacheKeepsFirstPagePerKey() {
        DBUtils.insertMessageList(0, 0, 0, 1, 1, "{\"page\":1}");
        DBUtils.insertMessageList(0, 0, 0, 1, 2, "{\"page\":2}");
        DBUtils.insertMessageList(101, 0, 0, 7, 1, "{\"areaId\":101}");
        // Asking with page 2 still gives the page-1 text, so a later page neither replaces nor
        // adds to what is cached.
        assertEquals("{\"page\":1}", DBUtils.listMessage(0, 0, 0, 1, 2));
        assertEquals("{\"areaId\":101}", DBUtils.listMessage(101, 0, 0, 7, 1));
        assertNull(DBUtils.listMessage(0, 0, 0, 2, 1));
        assertNull(DBUtils.listMessage(102, 0, 0, 7, 1));
        // A later first page replaces the cached text for that key.
        DBUtils.insertMessageList(0, 0, 0, 1, 1, "{\"page\":1,\"new\":1}");
        assertEquals("{\"page\":1,\"new\":1}", DBUtils.listMessage(0, 0, 0, 1, 1));
    }
}
