/*
 * Sends a Uri with no scheme or with the file scheme to BitmapFactory.decodeFile and any other
 * scheme through the content resolver, then judges the image by the bounds that decoding records.
 */
package com.lorrelin.bitmap;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

/**
 * Checks whether a Uri holds a readable image, reading only its bounds.
 */
public class GetBitmapFromUri {

    public static boolean checkUriBitmapExist(Uri uri, Context con) {
        if (uri == null) return false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                if (uri.getPath() == null || !new File(uri.getPath()).isFile()) return false;
                BitmapFactory.decodeFile(uri.getPath(), options);
            } else {
                InputStream in = con.getContentResolver().openInputStream(uri);
                if (in == null) return false;
                try {
                    BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            return false;
        }
        // Only a positive width and height give true; data that is not an image leaves them unset,
        // and an exception anywhere above also counts as no image.
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
