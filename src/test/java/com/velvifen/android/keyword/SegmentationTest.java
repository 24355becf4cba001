/*
 * Checks Segmentation against a small dictionary whose entries are arrays of the place name, 100
 * plus its index, and 2; names keeps element 0 so that results compare as lists of names. JUnit
 * makes a new test object for each method, so each test starts with a fresh Segmentation.
 */
package com.velvifen.android.keyword;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SegmentationTest {

    private final Segmentation segmentation = new Segmentation(dictionary(
            "米兰", "米兰大教堂", "大阪", "大阪城", "故宫", "长城", "西湖", "阿尔卑斯山脉"));

    /** From the end of the text the longest place of at most five characters is taken, the words inside it are not. */
    @Test
    public void longestPlaceFromTheEndWins() {
        // 阿尔卑斯山脉 has six characters and is not returned; 米兰 and 大阪 lie inside longer matches and
        // are not returned either.
        assertEquals(List.of("大阪城", "米兰大教堂", "长城", "故宫"),
                names(segmentation.seg("故宫和长城都去了，米兰大教堂，阿尔卑斯山脉，大阪城")));
    }

    /** A place found once is not offered again until it is removed. */
    @Test
    public void eachPlaceOnceUntilRemoved() {
        assertEquals(List.of("长城", "故宫"), names(segmentation.seg("故宫和长城")));
        // 故宫 and 长城 appear in this text again, but the call before already returned them.
        assertEquals(List.of("西湖"), names(segmentation.seg("故宫和长城，还有西湖")));
        segmentation.remove("故宫");
        assertEquals(List.of("故宫"), names(segmentation.seg("故宫和长城，还有西湖")));
    }

    private static Map<String, Object[]> dictionary(String... places) {
        Map<String, Object[]> dic = new HashMap<>();
        for (int i = 0; i < places.length; i++) {
            dic.put(places[i], new Object[] {places[i], 100 + i, 2});
        }
        return dic;
    }

    private static List<Object> names(List<Object[]> found) {
        List<Object> names = new ArrayList<>();
        for (Object[] place : found) {
            names.add(place[0]);
        }
        return names;
    }
}
