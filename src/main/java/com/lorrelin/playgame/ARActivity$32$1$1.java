/*
 * Runs on the UI thread after a save through the media store. It loads the picture back from the
 * activity's targetUri into the preview view and moves that view to the screen corner. It then
 * schedules the camera restore for 300 ms later and closes the progress dialog.
 */
package com.lorrelin.playgame;

import android.view.View;

import com.lorrelin.bitmap.GetRecyclableBitmap;

class ARActivity$32$1$1 implements Runnable {
   final ARActivity$32$1 listener;

   ARActivity$32$1$1(ARActivity$32$1 listener) {
      this.listener = listener;
   }

   public void run() {
      // targetUri is read from the activity, which the save sets just before it posts this task.
      this.listener.saveTask.activity.resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(this.listener.saveTask.activity, this.listener.saveTask.activity.targetUri));
      this.listener.saveTask.activity.resultPreviewImg.setVisibility(View.VISIBLE);
      this.listener.saveTask.activity.moveViewToScreenCorner(this.listener.saveTask.activity.resultPreviewImg);
      this.listener.saveTask.activity.handler.postDelayed(new ARActivity$32$1$1$1(this), 300L);
      this.listener.saveTask.activity.closeProgressDialog();
   }
}
