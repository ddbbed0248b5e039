/*
 * Stands in for the system media store as a content provider over an in-memory SQLite table of
 * video rows. install registers it under the media authority, so the app's ContentResolver calls
 * land here, and add puts in a row as a scan would. query, delete and update all narrow their
 * target through where. Every cursor handed out is kept, so allQueriesClosed can tell whether the
 * app closed them all.
 */
package video.format.converter.view;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's media store: video rows in a table, answering the app's queries and deletes on
 * content://media/external/video/media and its rows.
 */
public class MediaStoreHost extends ContentProvider {

    private SQLiteDatabase db;
    /**
     * Every cursor query has returned, in order, kept for the provider's lifetime.
     */
    private final List<Cursor> answered = new ArrayList<>();

    static MediaStoreHost install() {
        return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lasts only as long as the provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, duration TEXT,"
                + " _size TEXT, resolution TEXT, date_added INTEGER, datetaken INTEGER)");
        return true;
    }

    /** A row for a clip, as the media scanner would add it. */
    Uri add(File clip, long durationMs, String resolution) {
        ContentValues values = new ContentValues();
        values.put("_data", clip.getAbsolutePath());
        values.put("_display_name", clip.getName());
        values.put("duration", durationMs);
        values.put("_size", clip.length());
        values.put("resolution", resolution);
        // datetaken is in milliseconds here, while insert fills date_added in seconds.
        values.put("datetaken", System.currentTimeMillis());
        return insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    int count() {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM video", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Rows of other media types (audio, images) are not in this table: such a Uri matches nothing. */
    private String where(Uri uri, String selection) {
        if (!uri.getPathSegments().contains("video")) {
            return "0";
        }
        // A fourth segment is a row id: for .../video/media/7 with selection "duration > ?" the
        // clause becomes "(duration > ?) AND _id = 7".
        if (uri.getPathSegments().size() > 3) {
            String byId = "_id = " + ContentUris.parseId(uri);
            return selection == null ? byId : "(" + selection + ") AND " + byId;
        }
        // For the table Uri the selection passes through unchanged, and null selects every row.
        return selection;
    }

    /** Whether the app has closed every cursor that its queries got. */
    boolean allQueriesClosed() {
        return answered.stream().allMatch(Cursor::isClosed);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query("video", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        answered.add(cursor);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("date_added", System.currentTimeMillis() / 1000);
        // The result is always the video table Uri with the new row's id appended, whatever Uri
        // was given.
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, db.insert("video", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("video", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("video", values, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri is typed video/mp4.
        return "video/mp4";
    }
}
