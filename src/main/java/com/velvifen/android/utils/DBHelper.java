/*
 * Opens the velvifen.sqlite database through one lazily created helper bound to the application
 * context. onCreate builds no tables; on upgrade, the message cache table is dropped and recreated
 * empty.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvifen.android.activity.BaseApplication;

/**
 * Database Helper
 *
 */
public class DBHelper extends SQLiteOpenHelper {

    // 数据库名称
    public static final String DB_NAME = "velvifen.sqlite";
    // 数据库版本
    public static final int DB_VERSION = 2;
    // 单例模式
    private static DBHelper singleton = null;

    /**
     * @return DBHelper
     */
    public static synchronized DBHelper getInstance() {
        // synchronized keeps concurrent first callers from creating two helpers.
        if (singleton == null) {
            singleton = new DBHelper(BaseApplication.getInstance());
        }
        return singleton;
    }

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // Cached rows are discarded, and the table is rebuilt with the columns that DBUtils
            // reads and writes.
            db.execSQL("drop table message;");
            db.execSQL("CREATE TABLE message(id integer NOT NULL PRIMARY KEY UNIQUE,type integer default 0,areaId integer default 0,tagId integer default 0,recommendId integer default 0,page integer,content varchar);");
        }
    }

}
