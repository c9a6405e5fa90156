/*
 * Builds the drag shadow for a view: the shadow is sized to the view's measured dimensions,
 * painted from a bitmap snapshot of the view, and anchored under the finger at the given x and y
 * offsets.
 */
package com.lorrelin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

public class CustomDragShadowBuilder extends View.DragShadowBuilder {

	Context mContext;
	View v;
	double x;
	double y;		
	int rotation;
	OrientationManager.ScreenOrientation orientation;
	
	public CustomDragShadowBuilder(Context context, View v, double x, double y, OrientationManager.ScreenOrientation orientation)
	{
		super(v);
		
		mContext = context;
		this.v = v;
		this.x = x;
		this.y = y;
		this.orientation = orientation;
	}
	
	public CustomDragShadowBuilder(Context context, View v, double x, double y, int rotation)
	{
		super(v);
		
		mContext = context;
		this.v = v;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
	}

	@Override
    public void onDrawShadow(Canvas canvas) {
        super.onDrawShadow(canvas);

        canvas.drawBitmap(getBitmapFromView(this.v), 0, 0, null);
    }

	@Override
    public void onProvideShadowMetrics(Point size, Point touch) {

        size.set(v.getMeasuredWidth(), v.getMeasuredHeight());

        // The offsets are truncated toward zero, so an x of 12.7 becomes 12.
        touch.set((int) this.x, (int) this.y);
    }
    
    private Bitmap getBitmapFromView(View view) {
        // The snapshot uses the view's laid-out width and height, not the measured size used
        // above, and createBitmap throws if either is zero.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
      
        return returnedBitmap;
    }
    
}
