/*
 * Inserted rows are copied into a list and addressed by one-based ids appended to the caller's
 * URI. getType and query resolve a URI back to its row, while update and delete change nothing and
 * report zero rows.
 */
package com.evderel.india.fullbass;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The device's media store, as the host gives it: it keeps what is added and tells each entry's type. */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Index i holds the row with id i + 1; RingtoneTest reads the list directly.
     */
    final List<ContentValues> entries = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        entries.add(new ContentValues(values));
        // The id is the list size after adding, so the first insert gets 1 and the second gets 2.
        return ContentUris.withAppendedId(uri, entries.size());
    }

    private ContentValues entry(Uri uri) {
        long id = ContentUris.parseId(uri);
        // An id outside 1..size, such as 0 or 5 with four rows, gives null, which getType returns
        // as no type and query as an empty cursor.
        return id >= 1 && id <= entries.size() ? entries.get((int) id - 1) : null;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues entry = entry(uri);
        return entry != null ? entry.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues entry = entry(uri);
        // The cursor always has just these two columns whatever projection is asked for, and it
        // holds one row or none.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE});
        if (entry != null) {
            cursor.addRow(new Object[]{entry.getAsString(MediaStore.MediaColumns.DATA), entry.getAsString(MediaStore.MediaColumns.TITLE)});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
