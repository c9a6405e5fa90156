/*
 * Runs on the activity's handler 300 ms after the saved picture's preview appears. Unless the
 * activity is finishing, it hides the preview and stops its animation, and plays the scale-up
 * animation on the album button. It then shows the controls and restarts the camera preview when a
 * camera is held.
 */
package com.lorrelin.playgame;

import android.view.View;

import com.lorrelin.bitmap.AnimationTools;

class ARActivity$32$1$1$1 implements Runnable {
   final ARActivity$32$1$1 parent;

   ARActivity$32$1$1$1(ARActivity$32$1$1 parent) {
      this.parent = parent;
   }

   public void run() {
      // Once the activity is finishing, this does nothing, so no view or camera work runs after it
      // closes.
      if (!this.parent.listener.saveTask.activity.isFinishing()) {
         this.parent.listener.saveTask.activity.resultPreviewImg.setVisibility(View.GONE);
         this.parent.listener.saveTask.activity.resultPreviewImg.clearAnimation();
         AnimationTools.startScaleUpAnimation(this.parent.listener.saveTask.activity.arCameraAlbumBtn);
         this.parent.listener.saveTask.activity.uiFrame.setVisibility(View.VISIBLE);
         if (this.parent.listener.saveTask.activity.myCamera != null) {
            this.parent.listener.saveTask.activity.myCamera.startPreview();
            this.parent.listener.saveTask.activity.previewing = true;
         }
      }

   }
}
