/*
 * Changes the search-wine game's picture step by step as the user flings. Each fling increments
 * count. At fixed counts, the second view in GameContentSearchWineActivity.imageArray is switched
 * to the object's img75p picture, then to img25p, and finally hidden while the first view is shown
 * and itemObtain is set. The detector shares that activity's static imageArray and itemObtain, so
 * imageArray must hold at least two views before flings arrive.
 */
package com.lorrelin.object;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.object.gameplayobject.GCSearchWineObject;
import com.lorrelin.playgame.GameContentSearchWineActivity;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

	private final String TAG = "MyGestureDetector";
	Context mContext;
	FrameLayout frame;
	GCSearchWineObject searchWineObject;
	/**
	 * Starts at 1 and is never reset, so the steps happen on the 3rd, 6th and 9th fling and later
	 * flings change nothing.
	 */
	int count = 1;

	
	        public MyGestureDetector(FrameLayout frame, Context con, GCSearchWineObject searchWineObject){

	        	this.frame = frame;
	        	this.mContext = con;
	        	this.searchWineObject = searchWineObject;
	        }
	 	        
	        
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            	
	            	ImageView imageView = GameContentSearchWineActivity.imageArray.get(1);
	            	
	            	// fling direction does not change the reveal steps
	            	if ((e1.getX() - e2.getX() > 100) && (Math.abs(velocityX) > 200 )) {
		            }else if ((e2.getX() - e1.getX() > 100) && (Math.abs(velocityX) > 200)) {
		            }
		            
		            if(count ==3){
		            	
		            	BitmapUtils.setBitmapDrawableByUri(imageView, mContext, searchWineObject.getImg75p());
		            }
		            if(count==6){
		            	
		            	BitmapUtils.setBitmapDrawableByUri(imageView, mContext, searchWineObject.getImg25p());

		            }
		            if(count==9){
		            	
		            	imageView.setVisibility(View.GONE);
    	            	GameContentSearchWineActivity.imageArray.get(0).setVisibility(View.VISIBLE);
                        GameContentSearchWineActivity.itemObtain = true;
		            }
		            
		            count++;
	            // Returning false leaves the fling unconsumed.
	            return false;
	       }

}
