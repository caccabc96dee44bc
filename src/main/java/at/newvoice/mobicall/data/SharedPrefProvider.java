/*
 * Exposes the app's default shared preferences for reading through a content provider. query()
 * matches any two-segment path under its authority, treating the first segment as the preference
 * key and the second as its type. It returns a one-column cursor, named after the key, that holds
 * the value. insert, update and delete change nothing and return null or 0.
 */
package at.newvoice.mobicall.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import ch.newvoice.mobicall.log.L;

/**
 * Read-only access to the default shared preferences via URIs of the form
 * content://authority/key/type.
 */
public class SharedPrefProvider  extends ContentProvider {

    public static final String CONTENT_AUTHORITY = "at.newvoice.mobicall.sharedprefprovider";

    public static final String STRING_TYPE = "string";
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String LONG_TYPE = "long";
    public static final String INT_TYPE = "integer";
    public static final String FLOAT_TYPE = "float";

    /**
     * SharedPrefAPIClient appends the key and type segments to this base URI.
     */
    public static Uri BASE_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private static final String TYPE = "type";
    private static final String KEY = "key";

    /**
     * The code sUriMatcher returns for key/type URIs; query() switches on it.
     */
    public static final int X_COVER_KEY = 1308;

    static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(CONTENT_AUTHORITY, "*/*", X_COVER_KEY);
    }

    private SharedPreferences mSharedPreferences;

    @Override
    public boolean onCreate() {
        // The preferences are loaded once when the provider is created; query() returns null while
        // this field is unset.
        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.at.newvoice.mobicall.sharedprefprovider.item";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        int uriType = sUriMatcher.match(uri);

        switch (uriType) {
            case X_COVER_KEY:
                if (mSharedPreferences != null) {
                    String key = uri.getPathSegments().get(0);
                    String type = uri.getPathSegments().get(1);
                    MatrixCursor matrixCursor = new MatrixCursor(new String[]{key});
                    // An absent key yields a cursor with zero rows, which SharedPrefAPIClient
                    // treats as missing, returning the caller's default.
                    if (!mSharedPreferences.contains(key))
                        return matrixCursor;
                    MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                    Object value = null;
                    if (STRING_TYPE.equals(type)) {
                        value = mSharedPreferences.getString(key, null);
                    } else if (BOOLEAN_TYPE.equals(type)) {
                        // Booleans are returned as 1 or 0 because the client reads them with
                        // getInt. The fallback defaults in these getters are not reached, since
                        // contains() was checked above.
                        value = mSharedPreferences.getBoolean(key, false) ? 1 : 0;
                    } else if (LONG_TYPE.equals(type)) {
                        value = mSharedPreferences.getLong(key, 0);
                    } else if (INT_TYPE.equals(type)) {
                        value = mSharedPreferences.getInt(key, 0);
                    } else if (FLOAT_TYPE.equals(type)) {
                        value = mSharedPreferences.getFloat(key, 0F);
                    } else {
                        // An unknown type segment returns null rather than the empty cursor, which
                        // the client also maps to its default.
                        L.e("MCALL", "Unsupported uri " + uri);
                        return null;
                    }
                    rowBuilder.add(value);
                    return matrixCursor;
                }
                break;

            default:
                L.e("MCALL", "Unsupported uri " + uri);

        }

        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

}
