package com.velvifen.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velvifen.android.AppTest;
import com.velvifen.android.keyword.Segmentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DBUtilsTest extends AppTest {

    @Before
    public void shippedDatabase() throws Exception {
        Tools.mergeDB(context);
    }

    /** The offline cache keeps the first page stored per list key and gives nothing for keys never stored. */
    @Test
    public void cacheKeepsFirstPagePerKey() {
        DBUtils.insertMessageList(0, 0, 0, 1, 1, "{\"page\":1}");
        DBUtils.insertMessageList(0, 0, 0, 1, 2, "{\"page\":2}");
        DBUtils.insertMessageList(101, 0, 0, 7, 1, "{\"areaId\":101}");
        assertEquals("{\"page\":1}", DBUtils.listMessage(0, 0, 0, 1, 2));
        assertEquals("{\"areaId\":101}", DBUtils.listMessage(101, 0, 0, 7, 1));
        assertNull(DBUtils.listMessage(0, 0, 0, 2, 1));
        assertNull(DBUtils.listMessage(102, 0, 0, 7, 1));
    }

    /** The shipped dictionary maps each place to name, id and type; a sentence naming two places splits into them. */
    @Test
    public void dictionarySplitsSentenceIntoItsPlaces() {
        Map<String, Object[]> dic = DBUtils.init();
        assertArrayEquals(new Object[] {"西湖", 1331, 2}, dic.get("西湖"));
        List<Object> found = new ArrayList<>();
        for (Object[] place : new Segmentation(dic).seg("周末从西湖坐高铁去外滩")) {
            found.add(place[1]);
        }
        assertEquals(List.of(1321, 1331), found);
    }
}
