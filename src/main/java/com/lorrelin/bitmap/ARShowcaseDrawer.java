/*
 * erase fills the buffer with the dim colour. drawShowcase clears a circle in it and strokes a
 * ring on the same spot. drawToCanvas copies the buffer onto the screen canvas. The circle radius
 * is 48 dp times the scale the caller passes, and the width, height and blocked radius reported
 * are taken from that same unscaled radius.
 */
package com.lorrelin.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;

import com.github.amlcurran.showcaseview.ShowcaseDrawer;

/**
 * Showcase look for the AR screens: the screen is dimmed with the given alpha (0 leaves it
 * undimmed, 153 darkens it to 60 %) and a clear circle with a thin ring shows the target.
 */
public class ARShowcaseDrawer implements ShowcaseDrawer {

    private final float radius;
    private final int backgroundAlpha;
    private final Paint eraserPaint;
    private final Paint ringPaint;
    private final Paint basicPaint;
    private int backgroundColour;

    public ARShowcaseDrawer(Resources resources, int backgroundAlpha) {
        // Masked to one byte so it fits the alpha slot: 153 stays 153, and 256 becomes 0.
        this.backgroundAlpha = backgroundAlpha & 0xFF;
        // 48 dp in pixels: at a density of 2 that is 96 px, so getShowcaseWidth reports 192.
        this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, resources.getDisplayMetrics());

        eraserPaint = new Paint();
        eraserPaint.setColor(0xFFFFFF);
        eraserPaint.setAlpha(0);
        // CLEAR makes the pixels fully transparent whatever colour and alpha are set above, which
        // opens a hole in the dimmed buffer.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setAntiAlias(true);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics()));
        ringPaint.setColor(Color.WHITE);

        basicPaint = new Paint();
        // Must follow the backgroundAlpha assignment, because setBackgroundColour reads it.
        setBackgroundColour(Color.BLACK);
    }

    @Override
    public void setShowcaseColour(int color) {
        ringPaint.setColor(color);
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas bufferCanvas = new Canvas(buffer);
        bufferCanvas.drawCircle(x, y, radius * scaleMultiplier, eraserPaint);
        // Stroked after the clear so the ring stays visible, centred on the edge of the hole.
        bufferCanvas.drawCircle(x, y, radius * scaleMultiplier, ringPaint);
    }

    @Override
    public int getShowcaseWidth() {
        return (int) (radius * 2);
    }

    @Override
    public int getShowcaseHeight() {
        return (int) (radius * 2);
    }

    @Override
    public float getBlockedRadius() {
        return radius;
    }

    /**
     * The theme's colour is kept, with this drawer's alpha.
     */
    @Override
    public void setBackgroundColour(int backgroundColor) {
        // Example: alpha 153 (0x99) with black gives 0x99000000; any alpha in the passed colour is
        // dropped.
        this.backgroundColour = (backgroundAlpha << 24) | (backgroundColor & 0x00FFFFFF);
    }

    @Override
    public void erase(Bitmap bitmapBuffer) {
        bitmapBuffer.eraseColor(backgroundColour);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        // The buffer is drawn unscaled at the top-left corner with a default paint.
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}
