/*
 * Fetches each scheme tile over HTTP and decodes it into a bitmap for the tile view, answering
 * null instead of throwing when any step fails.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads the station scheme's tiles. The detail level's data is the tile URL pattern, filled
 * with the tile's column and row.
 */
public class SchemeBitmapProvider implements BitmapProvider {

    @Override
    public Bitmap getBitmap(Tile tile, Context context) {
        HttpURLConnection connection = null;
        try {
            // Locale.US keeps the numbers in ASCII digits on any device; a pattern "s/%d_%d.png"
            // with column 3 and row 5 gives "s/3_5.png".
            String url = String.format(Locale.US, (String) tile.getData(), tile.getColumn(), tile.getRow());
            connection = (HttpURLConnection) new URL(MyApplication.resolveUrl(url)).openConnection();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            // Format, network and decode errors all end here alike.
            return null;
        } finally {
            // The connection is still null when formatting or building the URL failed, so only an
            // opened one is disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
