/*
 * Holds one tile's column, row and zoom coordinates, plus two static helpers: one mirrors a row
 * index within its zoom level, the other decodes raw tile bytes into an ARGB_8888 bitmap.
 */
package com.brinovo.android.backspin.common.data.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MbTile {

    private int mTileColumn;
    private int mTileRow;
    private int mZoomLevel;

    public MbTile(int tileColumn, int tileRow, int zoomLevel) {
        mTileColumn = tileColumn;
        mTileRow = tileRow;
        mZoomLevel = zoomLevel;
    }

    public int getTileColumn() {
        return mTileColumn;
    }

    public int getTileRow() {
        return mTileRow;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    // Flips a row index between the TMS and XYZ tile schemes
    public static int convertRow(int row, int zoom) {
        // A level has 2^zoom rows, indexed 0 to 2^zoom - 1, so at zoom 2 this gives 3 - row: row 0
        // becomes 3, and applying it twice restores the row.
        return (int) Math.pow(2.0, zoom) - 1 - row;
    }

    public static Bitmap getBitmapFromBytes(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Returns null when the bytes cannot be decoded; a null array throws at bytes.length.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

}
