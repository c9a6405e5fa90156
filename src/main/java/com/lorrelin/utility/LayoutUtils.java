/*
 * Tests, in window coordinates, whether the centre of a dragged view lies over a core view,
 * reusing one shared static Rect across calls.
 */
package com.lorrelin.utility;

import android.graphics.Rect;
import android.view.View;

public class LayoutUtils {

    public static Rect mChangeImageBackgroundRect;

    public static boolean isInChangeImageZone(View mCoreView, int mEventX, int mEventY, View changeImageView){
        if (mChangeImageBackgroundRect == null) {
            mChangeImageBackgroundRect = new Rect();
        }
        // The shared rect is refilled with the core view's size and then moved to its window
        // position. With no scroll, a 300×400 view at (100,200) gives 100,200,400,600.
        mCoreView.getDrawingRect(mChangeImageBackgroundRect);
        int[] location = new int[2];
        mCoreView.getLocationInWindow(location);
        mChangeImageBackgroundRect.left = location[0];
        mChangeImageBackgroundRect.top = location[1];
        mChangeImageBackgroundRect.right = (mChangeImageBackgroundRect.right+location[0]);
        mChangeImageBackgroundRect.bottom = (mChangeImageBackgroundRect.bottom+location[1]);
        // The event point is taken as the dragged view's top-left corner, so its centre is tested:
        // event (150,250) with an 80×60 view tests (190,280).
        return mChangeImageBackgroundRect.contains(mEventX+changeImageView.getWidth()/2, mEventY+changeImageView.getHeight()/2);
    }

}
