/*
 * Serves files from the app's cache and files folders as file descriptors. openFile resolves the
 * uri path, rejects anything outside those two folders, and opens the file for writing or reading;
 * query and insert return null, and delete and update report 0 rows.
 */
package com.talsatec.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets the camera app write its picture into the app's internal storage when there is no external
 * storage. A uri's path is the absolute path of the file, which must lie in the app's cache or
 * files folder.
 */
public class InternalStorageContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.talsatec.contentprovider");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(uri.getPath() == null ? "" : uri.getPath());
        try {
            // The canonical form resolves .. and links, so a path is judged by where it really
            // points; the trailing separator keeps a sibling folder such as cache2 from passing
            // the prefix test.
            String path = file.getCanonicalPath();
            if (!path.startsWith(getContext().getCacheDir().getCanonicalPath() + File.separator)
                    && !path.startsWith(getContext().getFilesDir().getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException("not in internal storage: " + uri);
            }
        } catch (IOException e) {
            // Any failure to resolve the path is reported as a missing file, the only checked
            // exception openFile may throw.
            throw new FileNotFoundException(e.getMessage());
        }
        // Any mode containing w opens the file read-write, creating it if absent and emptying it
        // first; other modes open it read-only.
        int fileMode = mode.contains("w")
                ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file, fileMode);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports the JPEG type, whatever the file holds.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
