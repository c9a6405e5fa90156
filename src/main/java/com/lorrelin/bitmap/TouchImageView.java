package com.lorrelin.bitmap;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that can be zoomed with two fingers or a double tap and moved with one finger.
 * At rest the whole image is fitted into the view and centred; resetZoom returns to that.
 * The listener hears whether the image is zoomed in each time the zoom changes.
 */
public class TouchImageView extends AppCompatImageView {

    public interface ScaleChangeListener {
        void onScaleChanged(boolean isScaleChanged);
    }

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix imageMatrix = new Matrix();
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ScaleChangeListener scaleChangeListener;

    /**
     * Zoom relative to the fitted size; 1 means not zoomed.
     */
    private float currentScale = 1f;

    public TouchImageView(Context context, ScaleChangeListener listener) {
        super(context);
        this.scaleChangeListener = listener;
        init(context);
    }

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (currentScale > 1f) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /**
     * The view always draws through its own matrix, so other scale types are not taken.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /**
     * Back to the fitted, unzoomed image.
     */
    public void resetZoom() {
        boolean wasZoomed = currentScale != 1f;
        currentScale = 1f;
        if (imageMatrix == null) return; // called by the super constructor
        fitImage(imageMatrix);
        setImageMatrix(imageMatrix);
        if (wasZoomed && scaleChangeListener != null) {
            scaleChangeListener.onScaleChanged(false);
        }
    }

    /**
     * Places the image at rest: scaled to fit inside the view and centred.
     */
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
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newScale = Math.max(1f, Math.min(MAX_SCALE, currentScale * factor));
        factor = newScale / currentScale;
        if (factor == 1f) return;
        boolean wasZoomed = currentScale != 1f;
        currentScale = newScale;
        if (currentScale == 1f) {
            fitImage(imageMatrix);
        } else {
            imageMatrix.postScale(factor, factor, focusX, focusY);
            keepInside();
        }
        setImageMatrix(imageMatrix);
        boolean zoomed = currentScale != 1f;
        if (zoomed != wasZoomed && scaleChangeListener != null) {
            scaleChangeListener.onScaleChanged(zoomed);
        }
    }

    /**
     * Keeps the image edges from leaving a gap: an image smaller than the view is centred, a
     * larger one may not be moved past its edges.
     */
    private void keepInside() {
        RectF bounds = getImageBounds();
        if (bounds == null) return;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float dx = 0;
        float dy = 0;
        if (bounds.width() <= viewWidth) {
            dx = (viewWidth - bounds.width()) / 2f - bounds.left;
        } else if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < viewWidth) {
            dx = viewWidth - bounds.right;
        }
        if (bounds.height() <= viewHeight) {
            dy = (viewHeight - bounds.height()) / 2f - bounds.top;
        } else if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < viewHeight) {
            dy = viewHeight - bounds.bottom;
        }
        imageMatrix.postTranslate(dx, dy);
    }

    private RectF getImageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) return null;
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);
        return bounds;
    }

    /**
     * True while a zoomed image can still move in that direction, so a pager around it lets the
     * image move first and turns the page only at the image's edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bounds = getImageBounds();
        if (bounds == null || bounds.width() <= getWidth()) return false;
        if (direction < 0) return bounds.left < -0.5f;
        return bounds.right > getWidth() + 0.5f;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        RectF bounds = getImageBounds();
        if (bounds == null || bounds.height() <= getHeight()) return false;
        if (direction < 0) return bounds.top < -0.5f;
        return bounds.bottom > getHeight() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch belongs to the image, not to a scrolling parent.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - last.x;
                float dy = event.getY() - last.y;
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    boolean canMove = (dx != 0 && canScrollHorizontally(dx > 0 ? -1 : 1))
                            || (dy != 0 && canScrollVertically(dy > 0 ? -1 : 1));
                    // While the image can still move that way it keeps the gesture; at its edge a
                    // parent (such as a pager) may take over.
                    getParent().requestDisallowInterceptTouchEvent(canMove);
                    RectF bounds = getImageBounds();
                    if (canMove && bounds != null) {
                        if (bounds.width() <= getWidth()) dx = 0;
                        if (bounds.height() <= getHeight()) dy = 0;
                        imageMatrix.postTranslate(dx, dy);
                        keepInside();
                        setImageMatrix(imageMatrix);
                    }
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on moving the image from where it is.
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(stay), event.getY(stay));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }
}
