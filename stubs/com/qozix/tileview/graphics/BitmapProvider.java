/*
 * Small replacement for TileView 2's BitmapProvider (com.qozix.tileview), which no registry here serves.
 * Written from the app's callers: gives the image of one tile; called off the UI thread.
 */
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

public interface BitmapProvider {
    Bitmap getBitmap(Tile tile, Context context);
}
