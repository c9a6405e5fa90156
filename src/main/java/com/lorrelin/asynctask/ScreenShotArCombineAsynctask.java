/*
 * Draws an AR bitmap on top of a screenshot on a background thread and passes the combined bitmap
 * to a callback. The result is the size of the screenshot; the screenshot fills it, and the AR
 * image sits in a centred box over it.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.lorrelin.bitmap.BitmapUtils;

public class ScreenShotArCombineAsynctask {
	//--- 记录 ---------------------------------------------------------------
	public static final String TAG = "DBCheckGetUserTokenAsyntask";
	//--- 物件 ---------------------------------------------------------------
	public static ProgressDialog progressDialog;
	static Context context;
    static CheckTempDataTask dlTask;
    static String result;
    
    static FilesMkdirMethod dldothing;
    public interface FilesMkdirMethod {
    	abstract void afterFilesMkdir(Bitmap bmp);
    }
    
	public ScreenShotArCombineAsynctask(Context con, FilesMkdirMethod dothing, Bitmap bmp, Bitmap arBmp) {
		dldothing = dothing;
		context = con;
		dlTask = new CheckTempDataTask();
		dlTask.execute(bmp, arBmp);
	}

	static class CheckTempDataTask extends AsyncTask<Object, Integer, Bitmap> {
        @Override
		protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * arg[0] is the screenshot and arg[1] the AR bitmap. If anything throws, the stack trace
         * is printed and bmp is returned as it stands: null if the failure came before
         * createBitmap, otherwise the bitmap with whatever had been drawn so far.
         */
        protected Bitmap doInBackground(Object... arg) {
        	Bitmap bmp = null;
            try {
            	Bitmap screenshotBmp = (Bitmap)arg[0];
            	int width = screenshotBmp.getWidth();
            	int height = screenshotBmp.getHeight();
            	
            	bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            	Canvas canvas = new Canvas(bmp);
            	
            	context.getResources();
            	Bitmap arBmp = (Bitmap)arg[1];
            	
            	Drawable background = new BitmapDrawable(screenshotBmp);
            	Drawable foreground = new BitmapDrawable(arBmp);
            	
            	int realWidth = arBmp.getWidth();
            	int realHeight = arBmp.getHeight();
            	int ratioWidth = width;
	            int ratioHeight = height;
	            int top = 0;
				int left = 0;
	            
				// Centre the AR bitmap over the screenshot, scaled to fit while keeping its aspect ratio
				left = ( width - ( realWidth * ratioHeight / realHeight ) )/2;
	            if ( left < 0 ) {
	            	top = ( height - ( realHeight * ratioWidth / realWidth ) )/2;
	            	if ( top < 0 ){
		            	top = 0;
	            	}
	            	left = 0;
	            }
            	
            	background.setBounds(0,0,width, height);
            	// Right and bottom are the full size minus left and top, so the box keeps equal
            	// margins on opposite sides.
            	foreground.setBounds(  left, top, ratioWidth-left, ratioHeight-top);
            	background.draw(canvas);
            	foreground.draw(canvas);

            	// The result is passed through scaleBitmap at the screenshot's own width and
            	// height.
            	bmp = BitmapUtils.scaleBitmap(width, height, bmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return bmp;
        }
		@Override
		protected void onPostExecute(Bitmap result) {
	        dldothing.afterFilesMkdir(result) ;
	        super.onPostExecute(result);
	    }
	}
}
