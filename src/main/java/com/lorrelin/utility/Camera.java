/*
 * Holds a screen size and derives from a field of view the perspective distance at which that
 * width fills the view.
 */
package com.lorrelin.utility;

public class Camera {

    public static float DEFAULT_VIEW_ANGLE = (float) Math.toRadians(45);

    public int width;
    public int height;
    float dist;
    float viewAngle;

    public Camera(int screenX, int screenY) {
        this(screenX, screenY, true);
    }
    /**
     * dist and viewAngle stay 0 until a setViewAngle call, unless useDefaultViewAngle is true.
     */
    public Camera(int screenX, int screenY, boolean useDefaultViewAngle) {
        width = screenX;
        height = screenY;
        if (useDefaultViewAngle) {
            setViewAngle(DEFAULT_VIEW_ANGLE);
        }
    }

    public void setViewAngle(float viewAngle) {
        this.viewAngle = viewAngle;
        // The distance is half the width over the tangent of half the angle. For width 1080 and
        // the default 45 degrees, 540 / tan(22.5°) ≈ 540 / 0.4142 ≈ 1303.7. width / 2 is integer
        // division, so an odd width drops half a pixel.
        dist = (width / 2) / (float) Math.tan(viewAngle / 2);
    }

    /**
     * Uses the same formula on the given width and leaves the width and height fields unchanged;
     * screenHeight is not read.
     */
    public void setViewAngle(int screenWidth, int screenHeight, float viewAngle) {
        this.viewAngle = viewAngle;
        dist = (screenWidth / 2) / (float) Math.tan(viewAngle / 2);

    }

    @Override
    public String toString() {
        return " ";
    }

}
