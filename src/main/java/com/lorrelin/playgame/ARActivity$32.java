/*
 * Starts saving a capture once copyResult2 is known. Zero creates the combining task for the two
 * bitmaps, with the save listener that stores the result. Any other value shows the error toast
 * and restarts the camera preview when a camera is held.
 */
package com.lorrelin.playgame;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.lorrelin.R;
import com.lorrelin.asynctask.ScreenShotArCombineAsynctask;

class ARActivity$32 implements Runnable {
   final ARActivity activity;
   final int copyResult2;
   final String noPathFilename;
   final String filename;
   final Bitmap bitmap;
   final Bitmap bitmap2;

   ARActivity$32(ARActivity activity, int copyResult2, String noPathFilename, String filename, Bitmap bitmap, Bitmap bitmap2) {
      this.activity = activity;
      this.copyResult2 = copyResult2;
      this.noPathFilename = noPathFilename;
      this.filename = filename;
      this.bitmap = bitmap;
      this.bitmap2 = bitmap2;
   }

   public void run() {
      // Zero is the only value that leads to a save.
      if (this.copyResult2 == 0) {
         new ScreenShotArCombineAsynctask(this.activity, new ARActivity$32$1(this), this.bitmap, this.bitmap2);
      } else {
         Toast.makeText(this.activity, R.string.error_msg, Toast.LENGTH_LONG).show();
         if (this.activity.myCamera != null) {
            this.activity.myCamera.startPreview();
            this.activity.previewing = true;
         }
      }

   }
}
