/*
 * Defines the SQLite schema behind the provider and the table descriptions that the provider and
 * the store classes share. Each Table constant carries its SQL table name, MIME types, URI matcher
 * codes and column list, so column positions used elsewhere depend on the order given here.
 * Creating the helper opens pusher.db at version 1, and onCreate builds all three tables the first
 * time the file is opened.
 */
package com.solvania.pusher.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This class is managing local database for user and notification queue.
 * Perform create and upgrade function (in future)
 *
 */
public final class PusherDatabase extends SQLiteOpenHelper {

    public static final class Tables {

        public enum Table {
            USERS("_id", "uuid", "device_token", "last_push_id", "created_at"),
            BEACON_QUEUES("_id", "content", "created_at"),
            OPEN_NOTIFICATION_QUEUES("_id", "content", "created_at");

            /**
             * Example: BEACON_QUEUES becomes t_beacon_queues, which must equal the name in the
             * CREATE TABLE statement because the provider uses this as the table name in SQL.
             */
            final String tableName = "t_" + name().toLowerCase(Locale.ROOT);
            public final String itemType = "vnd.android.cursor.item/vnd.solvania.pusher." + tableName;
            public final String dirType = "vnd.android.cursor.dir/vnd.solvania.pusher." + tableName;
            /**
             * Codes are spaced by 100 per constant: USERS gets 0 and 1, BEACON_QUEUES 100 and 101,
             * OPEN_NOTIFICATION_QUEUES 200 and 201, so a list code and an item code never collide.
             */
            final int dirCode = ordinal() * 100;
            final int itemCode = ordinal() * 100 + 1;
            public final List<String> columns;

            private Table(String... columns) {
                this.columns = Collections.unmodifiableList(Arrays.asList(columns));
            }

            public final Uri getContentUri(String authority) {
                return Uri.parse("content://" + authority + "/" + tableName);
            }
        }
    }

    public PusherDatabase(Context context) {
        super(context, "pusher.db", null, 1);
    }

    /**
     * Opening a writable database forces the file and the onCreate tables to exist; closing right
     * after releases the helper's connection.
     */
    public static void ensureCreated(Context context) {
        final PusherDatabase database = new PusherDatabase(context);
        database.getWritableDatabase();
        database.close();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // UNIQUE (uuid) ON CONFLICT REPLACE means inserting a second row with an existing uuid
        // removes the old row instead of failing.
        db.execSQL("CREATE TABLE t_users ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT NOT NULL,"
                + "device_token TEXT,"
                + "last_push_id TEXT,"
                + "created_at INTEGER NOT NULL,"
                + "UNIQUE (uuid) ON CONFLICT REPLACE"
                + ")");

        db.execSQL("CREATE TABLE t_beacon_queues ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "content TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL"
                + ")");

        db.execSQL("CREATE TABLE t_open_notification_queues ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "content TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL"
                + ")");
    }

    /**
     * Version 1 is passed to the constructor, so upgrades from an older schema are not expected
     * here.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing to do. now version is only one.
    }
}
