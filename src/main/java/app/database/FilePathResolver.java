/*
 * Maps a Uri to a file path by its form. For a document Uri, the document id ("type:rest") is
 * split, and either the primary storage path is built or a media store row is looked up. For a
 * plain content: Uri, the row's DATA column is read. For a file: Uri, the path is used as it is.
 * Every other case gives null.
 */
package app.database;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file behind a Uri that a picker or another app returned, and tells whether a package
 * can be used.
 */
public class FilePathResolver {

    /**
     * True only when the package is installed and enabled.
     */
    public static boolean isPackageEnabled(String packageName, PackageManager pm) {
        try {
            // Flags 0 asks for no extra info; only the enabled field is read.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The file path behind a file: or content: Uri, document and media Uris included, or null when
     * none is known.
     */
    public static String getPath(Context context, Uri uri) {
        // DocumentsContract exists only from KitKat on, so older systems skip straight to the
        // scheme checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // A document id such as "video:42" splits into {"video", "42"}, and
            // "primary:DCIM/a.mp4" into {"primary", "DCIM/a.mp4"}.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is resolved: "primary:DCIM/a.mp4" gives the external
                // storage directory plus "/DCIM/a.mp4". Any other volume gives null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            // The id's type chooses the media table, and any type besides video or audio falls
            // through to images. For example, "video:42" becomes the Video table's Uri with 42
            // appended.
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri;
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Queries only the DATA column and returns the first row's value. It gives null when the
     * resolver returns no cursor or the result has no rows.
     */
    private static String getDataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            return null;
        } finally {
            // Closing in finally releases the cursor on both the return and the null path.
            cursor.close();
        }
    }
}
