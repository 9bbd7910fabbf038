/*
 * Copies the content behind an Android content URI into a temp file that carries the provider's
 * display name. from looks up that name with a content resolver query and keeps only its last path
 * segment, rejecting empty, "." and "..". It then creates a temp file from a prefix and suffix
 * split off the name, renames it to the exact name in the same directory, and streams the bytes
 * across in 4 KB chunks. Streams and the cursor are closed through closeStream, which swallows
 * close errors.
 */
package com.valdanix.cordova;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * End-of-stream result of InputStream.read; splitFileName also uses it as the not-found result
     * of lastIndexOf.
     */
    private static final int EOF = -1;

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    private FileUtil() { }

    /**
     * closes the given object, ignoring null and any error while closing
     *
     * @param closeable - the closeable object
     */
    private static void closeStream(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * copies the content behind the uri into a temporary file named after its display name
     */
    public static File from(Context context, Uri uri) throws IOException {

        final String displayName = getDisplayName(context, uri);

        if (displayName == null) {
            return null;
        }

        // getName drops any directory part, so a display name such as "../x.txt" becomes "x.txt"
        // and the copy stays beside the temp file.
        final String name = new File(displayName).getName();

        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }

        // The stream is closed in the finally block below even if copying throws; a null stream
        // leaves the file empty.
        final InputStream inputStream = context.getContentResolver().openInputStream(uri);

        final String[] pieces = splitFileName(name);
        final File temp = File.createTempFile(pieces[0], pieces[1]);
        // The temp file fixes the directory; renaming it gives the copy the display name,
        // replacing any file already there with that name.
        final File file = rename(temp, name);

        // Deletion happens only when the JVM exits, not when the caller is done with the file.
        file.deleteOnExit();

        OutputStream outputStream = null;

        try {

            outputStream = new FileOutputStream(file);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {

            if (inputStream != null) {
                copy(inputStream, outputStream);
            }

        } finally {
            closeStream(inputStream);
            closeStream(outputStream);
        }

        return file;

    }

    private static String[] splitFileName(final String filename) {

        String name = filename;
        String extension = "";

        // Splits at the last dot, so "a.tar.gz" gives "a.tar" and ".gz", and a name without a dot
        // keeps an empty suffix.
        int index = filename.lastIndexOf(".");
        if (index != EOF) {
            name = filename.substring(0, index);
            extension = filename.substring(index);
        }

        // File.createTempFile needs a prefix of at least three characters: "a.txt" becomes "aTemp"
        // with ".txt", and ".bashrc" becomes "Temp" with ".bashrc".
        if (name.length() < 3) {
            name += "Temp";
        }

        return new String[]{ name, extension };

    }

    private static File rename(final File file, final String newFileName) {

        final File newFile = new File(file.getParent(), newFileName);

        // If the temp file already has the wanted path, nothing is deleted or moved.
        if (!newFile.equals(file)) {

            if (newFile.exists() && newFile.delete()) {
                Log.d("FileUtil", "Delete old " + newFileName + " file");
            }

            if (file.renameTo(newFile)) {
                Log.d("FileUtil", "Rename file to " + newFileName);
            }

        }

        return newFile;

    }

    /**
     * Writes only the n bytes of each read, so a 10,000-byte input goes out as 4096, 4096 and 1808
     * bytes; the returned total is unused by from.
     */
    private static long copy(final InputStream input, final OutputStream output) throws IOException {
        long count = 0;
        int n = 0;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    private static String getDisplayName(final Context context, final Uri uri) {
        Cursor cursor = null;
        try {
            // A null projection asks the provider for all its columns, among them DISPLAY_NAME
            // when it offers one.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The name comes from DISPLAY_NAME. Returns null when the provider offers no such
                // column; an empty cursor or any query error also gives null.
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index == -1)
                    return null;
                return cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStream(cursor);
        }
        return null;
    }

}
