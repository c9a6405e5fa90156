package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for TileView 1.x's BitmapDecoder (com.qozix:tileview, not served by any registry here).
 * TileView asks it for each tile and for the downsample image, passing the path of the detail level
 * with %col% and %row% filled in; it returns null when there is no such image.
 */
public interface BitmapDecoder {
    Bitmap decode(String fileName, Context context);
}
