/*
 * Wraps the singleton database in static helpers for two uses: a cache of message list content
 * keyed by areaId, tagId, recommendId and type, and the keyword dictionary read from the scenic
 * table for Segmentation. insertMessageList checks for an existing key before it inserts or
 * updates, and listMessage reads the cached content back.
 */
package com.velvifen.android.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Sqlite数据库操作语句封装类
 *
 */
public class DBUtils {

    private static SQLiteDatabase getWritableDb() {
        return DBHelper.getInstance().getWritableDatabase();
    }

    private static SQLiteDatabase getReadableDb() {
        return DBHelper.getInstance().getReadableDatabase();
    }

    /**
     * 添加一条消息
     */
    private static void insertMessage(int areaId, int tagId, int recommendId, int type, int page,
            String content) {
        String sql = "insert into message(areaId,tagId,recommendId,type,page,content) values(?,?,?,?,?,?)";
        getWritableDb().execSQL(sql, new Object[] {
                areaId, tagId, recommendId, type, page, content
        });
    }

    /**
     * 不存在相同条件的消息时添加，已有同一页时更新其内容
     */
    public static void insertMessageList(int areaId, int tagId, int recommendId, int type,
            int page, String content) {
        // The lookup ignores page, and only the first returned id is used.
        String sql = "select id from message where areaId=? and tagId=? and recommendId=? and type=? ";
        Cursor cursor = getReadableDb().rawQuery(sql, new String[] {
                String.valueOf(areaId), String.valueOf(tagId), String.valueOf(recommendId),
                String.valueOf(type)
        });
        boolean exist = false;
        if (cursor.moveToNext()) {
            if (cursor.getInt(0) > 0) {
                exist = true;
            } else {
                exist = false;
            }
        }
        if (!exist) {
            insertMessage(areaId, tagId, recommendId, type, page, content);
        } else {
            // Only a row with both that id and the same page is updated; for example, with row 7
            // stored for page 1, a call for page 2 changes nothing and inserts nothing.
            getWritableDb().execSQL("update message set content=? where id=? and page=?", new Object[] {
                    content, cursor.getInt(0), page
            });
        }
        // The cursor is closed only after the update, because the update reads its id.
        if (cursor != null)
            cursor.close();
    }

    /**
     * 获得最新的消息内容
     */
    public static String listMessage(int areaId, int tagId, int recommendId, int type, int page) {
        // Returns the content of the highest-id row for the four keys, or null when no row
        // matches.
        String sql = "select content from message where areaId=? and tagId=? and recommendId=? and type=? order by id desc limit 1";
        Cursor cursor = getReadableDb().rawQuery(sql, new String[] {
                String.valueOf(areaId), String.valueOf(tagId), String.valueOf(recommendId),
                String.valueOf(type)
        });
        String content = null;
        if (cursor.moveToNext()) {
            content = cursor.getString(0);
        }
        if (cursor != null)
            cursor.close();
        return content;
    }

    /**
     * 初始化keyword词典 name id type
     */
    public static Map<String, Object[]> init() {
        // The five-character limit matches Segmentation's maximum word length, so longer names
        // could never be matched there.
        String sql = "SELECT id,name,type FROM scenic WHERE length(name) <=  5 ";

        Cursor c = getReadableDb().rawQuery(sql, null);
        Map<String, Object[]> map = new HashMap<String, Object[]>();
        while (c.moveToNext()) {
            // Each entry maps a name to {name, id, type}, the array that Segmentation returns; a
            // repeated name keeps the last row read.
            map.put(c.getString(1), new Object[] {
                    c.getString(1), c.getInt(0), c.getInt(2)
            });
        }
        if (c != null)
            c.close();
        return map;
    }

}
