/*
 * Reads the stored user record through the provider, always addressing the t_users row with _id 1.
 * getContentUri builds the table URI from the manifest authority, and both readers append id 1 to
 * it before querying. getUuid returns just that row's uuid column, while getUserValues copies
 * every column of the row into a ContentValues.
 */
package com.solvania.pusher.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * This class is providing access for user column as row in local database.
 * And also support get UUID and whole value of user column.
 *
 */
public final class UserStore {
    public UserStore(Context context) {
        this.context = context;
    }

    public final Uri getContentUri() {
        String uniqAuthority = PusherProvider.getAuthority(context);
        return PusherDatabase.Tables.Table.USERS.getContentUri(uniqAuthority);
    }

    public final String getUuid() {
        // Index 1 of the USERS column list is uuid, so the cursor holds that single column at
        // position 0.
        String[] projection = {PusherDatabase.Tables.Table.USERS.columns.get(1)};
        Uri uri = getContentUri();
        ContentResolver resolver = context.getContentResolver();
        // Only the row with _id 1 is read; if no row has that id, the cursor is empty and null is
        // returned.
        Uri firstRowUri = ContentUris.withAppendedId(uri, 1L);
        Cursor cursor = resolver.query(firstRowUri, projection, null, null, null);
        if (cursor != null) {
            try {
                // The loop body returns on the first row, so at most one row is read.
                while (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public final ContentValues getUserValues() {
        ContentResolver resolver = context.getContentResolver();
        Uri requestUri = ContentUris.withAppendedId(getContentUri(), 1L);
        // A null projection asks for every column of the row.
        Cursor cursor = resolver.query(requestUri, null, null, null, null);

        ContentValues contentValues = new ContentValues();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                    // Each column of the first row is copied under its column name, and the method
                    // returns before any other row is read.
                    return  contentValues;
                }
            } finally {
                cursor.close();
            }
        }

        // An empty ContentValues, not null, when the row is absent or the query returned no
        // cursor.
        return contentValues;
    }

    public final Context context;
}
