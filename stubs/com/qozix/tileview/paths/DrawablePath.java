package com.qozix.tileview.paths;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * Stand-in for TileView 1.x's DrawablePath (com.qozix:tileview, not served here): a path that
 * TileView.drawPath made, in map pixels at scale 1, with the paint it is drawn with. Hand it back to
 * TileView.removePath to take it off the map.
 */
public class DrawablePath {
    public Path path;
    public Paint paint;
}
