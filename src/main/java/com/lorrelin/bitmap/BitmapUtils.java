package com.lorrelin.bitmap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorrelin.utility.StaticVarRestore;

import java.io.File;

/**
 * Screen size and unit helpers, and small bitmap tasks shared by the screens.
 */
public class BitmapUtils {

    /**
     * File endings tried by getBitmapWithTypeCheck when the Uri itself has none.
     */
    private static final String[] IMAGE_TYPES = {"", ".png", ".jpg", ".jpeg"};

    public static float convertDpToPixel(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static float convertPixelToDp(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Fills the shared screen and grid sizes in StaticVarRestore: the screen in pixels, a grid
     * cell of half the screen width (square), and the picture inside a cell, which keeps a 12dp
     * margin on each side and a 4:3 shape.
     */
    public static void getGridItemSize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        StaticVarRestore.screenWidth = metrics.widthPixels;
        StaticVarRestore.screenHeight = metrics.heightPixels;

        StaticVarRestore.gridItemWidth = metrics.widthPixels / 2;
        StaticVarRestore.gridItemHeight = StaticVarRestore.gridItemWidth;

        int margin = (int) convertDpToPixel(context, 12);
        StaticVarRestore.gridItemImgWidth = Math.max(1, StaticVarRestore.gridItemWidth - 2 * margin);
        StaticVarRestore.gridItemImgHeight = StaticVarRestore.gridItemImgWidth * 3 / 4;
    }

    /**
     * Full size of the display in pixels, system bars included: {width, height}.
     */
    public static int[] getRealSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return new int[]{size.x, size.y};
    }

    /**
     * Hides the navigation bar until the user swipes it in; it hides itself again afterwards.
     */
    public static void hideNavigationBar(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static Bitmap scaleBitmap(int width, int height, Bitmap bitmap) {
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Grey copy of a bitmap; the original is left as it is.
     */
    public static Bitmap convertGreyImg(Bitmap img) {
        if (img == null) return null;
        Bitmap grey = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grey);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(img, 0, 0, paint);
        return grey;
    }

    /**
     * Reads the image at a file Uri whose ending may be missing: the Uri as given, then with
     * .png, .jpg and .jpeg. It is decoded at about the given size (sides not below it). Returns
     * null when no such image exists.
     */
    public static Bitmap getBitmapWithTypeCheck(Context context, String imgUri, int size) {
        if (imgUri == null || imgUri.length() == 0) return null;
        Uri uri = Uri.parse(imgUri);
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            return GetRecyclableBitmap.img_catch(context, uri);
        }
        String path = uri.getPath();
        if (path == null) return null;
        for (String type : IMAGE_TYPES) {
            File file = new File(path + type);
            if (!file.isFile()) continue;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) continue;
            options.inSampleSize = GetBitmapFromUrl.calculateInSampleSize(options, size, size);
            options.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), options);
            if (bmp != null) return bmp;
        }
        return null;
    }

    /**
     * Shows the image of a Uri given as text in an ImageView.
     */
    public static void setBitmapDrawableByUri(ImageView imageView, Context context, String uri) {
        if (imageView == null || uri == null) return;
        Bitmap bmp = GetRecyclableBitmap.img_catch(context, Uri.parse(uri));
        if (bmp != null) imageView.setImageBitmap(bmp);
    }

    /**
     * Uses the image of a Uri given as text as a frame's background.
     */
    public static void setBitmapDrawableByUri(FrameLayout frame, Context context, String uri) {
        if (frame == null || uri == null) return;
        Bitmap bmp = GetRecyclableBitmap.img_catch(context, Uri.parse(uri));
        if (bmp != null) frame.setBackground(new BitmapDrawable(context.getResources(), bmp));
    }

    /**
     * Shows the image of a Uri given as text in a round image view, which crops it to a circle
     * itself.
     */
    public static void setRoundBitmapDrawableByUri(ImageView imageView, Context context, String uri) {
        setBitmapDrawableByUri(imageView, context, uri);
    }

    /**
     * Gives a list view inside a scrolling parent the height of all its rows, so it shows them
     * without scrolling itself.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        int width = listView.getWidth() > 0 ? listView.getWidth() : listView.getResources().getDisplayMetrics().widthPixels;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }
}
