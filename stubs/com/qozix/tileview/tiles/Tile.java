/*
 * Small replacement for TileView 2's Tile (com.qozix.tileview), which no registry here serves. Written from
 * the app's callers: one tile of a detail level, at a column and row, with that level's data (e.g. a path
 * pattern that takes the column and row).
 */
package com.qozix.tileview.tiles;

import android.graphics.Bitmap;

public class Tile {

    private final int column;
    private final int row;
    private final Object data;
    private Bitmap bitmap;

    public Tile(int column, int row, Object data) {
        this.column = column;
        this.row = row;
        this.data = data;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public Object getData() {
        return data;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
