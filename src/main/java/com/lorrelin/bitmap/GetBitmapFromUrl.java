package com.lorrelin.bitmap;

import android.graphics.BitmapFactory;

/**
 * Sample size for decoding an image whose bounds were read with inJustDecodeBounds.
 */
public class GetBitmapFromUrl {

    /**
     * Largest power of two that keeps both sides of the decoded image at least as large as the
     * requested ones. For example a 4000 x 3000 image asked for 640 x 640 gives 4 (1000 x 750).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
