/*
 * Stretches a bitmap to an exact width and height with a scale matrix, scaling each axis
 * separately, so the aspect ratio is not kept.
 */
package com.lorrelin.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Stretches a bitmap to an exact size. A null bitmap gives null.
 */
public class ScaleBitmap {

    /**
     * Height comes before width in the arguments.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        if (bm == null) return null;
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }
}
