/*
 * Splits text into dictionary words by reverse maximum matching: seg scans from the end of the
 * string, tries the longest candidate of up to five characters first, and shrinks it from the
 * left. The dictionary and the set of words already found are static, so building a new instance
 * replaces both for every instance. Each word is returned once until remove clears it from the
 * found set.
 */
package com.velvifen.android.keyword;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 逆向最大匹配中文分词算法
 * </p>
 */
public class Segmentation {

    // 字典
    static Map<String, Object[]> dic;
    // 发现结果
    static Map<String, Object> select;
    private int maxwl;
    private StringBuilder sb = new StringBuilder();

    /**
     * 引入字典，初始化类
     */
    public Segmentation(Map<String, Object[]> dic) {
        Segmentation.dic = dic;
        Segmentation.select = new HashMap<String, Object>();
    }

    /**
     * 引入文本，转换成相应集合
     */
    public List<Object[]> seg(String source) {
        List<Object[]> result = new ArrayList<Object[]>();
        sb.delete(0, sb.length());
        // 最大词长
        maxwl = 5;
        // Each pass cuts the consumed tail off source. For example, with no match "ABCDEFG" tries
        // "CDEFG", "DEFG", "EFG" and "FG", stops at the single character "G", and leaves "ABCDEF"
        // for the next pass.
        while (true) {
            if (source.length() <= 0) {
                break;
            }
            if (maxwl > source.length()) {
                maxwl = source.length();
            }
            String word = source.substring(source.length() - maxwl);
            int start = source.length() - maxwl;
            while (word.length() > 1) {
                if (match(word)) {
                    if (!select.containsKey(word)) {
                        result.add(dic.get(word));
                        select.put(word, 0);
                    }
                    break;
                }
                start++;
                word = source.substring(start);
            }
            source = source.substring(0, start);
        }
        return result;
    }

    public void remove(String name) {
        select.remove(name);
    }

    private boolean match(String word) {
        return dic.containsKey(word);
    }
}
