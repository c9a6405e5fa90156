/*
 * Works as a scrollable, zoomable tiled map in which the view's scroll offset is its position
 * within the map at the current scale. Touch events go to a ScaleGestureDetector, which zooms
 * through zoomAbout, and to a GestureDetector, which drags with scrollBy, flings and slides using
 * the shared Scroller stepped by scrollStep, and routes taps to markers; scrollTo clamps every
 * offset to the scaled map. Every scale change passes through applyScale, which clamps it, picks
 * the detail level again and requests layout, so onLayout re-places the marker children from their
 * stored scale-1 positions. onDraw decodes images on demand, caching tiles by path and remembering
 * paths the decoder gave null for until the tile decoder is replaced or clear is called.
 */
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.qozix.tileview.graphics.BitmapDecoder;
import com.qozix.tileview.markers.MarkerEventListener;
import com.qozix.tileview.paths.DrawablePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for TileView 1.x (com.qozix:tileview, not served by any registry here): a small working
 * tiled map view with the members the map screens call.
 * <ul>
 * <li>setSize gives the map's size in pixels at scale 1. Each detail level names its scale, a tile
 * path with %col% and %row%, and a downsample image. A level's tiles are 256 x 256 pixel pieces of
 * the map drawn at that level's scale: tile (col, row) starts at pixel (col * 256, row * 256) of it.
 * The level shown is the one with the smallest scale not below the current scale (else the
 * largest). The downsample image is stretched over the whole map beneath the tiles. Both are read
 * through the decoders given; an image the decoder can't give (null) is left out.</li>
 * <li>Positions (markers, paths, slideToAndCenter) are relative to the bounds given to
 * defineRelativeBounds, or map pixels while none are given.</li>
 * <li>Markers are child views set at their position plus anchor times their own size; they keep
 * their size at every scale. A tap on a marker goes to the MarkerEventListeners first, then every
 * tap to the TileViewEventListeners.</li>
 * <li>One finger drags, a fling slides on, two fingers zoom, a double tap zooms in two times; the
 * scale stays within the scale limits.</li>
 * <li>With WRAP_CONTENT the view takes the map's scaled size, at most the room it is given.</li>
 * </ul>
 */
public class TileView extends ViewGroup {

    public interface TileViewEventListener {
        void onFingerDown(int x, int y);
        void onFingerUp(int x, int y);
        void onDrag(int x, int y);
        void onDoubleTap(int x, int y);
        void onTap(int x, int y);
        void onPinch(int x, int y);
        void onPinchStart(int x, int y);
        void onPinchComplete(int x, int y);
        void onFling(int startX, int startY, int endX, int endY);
        void onFlingComplete(int x, int y);
        void onScaleChanged(double scale);
        void onScrollChanged(int x, int y);
        void onZoomStart(double scale);
        void onZoomComplete(double scale);
        void onDetailLevelChanged();
        void onRenderStart();
        void onRenderComplete();
    }

    private static final int TILE_SIZE = 256;
    private static final int SLIDE_MILLIS = 400;
    private static final long MOVE_MILLIS = 500;
    private static final long STEP_MILLIS = 16;

    private static class DetailLevel {
        final float scale;
        final String tilePath;
        final String downsamplePath;

        DetailLevel(float scale, String tilePath, String downsamplePath) {
            this.scale = scale;
            this.tilePath = tilePath;
            this.downsamplePath = downsamplePath;
        }
    }

    private final List<DetailLevel> detailLevels = new ArrayList<>();
    private DetailLevel currentLevel;
    private final Map<String, Bitmap> tiles = new HashMap<>();
    private final Set<String> missingTiles = new HashSet<>();
    private String loadedDownsamplePath;
    private Bitmap downsample;
    private BitmapDecoder tileDecoder;
    private BitmapDecoder downsampleDecoder;
    private boolean cacheEnabled = true;

    private int baseWidth;
    private int baseHeight;
    private double scale = 1;
    private double minScale = 0;
    private double maxScale = 1;
    private boolean scaleToFit = true;
    private double[] relativeBounds;
    private float anchorX = -0.5f;
    private float anchorY = -1f;

    /** Marker view to {x, y in map pixels at scale 1, anchor x, anchor y}. */
    private final Map<View, double[]> markers = new HashMap<>();
    private final Map<View, Runnable> markerMoves = new HashMap<>();
    private final List<DrawablePath> paths = new ArrayList<>();
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path scaledPath = new Path();
    private final Matrix pathMatrix = new Matrix();
    private final Rect dst = new Rect();

    private final List<MarkerEventListener> markerEventListeners = new ArrayList<>();
    private final List<TileViewEventListener> tileViewEventListeners = new ArrayList<>();

    private final Scroller scroller;
    private boolean flinging;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                postDelayed(this, STEP_MILLIS);
            } else if (flinging) {
                flinging = false;
                for (TileViewEventListener l : listeners()) l.onFlingComplete(getScrollX(), getScrollY());
            }
        }
    };

    public TileView(Context context) {
        super(context);
        setWillNotDraw(false);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(5 * context.getResources().getDisplayMetrics().density);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setColor(Color.BLUE);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scaleGestureDetector.isInProgress()) return false;
                scrollBy(Math.round(dx), Math.round(dy));
                for (TileViewEventListener l : listeners()) l.onDrag((int) e2.getX(), (int) e2.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (scaleGestureDetector.isInProgress()) return false;
                scroller.fling(getScrollX(), getScrollY(), (int) -vx, (int) -vy, 0, maxScrollX(), 0, maxScrollY());
                flinging = true;
                removeCallbacks(scrollStep);
                post(scrollStep);
                MotionEvent start = e1 != null ? e1 : e2;
                for (TileViewEventListener l : listeners())
                    l.onFling((int) start.getX(), (int) start.getY(), (int) e2.getX(), (int) e2.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int x = (int) e.getX(), y = (int) e.getY();
                for (TileViewEventListener l : listeners()) l.onDoubleTap(x, y);
                for (TileViewEventListener l : listeners()) l.onZoomStart(scale);
                zoomAbout(scale * 2, x, y);
                for (TileViewEventListener l : listeners()) l.onZoomComplete(scale);
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                for (TileViewEventListener l : listeners()) l.onPinchStart((int) d.getFocusX(), (int) d.getFocusY());
                for (TileViewEventListener l : listeners()) l.onZoomStart(scale);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomAbout(scale * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                for (TileViewEventListener l : listeners()) l.onPinch((int) d.getFocusX(), (int) d.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                for (TileViewEventListener l : listeners()) l.onPinchComplete((int) d.getFocusX(), (int) d.getFocusY());
                for (TileViewEventListener l : listeners()) l.onZoomComplete(scale);
            }
        });
    }

    // ---- map, detail levels, decoders

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        requestLayout();
        invalidate();
    }

    public void addDetailLevel(float scale, String tilePath, String downsamplePath) {
        detailLevels.add(new DetailLevel(scale, tilePath, downsamplePath));
        updateDetailLevel();
    }

    public void setTileDecoder(BitmapDecoder decoder) {
        tileDecoder = decoder;
        missingTiles.clear();
        invalidate();
    }

    public void setDownsampleDecoder(BitmapDecoder decoder) {
        downsampleDecoder = decoder;
        loadedDownsamplePath = null;
        invalidate();
    }

    /** With the cache off, only the tiles in sight are kept decoded. */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void defineRelativeBounds(double left, double top, double right, double bottom) {
        relativeBounds = new double[]{left, top, right, bottom};
    }

    // ---- scale and position

    public void setScaleLimits(double min, double max) {
        minScale = min;
        maxScale = max;
        applyScale(scale);
    }

    /** When on, the scale never goes below the one at which the map covers the parent. */
    public void setScaleToFit(boolean fit) {
        scaleToFit = fit;
        applyScale(scale);
    }

    public void setScale(double scale) {
        applyScale(scale);
    }

    public void slideToAndCenter(double x, double y) {
        int tx = clamp((int) Math.round(mapX(x) * scale - getWidth() / 2.0), 0, maxScrollX());
        int ty = clamp((int) Math.round(mapY(y) * scale - getHeight() / 2.0), 0, maxScrollY());
        flinging = false;
        scroller.forceFinished(true);
        scroller.startScroll(getScrollX(), getScrollY(), tx - getScrollX(), ty - getScrollY(), SLIDE_MILLIS);
        removeCallbacks(scrollStep);
        post(scrollStep);
    }

    // ---- markers

    public void setMarkerAnchorPoints(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public View addMarker(View view, double x, double y) {
        return addMarker(view, x, y, anchorX, anchorY);
    }

    public View addMarker(View view, double x, double y, float anchorX, float anchorY) {
        markers.put(view, new double[]{mapX(x), mapY(y), anchorX, anchorY});
        addView(view);
        return view;
    }

    /** Moves a marker of this view from one position to another over half a second, in steps posted to handler. */
    public void moveMarkerSmooth(final View view, double fromX, double fromY, double toX, double toY,
                                 float anchorX, float anchorY, final Handler handler) {
        final double[] marker = markers.get(view);
        if (marker == null) return;
        final double x0 = mapX(fromX), y0 = mapY(fromY), x1 = mapX(toX), y1 = mapY(toY);
        marker[2] = anchorX;
        marker[3] = anchorY;
        final long start = SystemClock.uptimeMillis();
        Runnable step = new Runnable() {
            @Override
            public void run() {
                if (markerMoves.get(view) != this || markers.get(view) != marker) return;
                double f = Math.min(1.0, (SystemClock.uptimeMillis() - start) / (double) MOVE_MILLIS);
                marker[0] = x0 + (x1 - x0) * f;
                marker[1] = y0 + (y1 - y0) * f;
                placeMarker(view);
                if (f < 1.0) handler.postDelayed(this, STEP_MILLIS);
                else markerMoves.remove(view);
            }
        };
        markerMoves.put(view, step);
        handler.post(step);
    }

    public void removeMarker(View view) {
        markerMoves.remove(view);
        if (markers.remove(view) != null) removeView(view);
    }

    public void addMarkerEventListener(MarkerEventListener listener) {
        markerEventListeners.add(listener);
    }

    public void addTileViewEventListener(TileViewEventListener listener) {
        tileViewEventListeners.add(listener);
    }

    // ---- paths

    /** The paint new paths are usually drawn with; changing it changes every path drawn with it. */
    public Paint getPathPaint() {
        return pathPaint;
    }

    public DrawablePath drawPath(List<double[]> points, Paint paint) {
        DrawablePath drawablePath = new DrawablePath();
        drawablePath.path = new Path();
        drawablePath.paint = paint;
        for (int i = 0; i < points.size(); i++) {
            float x = (float) mapX(points.get(i)[0]), y = (float) mapY(points.get(i)[1]);
            if (i == 0) drawablePath.path.moveTo(x, y);
            else drawablePath.path.lineTo(x, y);
        }
        paths.add(drawablePath);
        invalidate();
        return drawablePath;
    }

    public void removePath(DrawablePath path) {
        if (paths.remove(path)) invalidate();
    }

    /** Stops all motion and drops the markers, paths and decoded images. */
    public void clear() {
        scroller.forceFinished(true);
        flinging = false;
        removeCallbacks(scrollStep);
        markerMoves.clear();
        markers.clear();
        removeAllViews();
        paths.clear();
        tiles.clear();
        missingTiles.clear();
        downsample = null;
        loadedDownsamplePath = null;
        invalidate();
    }

    // ---- internals

    private List<TileViewEventListener> listeners() {
        return new ArrayList<>(tileViewEventListeners);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private double mapX(double x) {
        return relativeBounds == null ? x : (x - relativeBounds[0]) / (relativeBounds[2] - relativeBounds[0]) * baseWidth;
    }

    private double mapY(double y) {
        return relativeBounds == null ? y : (y - relativeBounds[1]) / (relativeBounds[3] - relativeBounds[1]) * baseHeight;
    }

    private int scaledWidth() {
        return (int) Math.round(baseWidth * scale);
    }

    private int scaledHeight() {
        return (int) Math.round(baseHeight * scale);
    }

    private int maxScrollX() {
        return Math.max(0, scaledWidth() - getWidth());
    }

    private int maxScrollY() {
        return Math.max(0, scaledHeight() - getHeight());
    }

    private void applyScale(double s) {
        double min = minScale;
        if (scaleToFit && baseWidth > 0 && baseHeight > 0 && getParent() instanceof View) {
            View parent = (View) getParent();
            min = Math.max(min, Math.max(parent.getWidth() / (double) baseWidth, parent.getHeight() / (double) baseHeight));
        }
        s = Math.max(Math.min(s, maxScale), Math.min(min, maxScale));
        if (s == scale) return;
        scale = s;
        updateDetailLevel();
        requestLayout();
        invalidate();
        for (TileViewEventListener l : listeners()) l.onScaleChanged(scale);
    }

    /** Changes the scale keeping the map point under (focusX, focusY) in place. */
    private void zoomAbout(double s, float focusX, float focusY) {
        double old = scale;
        double mx = (getScrollX() + focusX) / old, my = (getScrollY() + focusY) / old;
        applyScale(s);
        scrollTo((int) Math.round(mx * scale - focusX), (int) Math.round(my * scale - focusY));
    }

    private void updateDetailLevel() {
        DetailLevel best = null;
        for (DetailLevel d : detailLevels)
            if (d.scale >= scale && (best == null || d.scale < best.scale)) best = d;
        if (best == null)
            for (DetailLevel d : detailLevels)
                if (best == null || d.scale > best.scale) best = d;
        if (best != currentLevel) {
            currentLevel = best;
            invalidate();
            for (TileViewEventListener l : listeners()) l.onDetailLevelChanged();
        }
    }

    private void tap(int x, int y) {
        int cx = x + getScrollX(), cy = y + getScrollY();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && cx >= child.getLeft() && cx < child.getRight()
                    && cy >= child.getTop() && cy < child.getBottom()) {
                for (MarkerEventListener l : new ArrayList<>(markerEventListeners)) l.onMarkerTap(child, x, y);
                break;
            }
        }
        for (TileViewEventListener l : listeners()) l.onTap(x, y);
    }

    private void placeMarker(View child) {
        double[] m = markers.get(child);
        if (m == null) return;
        int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
        int left = (int) Math.round(m[0] * scale + m[2] * w), top = (int) Math.round(m[1] * scale + m[3] * h);
        child.layout(left, top, left + w, top + h);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(clamp(x, 0, maxScrollX()), clamp(y, 0, maxScrollY()));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (TileViewEventListener listener : listeners()) listener.onScrollChanged(l, t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) measureChild(getChildAt(i), unspecified, unspecified);
        setMeasuredDimension(resolveSize(scaledWidth(), widthMeasureSpec), resolveSize(scaledHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) placeMarker(getChildAt(i));
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX(), y = (int) ev.getY();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            scroller.forceFinished(true);
            flinging = false;
            for (TileViewEventListener l : listeners()) l.onFingerDown(x, y);
        }
        scaleGestureDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            for (TileViewEventListener l : listeners()) l.onFingerUp(x, y);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (baseWidth <= 0 || baseHeight <= 0 || currentLevel == null) return;
        if (currentLevel.downsamplePath != null && !currentLevel.downsamplePath.equals(loadedDownsamplePath)) {
            loadedDownsamplePath = currentLevel.downsamplePath;
            downsample = downsampleDecoder == null ? null : downsampleDecoder.decode(loadedDownsamplePath, getContext());
        }
        if (downsample != null) {
            dst.set(0, 0, scaledWidth(), scaledHeight());
            canvas.drawBitmap(downsample, null, dst, bitmapPaint);
        }
        drawTiles(canvas);
        pathMatrix.setScale((float) scale, (float) scale);
        for (DrawablePath p : paths) {
            p.path.transform(pathMatrix, scaledPath);
            canvas.drawPath(scaledPath, p.paint);
        }
    }

    private void drawTiles(Canvas canvas) {
        float levelScale = currentLevel.scale;
        float k = (float) (scale / levelScale); // level pixels to view pixels
        int cols = (int) Math.ceil(baseWidth * levelScale / TILE_SIZE);
        int rows = (int) Math.ceil(baseHeight * levelScale / TILE_SIZE);
        if (cols <= 0 || rows <= 0 || k <= 0) return;
        int firstCol = clamp((int) (getScrollX() / k / TILE_SIZE), 0, cols - 1);
        int lastCol = clamp((int) ((getScrollX() + getWidth()) / k / TILE_SIZE), 0, cols - 1);
        int firstRow = clamp((int) (getScrollY() / k / TILE_SIZE), 0, rows - 1);
        int lastRow = clamp((int) ((getScrollY() + getHeight()) / k / TILE_SIZE), 0, rows - 1);
        Set<String> inSight = new HashSet<>();
        boolean rendering = false;
        canvas.save();
        canvas.scale(k, k);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                String path = currentLevel.tilePath.replace("%col%", Integer.toString(col)).replace("%row%", Integer.toString(row));
                inSight.add(path);
                Bitmap tile = tiles.get(path);
                if (tile == null && tileDecoder != null && !missingTiles.contains(path)) {
                    if (!rendering) {
                        rendering = true;
                        for (TileViewEventListener l : listeners()) l.onRenderStart();
                    }
                    // Tiles are decoded synchronously here, on the UI thread in the middle of
                    // drawing, so onRenderStart and onRenderComplete both fire within a single
                    // onDraw; TileView 1.x decodes tiles on a background task and draws them once
                    // they are ready.
                    tile = tileDecoder.decode(path, getContext());
                    if (tile == null) missingTiles.add(path);
                    else tiles.put(path, tile);
                }
                if (tile != null) {
                    dst.set(col * TILE_SIZE, row * TILE_SIZE, col * TILE_SIZE + tile.getWidth(), row * TILE_SIZE + tile.getHeight());
                    canvas.drawBitmap(tile, null, dst, bitmapPaint);
                }
            }
        }
        canvas.restore();
        if (!cacheEnabled) tiles.keySet().retainAll(inSight);
        if (rendering) for (TileViewEventListener l : listeners()) l.onRenderComplete();
    }
}
