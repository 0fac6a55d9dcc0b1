/*
 * Reads and deletes cached beacon entries through the package's content provider instead of
 * opening the database directly. Each call resolves the provider authority, builds the
 * t_beacon_queues content URI from the BEACON_QUEUES table entry, and goes through the context's
 * ContentResolver. remove targets one row by appending the item's id, while getAll and count query
 * the whole table. Rows come back as BeaconItem objects whose fields mirror the _id, content and
 * created_at columns, and those ids are what remove later needs.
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
 * This class is providing access for cached beacon queue.
 * And also support remove and get cached.
 *
 */
public final class BeaconQueue {

    /**
     * Used on every call to look up the authority and the ContentResolver; no other state is kept
     * between calls.
     */
    private final Context context;
    public BeaconQueue(Context context) {
        this.context = context;
    }

    /**
     * Remove beacon message from cached
     *
     * @param item is instance of BeaconItem
     * @return true if this beacon message has been removed successfully otherwise false
     */
    public final boolean remove(BeaconItem item) {
        // An id below zero, such as the -1 default of a newly built BeaconItem, means the item was
        // not read from the table, so there is no row URI to delete.
        if (item.id < 0) {
            PusherLogger.log("beacon is not managed value");
            return false;
        }

        String authority = PusherProvider.getAuthority(context);
        Uri value = PusherDatabase.Tables.Table.BEACON_QUEUES.getContentUri(authority);
        Uri itemUri = ContentUris.withAppendedId(value, item.id);

        final ContentResolver resolver = context.getContentResolver();
        int rowsResult = resolver.delete(itemUri, null, null);
        // Zero means no row had that id, for example because it was already removed.
        return rowsResult > 0;
    }

    /**
     * Get All cached beacon message list
     *
     * @return list from cached
     */
    public final List<BeaconItem> getAll() {
        final ContentResolver contentResolver = context.getContentResolver();
        String authority = PusherProvider.getAuthority(context);
        final List<BeaconItem> results = new ArrayList<BeaconItem>();
        Cursor cursor = null;
        try {
            // No projection, selection or sort order is passed, so every column of every queued
            // row is returned in whatever order SQLite yields them.
            cursor = contentResolver.query(PusherDatabase.Tables.Table.BEACON_QUEUES.getContentUri(authority), null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // BEACON_QUEUES lists its columns as _id, content, created_at, so indexes 0, 1
                    // and 2 name those columns; getColumnIndexOrThrow throws
                    // IllegalArgumentException if a name is absent from the cursor.
                    int columnIdIndex = cursor.getColumnIndexOrThrow(PusherDatabase.Tables.Table.BEACON_QUEUES.columns.get(0));
                    int columnContentIndex = cursor.getColumnIndexOrThrow(PusherDatabase.Tables.Table.BEACON_QUEUES.columns.get(1));
                    int columnCreatedAt = cursor.getColumnIndexOrThrow(PusherDatabase.Tables.Table.BEACON_QUEUES.columns.get(2));

                    BeaconItem item = new BeaconItem();
                    if (columnIdIndex >= 0)
                        item.id = cursor.getLong(columnIdIndex);
                    if (columnContentIndex >= 0)
                        item.content = cursor.getString(columnContentIndex);
                    if (columnCreatedAt >= 0)
                        item.createdAt = cursor.getLong(columnCreatedAt);

                    results.add(item);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws partway
            // through the loop.
            if (cursor != null) {
                cursor.close();
            }
        }
        // An empty list, not null, when the table has no rows or the resolver returns no cursor.
        return results;
    }

    /**
     * Get count of cached beacon message list
     *
     * @return count from cached
     */
    public final int count() {
        Cursor cursor = null;
        try {
            String uniqAuthority = PusherProvider.getAuthority(context);
            final ContentResolver contentResolver = context.getContentResolver();
            // The count is the row count of a full-table query rather than a separate COUNT query.
            cursor = contentResolver.query(PusherDatabase.Tables.Table.BEACON_QUEUES.getContentUri(uniqAuthority), null, null, null, null);
            if (cursor != null) {
                return cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the resolver returns a null cursor.
        return 0;
    }
}
