/*
 * Supplies map tiles for a tiled overlay. For each requested tile it asks the owning overlay for a
 * URL and downloads that image. It then redraws the image onto a new bitmap of the configured size
 * with the configured alpha, and returns it PNG-encoded. The layer value set through
 * setCurrentLayer gates fetching. A missing URL, a missing image or any exception yields null
 * instead of a tile.
 */
package com.tortator.sandag.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.google.android.m4b.maps.model.Tile;
import com.google.android.m4b.maps.model.TileProvider;
import com.tortator.sandag.connection.Download;
import com.tortator.sandag.connection.ImageResponse;

import java.io.ByteArrayOutputStream;

/**
 * This extension of the TileProvider class is for fetching & drawing tiles on the map for a tiled overlay,
 * such as the weather layer.
 * 
 *
 */
public class TileOverlayProvider implements TileProvider {

    private TiledOverlay overlay;
    private String currentLayer;
    private int width;
    private int height;
    private int alpha;
    private String baseUrl;

    public TileOverlayProvider(TiledOverlay inOverlay, String inBaseUrl, int inAlpha, int inWidth, int inHeight) {

        baseUrl = inBaseUrl;
        alpha = inAlpha;
        width = inWidth;
        height = inHeight;
        overlay = inOverlay;
    }

    public String getCurrentLayer() {
        return currentLayer;
    }

    public void setCurrentLayer(String inLayer) {
        currentLayer = inLayer;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {

        Tile tile = null;
        try {

            // A null layer and "none" (case-insensitive) both return NO_TILE before any URL is
            // built or any download starts.
            if ((currentLayer == null) || currentLayer.equalsIgnoreCase("none")) {
                return TileProvider.NO_TILE;
            }

            // getTileUrl may throw UnsupportedEncodingException, which the catch below logs,
            // leaving tile null.
            String location = overlay.getTileUrl(x, y, zoom);

                if (location == null) {
                    return tile;
                }
                ImageResponse response = Download.readImage(location, null);

                Bitmap responseImage = response.getResponseImage();

                if (responseImage == null) {
                    return tile;
                }
                
                Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                // The target is always width by height, whatever the downloaded image's size. The
                // image is drawn unscaled at the origin, so a larger image is cropped and a
                // smaller one leaves the rest transparent.
                Bitmap newBitmap = Bitmap.createBitmap(width, height, conf); // this creates a MUTABLE bitmap

                Canvas canvas = new Canvas(newBitmap);
                Paint paint = new Paint();
                // Paint alpha runs 0 to 255, so an alpha of 128 draws the tile about half
                // transparent.
                paint.setAlpha(this.alpha);
                canvas.drawBitmap(responseImage, 0, 0, paint);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG keeps the alpha channel applied above; being lossless, it does not use the
                // quality value.
                newBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] bitmapdata = stream.toByteArray();

                tile = new Tile(width, height, bitmapdata);
            
        } catch (Exception e) {
            Log.e("sandag", "Error while fetching tile...", e);
        }

        return tile;
    }

}
