/*
 * Serves the cached update APK to other apps through a read-only content URI. Both openFile and
 * query go through target(), which accepts only the path "/package.apk" with no query string, and
 * only while the cached file exists. openFile returns a read-only descriptor, and query reports a
 * display name and a size. Insert, update and delete always throw.
 */
package ru.dorvinix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdatePackageProvider extends ContentProvider {
    /**
     * The path is rebuilt on each call, so the file can appear or vanish between calls without
     * restarting the provider.
     */
    static File file(Context context) { return new File(new File(context.getCacheDir(), "app-update"), "package.apk"); }

    // Only the single cached update package is exposed, and only if it exists.
    private File target(Uri uri) throws FileNotFoundException {
        // A URI such as "/package.apk?x=1", or any other path, is reported as a missing file.
        if (!"/package.apk".equals(uri.getPath()) || uri.getQuery() != null) throw new FileNotFoundException();
        File apk = file(getContext());
        if (!apk.isFile()) throw new FileNotFoundException();
        return apk;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Modes such as "w" or "rw" fail as not found, so callers can only read.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(target(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        // A missing or rejected file yields a null cursor rather than an exception.
        try {
            File apk = target(uri);
            // A null projection falls back to the two standard openable columns.
            if (columns == null) columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Requested columns other than size and display name are left null in the row.
                if (OpenableColumns.SIZE.equals(columns[i])) row[i] = apk.length();
                else if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = "example-shop-update.apk";
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException missing) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
