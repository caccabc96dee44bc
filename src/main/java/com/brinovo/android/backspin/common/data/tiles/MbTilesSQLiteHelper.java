/*
 * Reads tiles from an existing SQLite file at a given path, using a table named tiles keyed by
 * tile_column, tile_row and zoom_level. Each query method opens a readable database, runs one raw
 * query and walks the cursor. It then closes both the cursor and the database, so the next call
 * reopens it. Tile bytes returned here can be decoded with MbTile.getBitmapFromBytes. getTiles
 * builds MbTile objects from the key columns only.
 */
package com.brinovo.android.backspin.common.data.tiles;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brinovo.android.backspin.common.utils.StringUtil;

import java.util.LinkedList;
import java.util.List;

public class MbTilesSQLiteHelper extends SQLiteOpenHelper {

    public MbTilesSQLiteHelper(Context context, String dbPath) {
        // Version 1 with empty create and upgrade hooks: the tiles schema must already exist in
        // the file, because nothing here creates or migrates it.
        super(context, dbPath, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public byte[] getTileBytes(int column, int row, int zoom) {
        final String sql =
                "SELECT tile_column, tile_row, zoom_level, tile_data " +
                        "FROM tiles " +
                        "where tile_column = " + column + " and " +
                        "      tile_row = " + row + " and " +
                        "      zoom_level = " + zoom + ";";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[0]);
        cursor.moveToFirst();
        byte[] result = null;
        // If several rows match, the loop keeps the last blob; with no match the cursor starts
        // after the last row and null is returned.
        while (!cursor.isAfterLast()) {
            result = cursor.getBlob(cursor.getColumnIndexOrThrow("tile_data"));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return result;
    }

    public boolean hasTileBytes(int column, int row, int zoom) {
        final String sql =
                "SELECT EXISTS( " +
                        "SELECT tile_column, tile_row, zoom_level, tile_data " +
                        "FROM tiles " +
                        "where tile_column = " + column + " and " +
                        "      tile_row = " + row + " and " +
                        "      zoom_level = " + zoom +
                        ");";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[0]);
        cursor.moveToFirst();
        int value = 0;
        // EXISTS yields exactly one row holding 1 or 0, so the result is true only when a matching
        // tile is present.
        while (!cursor.isAfterLast()) {
            value = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return value > 0;
    }

    public List<MbTile> getTiles(String filter) {
        final String sql;
        // filter is inserted as the raw body of the WHERE clause, for example "zoom_level = 14";
        // null or empty lists every tile.
        if (StringUtil.isNullOrEmpty(filter)) {
            sql = "SELECT tile_column, tile_row, zoom_level " +
                    "FROM tiles";
        } else {
            sql = "SELECT tile_column, tile_row, zoom_level " +
                    "FROM tiles " +
                    "where " + filter + ";";
        }
        List<MbTile> tiles = new LinkedList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[0]);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Columns are read by position, matching the SELECT order column, row, zoom.
            tiles.add(new MbTile(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return tiles;
    }

    public List<MbTile> getTiles() {
        return getTiles(null);
    }

}
