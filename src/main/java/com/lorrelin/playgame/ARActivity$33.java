/*
 * Closes the progress dialog, shows the controls and restarts any held camera's preview, then
 * calls takePhoto, so the new capture begins with the preview running.
 */
package com.lorrelin.playgame;

import android.view.View;

class ARActivity$33 implements Runnable {
   final ARActivity activity;

   ARActivity$33(ARActivity activity) {
      this.activity = activity;
   }

   public void run() {
      this.activity.closeProgressDialog();
      this.activity.uiFrame.setVisibility(View.VISIBLE);
      if (this.activity.myCamera != null) {
         this.activity.myCamera.startPreview();
         this.activity.previewing = true;
      }

      this.activity.takePhoto();
   }
}
