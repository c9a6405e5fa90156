package com.lorrelin.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;

import androidx.core.content.ContextCompat;

import com.lorrelin.network.MySingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes images from a drawable resource id, a Uri (file, content, android.resource or http) or
 * a string (address or path) into a Bitmap. Images read from a Uri or a string are kept in a
 * memory cache under that Uri or string, so a file rewritten at the same place must be cleaned
 * with cleanTempImage before it is read again. A failed decode returns null.
 */
public class GetRecyclableBitmap {
    private static final String TAG = "GetRecyclableBitmap";

    /**
     * Longest side a decoded file keeps; larger images are subsampled by powers of two.
     */
    private static final int MAX_SIDE = 2048;

    private static final LruCache<String, Bitmap> imageCache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    /**
     * Decodes a drawable resource. A resource that is not a bitmap (a shape or vector) is drawn
     * onto a bitmap of its intrinsic size.
     */
    public static Bitmap img_catch(Context con, int resId) {
        if (con == null) return null;
        try {
            Bitmap bmp = BitmapFactory.decodeResource(con.getResources(), resId);
            if (bmp != null) return bmp;
            Drawable drawable = ContextCompat.getDrawable(con, resId);
            return drawableToBitmap(drawable);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * Reads the image a Uri points at. A Uri without scheme is taken as a file path.
     */
    public static Bitmap img_catch(Context con, Uri uri) {
        if (uri == null) return null;
        String key = uri.toString();
        Bitmap cached = getCached(key);
        if (cached != null) return cached;

        Bitmap bmp = null;
        try {
            String scheme = uri.getScheme();
            if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
                bmp = decodeFile(uri.getPath());
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                bmp = download(key);
            } else if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme) && con != null) {
                int resId = getResourceId(con, uri);
                if (resId != 0) bmp = img_catch(con, resId);
            } else if (con != null) {
                bmp = decodeBytes(readStream(con.getContentResolver().openInputStream(uri)));
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        if (bmp != null) imageCache.put(key, bmp);
        return bmp;
    }

    /**
     * Reads the image at an address (http or https) or at a Uri or file path given as text.
     */
    public static Bitmap img_catch(Context con, String path) {
        if (path == null || path.length() == 0 || path.equals("null_string")) return null;
        if (path.startsWith("/")) {
            Bitmap cached = getCached(path);
            if (cached != null) return cached;
            Bitmap bmp = decodeFile(path);
            if (bmp != null) imageCache.put(path, bmp);
            return bmp;
        }
        return img_catch(con, Uri.parse(path));
    }

    /**
     * Drops the cached image of this Uri, so the next read decodes it again.
     */
    public static void cleanTempImage(Uri uri) {
        if (uri != null) imageCache.remove(uri.toString());
    }

    public static void cleanTempImage(String path) {
        if (path != null) imageCache.remove(path);
    }

    /**
     * Empties the whole cache.
     */
    public static void cleanAllImage() {
        imageCache.evictAll();
    }

    private static Bitmap getCached(String key) {
        Bitmap bmp = imageCache.get(key);
        // A caller may have recycled a bitmap it got from here; that entry is decoded again.
        if (bmp != null && bmp.isRecycled()) {
            imageCache.remove(key);
            return null;
        }
        return bmp;
    }

    private static Bitmap decodeFile(String path) {
        if (path == null || !new File(path).isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inSampleSize = sampleSizeFor(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSizeFor(BitmapFactory.Options options) {
        int longest = Math.max(options.outWidth, options.outHeight);
        int size = 1;
        while ((longest + size - 1) / size > MAX_SIDE) size *= 2;
        return size;
    }

    private static Bitmap decodeBytes(byte[] data) {
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inSampleSize = sampleSizeFor(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static Bitmap download(String address) throws Exception {
        // Sent where the app's server setting points, like the rest of the network layer.
        HttpURLConnection connection = (HttpURLConnection) new URL(MySingleton.rewriteUrl(address)).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return decodeBytes(readStream(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readStream(InputStream in) throws Exception {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * android.resource://package/id or android.resource://package/type/name.
     */
    private static int getResourceId(Context con, Uri uri) {
        java.util.List<String> segments = uri.getPathSegments();
        if (segments.size() == 1) {
            try {
                return Integer.parseInt(segments.get(0));
            } catch (NumberFormatException e) {
                return 0;
            }
        } else if (segments.size() == 2) {
            String pkg = uri.getAuthority() != null ? uri.getAuthority() : con.getPackageName();
            return con.getResources().getIdentifier(segments.get(1), segments.get(0), pkg);
        }
        return 0;
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bmp;
    }
}
