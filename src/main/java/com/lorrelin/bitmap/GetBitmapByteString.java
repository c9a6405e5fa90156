package com.lorrelin.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns a bitmap into the Base64 text of its JPEG, for sending inside JSON. A null bitmap gives
 * null.
 */
public class GetBitmapByteString {

    public static String getBitmapByteStringFromBitmap(Bitmap bitmap, Context con) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
