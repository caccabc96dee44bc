/*
 * Reads single preference values from SharedPrefProvider through the ContentResolver, building a
 * key/type URI for each request. Each typed getter queries that URI, reads column 0 of the first
 * row and closes the cursor. It returns the caller's default when the cursor is null or has no
 * rows.
 */
package at.newvoice.mobicall.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SharedPrefAPIClient {

    private ContentResolver contentResolver;

    public SharedPrefAPIClient(Context ctx) {
        contentResolver = ctx.getContentResolver();
    }

    private Uri getContentUri(String key, String type) {
        return SharedPrefProvider.BASE_URI.buildUpon().appendPath(key).appendPath(type).build();
    }

    public String getString(String key, String defValue) {
        Uri contentUri = getContentUri(key, SharedPrefProvider.STRING_TYPE);
        Cursor cursor = contentResolver.query(contentUri, null, null, null, null);
        String value = getStringValue(cursor, defValue);
        return value;
    }

    public boolean getBoolean(String key, boolean defValue) {
        Uri contentUri = getContentUri(key, SharedPrefProvider.BOOLEAN_TYPE);
        Cursor cursor = contentResolver.query(contentUri, null, null, null, null);
        boolean value = getBooleanValue(cursor, defValue);
        return value;
    }

    public int getInt(String key, int defValue) {
        Uri contentUri = getContentUri(key, SharedPrefProvider.INT_TYPE);
        Cursor cursor = contentResolver.query(contentUri, null, null, null, null);
        int value = getIntValue(cursor, defValue);
        return value;
    }

    private String getStringValue(Cursor cursor, String defValue) {
        String value = defValue;
        if (cursor == null) return value;
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    private boolean getBooleanValue(Cursor cursor, boolean defValue) {
        boolean value = defValue;
        if (cursor == null) return value;
        if (cursor.moveToFirst()) {
            // The provider encodes booleans as 1 or 0, so any positive int reads as true.
            value = cursor.getInt(0) > 0 ? true : false;
        }
        cursor.close();
        return value;
    }

    private int getIntValue(Cursor cursor, int defValue) {
        int value = defValue;
        if (cursor == null) return value;
        if (cursor.moveToFirst()) {
            value = cursor.getInt(0);
        }
        cursor.close();
        return value;
    }
}
