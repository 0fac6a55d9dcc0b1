/*
 * Gives read and delete access to cached opened-notification entries by going through the
 * package's content provider. Every method resolves the provider authority and builds the
 * t_open_notification_queues URI from the OPEN_NOTIFICATION_QUEUES table entry before calling the
 * ContentResolver. getAll maps each row into an OpenNotificationItem, count returns how many rows
 * exist, and remove deletes one row using the id that getAll filled in.
 */
package com.solvania.pusher.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solvania.pusher.PusherLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is providing access for cached opened-notification queue.
 * And also support remove and get cached.
 *
 */
public final class OpenNotificationQueue {

    /**
     * The context is kept only to resolve the authority and the ContentResolver on each call.
     */
    public OpenNotificationQueue(Context context) {
        this.context = context;
    }

    public final boolean remove(OpenNotificationItem item) {
        // Items built by hand keep the default id of -1 and have no matching row, so they are
        // rejected before any URI is built.
        if (item.id < 0) {
            PusherLogger.log("not managed value");
            return false;
        }

        String authority = PusherProvider.getAuthority(context);
        Uri value = PusherDatabase.Tables.Table.OPEN_NOTIFICATION_QUEUES.getContentUri(authority);
        // Appending the id makes an item URI, which the provider restricts to the single row whose
        // _id equals that id.
        Uri itemUri = ContentUris.withAppendedId(value, item.id);

        final ContentResolver resolver = context.getContentResolver();
        int rowsResult = resolver.delete(itemUri, null, null);
        // True only if at least one row matched the id and was deleted.
        return rowsResult > 0;
    }

    public final List<OpenNotificationItem> getAll() {
        final ContentResolver contentResolver = context.getContentResolver();
        String authority = PusherProvider.getAuthority(context);
        final List<OpenNotificationItem> results = new ArrayList<OpenNotificationItem>();
        Cursor cursor = null;
        try {
            // Queries the whole table with no filter or sort order.
            cursor = contentResolver.query(PusherDatabase.Tables.Table.OPEN_NOTIFICATION_QUEUES.getContentUri(authority), null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Index 0, 1 and 2 of the column list are _id, content and created_at,
                    // matching the table layout; a missing name throws instead of returning -1.
                    int columnIdIndex = cursor.getColumnIndexOrThrow(PusherDatabase.Tables.Table.OPEN_NOTIFICATION_QUEUES.columns.get(0));
                    int columnContentIndex = cursor.getColumnIndexOrThrow(PusherDatabase.Tables.Table.OPEN_NOTIFICATION_QUEUES.columns.get(1));
                    int columnCreatedAtIndex = cursor.getColumnIndexOrThrow(PusherDatabase.Tables.Table.OPEN_NOTIFICATION_QUEUES.columns.get(2));

                    OpenNotificationItem item = new OpenNotificationItem();
                    if (columnIdIndex >= 0)
                        item.id = cursor.getLong(columnIdIndex);
                    if (columnContentIndex >= 0)
                        item.content = cursor.getString(columnContentIndex);
                    if (columnCreatedAtIndex >= 0)
                        item.createdAt = cursor.getLong(columnCreatedAtIndex);

                    results.add(item);
                }
            }
        } finally {
            // The cursor is closed on every path, including when mapping a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Empty when there are no queued rows or the query returned null.
        return results;
    }

    public final int count() {
        Cursor cursor = null;
        try {
            String uniqAuthority = PusherProvider.getAuthority(context);
            final ContentResolver contentResolver = context.getContentResolver();
            // The row count comes from querying every row and reading the cursor's size.
            cursor = contentResolver.query(PusherDatabase.Tables.Table.OPEN_NOTIFICATION_QUEUES.getContentUri(uniqAuthority), null, null, null, null);
            if (cursor != null) {
                return cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only hit when the resolver gives back a null cursor.
        return 0;
    }

    /**
     * Assigned once in the constructor and shared by all calls.
     */
    public final Context context;
}
