/*
 * Static helpers that read strings from whatever row the caller has already positioned the Cursor
 * on; neither method moves or closes the cursor.
 */
package app.database;

import android.database.Cursor;
import android.provider.BaseColumns;

/**
 * Reads common values from media store rows.
 */
public class CursorUtils {

    public static String getIdString(Cursor cursor) {
        // getColumnIndexOrThrow turns a missing _ID column into an IllegalArgumentException rather
        // than a -1 index.
        return cursor.getString(cursor.getColumnIndexOrThrow(BaseColumns._ID));
    }

    /**
     * The column's value, or "" when the column is absent or null.
     */
    public static String getStringColumnOrEmpty(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0) {
            return "";
        }
        String value = cursor.getString(index);
        return value == null ? "" : value;
    }
}
