/*
 * Stores name/value rows in a SQLite table, docktarget, inside dockmodel.db, and exposes only
 * query and insert through URIs whose last segment is docktarget. Each insert notifies observers
 * of its URI, and each query cursor registers on that URI, so open cursors learn of new rows.
 * update and delete throw, so the only way to change a name's value is to insert it again and let
 * the column's ON CONFLICT REPLACE rule swap out the old row.
 */
package com.motorola.dockservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves DockModel's content://com.motorola.dockservice.model/docktarget: a table of unique names
 * and their values.
 */
public class DockModelProvider extends ContentProvider {
    /**
     * Set once in onCreate; the database file is only opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registers the cursor on the request URI so that notifyChange in insert reaches anyone
        // watching it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // the unique name replaces the row that held it
        long rowId = mOpenHelper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure; observers are then not notified and the
        // caller gets null.
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Appends the new row id, for example docktarget/5. Because REPLACE deletes the old row, a
        // name inserted again comes back under a new id.
        return Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    private static String table(Uri uri) {
        // Only the last path segment is checked, so any path that ends in docktarget maps to the
        // one table; anything else throws.
        if (!"docktarget".equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return "docktarget";
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "dockmodel.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE ON CONFLICT REPLACE on name keeps at most one row per name.
            db.execSQL("CREATE TABLE docktarget (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
