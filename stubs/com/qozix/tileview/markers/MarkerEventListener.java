package com.qozix.tileview.markers;

import android.view.View;

/**
 * Stand-in for TileView 1.x's MarkerEventListener (com.qozix:tileview, not served here).
 * TileView calls it with the tapped marker view and the tap's position in the TileView.
 */
public interface MarkerEventListener {
    void onMarkerTap(View view, int x, int y);
}
