/*
 * Opens the local SQLite database and, on first creation, builds three tables: appcache with url,
 * MIME type, charset and content, chat for sender-to-receiver messages with a read flag, and photo
 * for per-account images.
 */
package com.galdaro.gxdj.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "combestcache.db";
    /**
     * onUpgrade is empty, so raising this number keeps the existing tables as they are; onCreate's
     * schema only applies to a fresh database.
     */
    private static final int version = 5;

    public AppDatabase(Context context) {
        super(context, DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no primary key or unique constraint, so the same url can be stored in several
        // rows unless the writer removes the old ones.
        String sql = "create table appcache(url varchar(500) not null , mine varchar(20) not null,charset varchar(12) not null,content text not null );";
        db.execSQL(sql);
        sql = "create table chat(sender vachar(30) not null , receiver varchar(30) not null,msg vachar(200) not null,isRead int not null,time DATETIME not null )";
        db.execSQL(sql);
        String photoDb = "create table photo (account vachar(20) not null,photo text,time int not null )";
        db.execSQL(photoDb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
