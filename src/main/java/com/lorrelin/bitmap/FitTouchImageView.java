package com.lorrelin.bitmap;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

/**
 * Zoomable image view for tall pages such as tutorials: at rest the image fills the view's width
 * from its top, and the rest of it is reached by moving it up.
 */
public class FitTouchImageView extends TouchImageView {

    public FitTouchImageView(Context context) {
        super(context);
    }

    @Override
    protected void fitImage(Matrix matrix) {
        matrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float scale = viewWidth / imageWidth;
        matrix.postScale(scale, scale);
        // An image shorter than the view at this width is centred vertically.
        if (imageHeight * scale < viewHeight) {
            matrix.postTranslate(0, (viewHeight - imageHeight * scale) / 2f);
        }
    }
}
