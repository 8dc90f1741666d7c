/*
 * Shares one file, updates/app.apk in the app's cache directory, through content URIs for reading
 * only. file checks that a URI has the path /app.apk and the package name plus ".updates" as its
 * authority, and that the APK exists; any other case throws FileNotFoundException. openFile
 * accepts only mode "r", query reports the display name and size for OpenableColumns, and insert,
 * update and delete throw.
 */
package tr.com.xc.coininsight;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves read-only access to the cached update APK. */
public final class UpdateFileProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        if (!"/app.apk".equals(uri.getPath())
                || !uri.getAuthority().equals(getContext().getPackageName() + ".updates")) {
            throw new FileNotFoundException();
        }
        File value = new File(getContext().getCacheDir(), "updates/app.apk");
        if (!value.isFile()) throw new FileNotFoundException();
        return value;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" and the like fail as if the file did not
        // exist.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File value = file(uri);
            // A null projection returns both the name and the size.
            if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Columns other than name and size are left null in the row.
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "app.apk";
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = value.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException notFound) {
            // A wrong URI or a missing APK gives a null cursor instead of an exception.
            return null;
        }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
}
