/*
 * Opens a single shared SQLite database, message.db, whose one table, message, holds rows with an
 * autoincrement id, a message id, a title, an integer time and content. getInstance creates the
 * helper lazily under a class lock, so every caller shares the helper built from the first
 * caller's context.
 */
package com.car.jt808service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

public final class MessageDbHelper extends SQLiteOpenHelper {
    private static MessageDbHelper instance = null;

    private static final String CREATE_TABLE_MESSAGE = "create table message(id integer primary key autoincrement," +
            "msgid varchar(8),title varchar(20),time integer,content varchar(200))";

    private MessageDbHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        // Version 1 and the default cursor factory are fixed here, whatever the caller passes.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_MESSAGE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    public static synchronized MessageDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDbHelper(context, "message.db", null, 1);
        }
        return instance;
    }
}
