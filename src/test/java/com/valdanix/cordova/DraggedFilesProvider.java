// The app that the files are dragged from: serves local files as content URIs and answers
// DISPLAY_NAME and SIZE, with no _data column, as FileProvider does. The URI's query parameter
// "name" gives another display name, and "nameless" leaves DISPLAY_NAME out.
package com.valdanix.cordova;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class DraggedFilesProvider extends ContentProvider {

    /**
     * Tests register the provider under this authority with Robolectric.setupContentProvider
     * before resolving any URI from uriOf.
     */
    static final String AUTHORITY = "com.valdanix.cordova.files";

    static Uri uriOf(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored; every query answers exactly one row.
        final File file = new File(uri.getPath());
        final String name = uri.getQueryParameter("name");
        final String[] columns = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        // length() is 0 for a file that does not exist, so query still answers for a missing file
        // and only openFile fails.
        final Object[] row = { name != null ? name : file.getName(), file.length() };
        // With nameless=true, first is 1, and both copyOfRange calls drop DISPLAY_NAME, leaving a
        // SIZE-only cursor.
        final int first = uri.getBooleanQueryParameter("nameless", false) ? 1 : 0;
        final MatrixCursor cursor = new MatrixCursor(Arrays.copyOfRange(columns, first, columns.length));
        cursor.addRow(Arrays.copyOfRange(row, first, row.length));
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and the file is always opened read-only. For a missing
        // file this throws FileNotFoundException, which is how the tests' missing files fail.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
