/*
 * Exposes the three pusher tables through a ContentProvider whose authority is read from the
 * manifest entry for this class. onCreate registers, for each table, a list URI and an item URI
 * with one extra path segment. Every query, insert, update and delete first passes the URI through
 * getType, which throws for any unmatched URI. Query, update and delete then build a
 * SelectionBuilder that takes the table from the first path segment and, for item URIs, adds _id =
 * ? with the second segment, ANDing in the caller's selection. Writes then notify observers of the
 * changed URI.
 */
package com.solvania.pusher.data;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.solvania.pusher.PusherLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is communicate for local database.
 *
 */
public class PusherProvider extends ContentProvider {

    /**
     * The authority comes from the ProviderInfo registered for this class, so callers never
     * hard-code it.
     */
    public static String getAuthority(Context context) {
        String authority = "";

        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            ComponentName component = new ComponentName(context, PusherProvider.class);
            ProviderInfo provider = pm.getProviderInfo(component, PackageManager.GET_META_DATA);
            authority = provider.authority;
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the exception is logged and the empty initial authority is
            // returned, which yields URIs the matcher will not match.
            PusherLogger.logException(e, "Cannot find authority from metadata");
        }

        return authority;
    }

    /**
     * Collects the table name and a WHERE clause with its arguments for a single provider call; a
     * new one is built per request.
     */
    final class SelectionBuilder {

        String table = null;
        Map<String, String> projectionMap = new HashMap<String, String>();
        StringBuilder selection = new StringBuilder();
        private ArrayList<String> selectionArgs = new ArrayList<String>();
        String groupBy = null;
        String having = null;

        /**
         * Each non-empty clause is wrapped in parentheses and ANDed to earlier ones. Example: the
         * item URI adds (_id = ?) with args [5], then a caller's content = ? with [x] gives (_id =
         * ?) AND (content = ?) with args [5, x].
         */
        public final SelectionBuilder where(String selection, String... selectionArgs) {
            // Arguments without a clause would have no placeholders to bind to, so that
            // combination is rejected.
            if (TextUtils.isEmpty(selection)) {
                if (selectionArgs != null && selectionArgs.length > 0) {
                    throw new IllegalArgumentException(
                            "Valid selection required when including arguments=");
                }
            } else {
                if (this.selection.length() > 0) {
                    this.selection.append(" AND ");
                }
                this.selection.append("(").append(selection).append(")");
                if (selectionArgs != null) {
                    Collections.addAll(this.selectionArgs, selectionArgs);
                }
            }
            return this;
        }

        @Override
        public final String toString() {
            return "SelectionBuilder[" + "table=" + table + ", selection=" + selection.toString()
                    + ", selectionArgs=" + Arrays.toString(getSelectionArgs())
                    + "projectionMap = " + projectionMap + " ]";
        }

        /**
         * Returns a new array copy of the collected arguments, in the order their clauses were
         * added.
         */
        public final String[] getSelectionArgs() {
            return selectionArgs.toArray(new String[selectionArgs.size()]);
        }

        final void checkTable() {
            if (table == null) {
                throw new IllegalStateException("Table not specified");
            }
        }
    }

    /**
     * Built in onCreate; every CRUD method and getType rely on it being set.
     */
    private UriMatcher uriMatcher;
    private PusherDatabase dbHelper;

    @Override
    public boolean onCreate() {
        this.dbHelper = new PusherDatabase(getContext());

        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = getAuthority(getContext());
        for (PusherDatabase.Tables.Table table : PusherDatabase.Tables.Table.values()) {
            matcher.addURI(authority, table.tableName, table.dirCode);
            matcher.addURI(authority, table.tableName + "/*", table.itemCode);
        }
        this.uriMatcher = matcher;

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Called for its side effect: it throws UnsupportedOperationException for an unknown URI
        // before any database work.
        getType(uri);

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = uriMatcher.match(uri);

        SelectionBuilder builder = buildSelection(uri);
        builder = builder.where(selection, selectionArgs);
        builder.checkTable();
        // Requested column names that appear in the builder's projection map are replaced in place
        // in the caller's array.
        if (projection != null) {
            for (int i = 0; i < projection.length; i++) {
                String mapped = builder.projectionMap.get(projection[i]);
                if (mapped != null) {
                    projection[i] = mapped;
                }
            }
        }
        final Cursor c = db.query(false, builder.table, projection, builder.selection.toString(),
                builder.getSelectionArgs(), builder.groupBy, builder.having,
                sortOrder, null /* limit */);

        Context context = getContext();
        // Registers the cursor on the request URI so notifyChange calls for that URI reach the
        // cursor's observers.
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        getType(uri);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The table name is taken directly from the first path segment; CONFLICT_REPLACE lets a
        // duplicate uuid in t_users replace the existing row.
        final long rowId = db.insertWithOnConflict(uri.getPathSegments().get(0), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        final Uri rowUri = ContentUris.withAppendedId(uri, rowId);

        notifyChange(rowUri);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        getType(uri);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        SelectionBuilder builder = buildSelection(uri);
        builder = builder.where(selection, selectionArgs);
        builder.checkTable();
        // Returns the number of rows changed; an item URI limits the update to at most the row
        // with that _id.
        final int count = db.update(builder.table, values, builder.selection.toString(), builder.getSelectionArgs());

        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        getType(uri);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        SelectionBuilder builder = buildSelection(uri);
        builder = builder.where(selection, selectionArgs);
        builder.checkTable();
        final int count = db.delete(builder.table, builder.selection.toString(), builder.getSelectionArgs());

        // Observers are notified even when no row was deleted.
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Maps the matcher code back to its table by comparing against each constant's list and
        // item codes.
        final int match = uriMatcher.match(uri);
        for (PusherDatabase.Tables.Table table : PusherDatabase.Tables.Table.values()) {
            if (match == table.dirCode) {
                return table.dirType;
            } else if (match == table.itemCode) {
                return table.itemType;
            }
        }
        throw new UnsupportedOperationException("unknown uri: " + uri);
    }

    private void notifyChange(Uri uri) {
        // Notification is skipped only when the URI carries caller_is_syncadapter=true; any other
        // value or a missing parameter notifies.
        boolean syncToNetwork = !TextUtils.equals("true", uri.getQueryParameter("caller_is_syncadapter"));
        if (syncToNetwork) {
            Context context = getContext();
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Throws for unmatched URIs; otherwise the table name is the first path segment.
     */
    private SelectionBuilder buildSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = uriMatcher.match(uri);
        switch (match) {
            case UriMatcher.NO_MATCH:
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            default:
                builder.table = uri.getPathSegments().get(0);
                // A one-segment URI is a whole-table request with no extra clause; a two-segment
                // URI selects by _id using the second segment as its argument.
                String selection = (uri.getPathSegments().size() == 1) ? null : "_id = ?";
                List<String> pathSegments = uri.getPathSegments();
                String[] selectionArgs = pathSegments.size() != 1 ? new String[]{pathSegments.get(1)} : null;
                return builder.where(selection, selectionArgs);
        }
    }
}
