/*
 * Ends the short saved-photo preview that ShowResultRunnable posted 300 ms earlier: it hides and
 * stops the preview image, pops the album button, and brings back the controls and the live
 * camera.
 */
package com.lorrelin.playgame;

import android.view.View;

import com.lorrelin.bitmap.AnimationTools;

class HidePreviewAfterShow implements Runnable {
    final ShowResultRunnable showResult;

    HidePreviewAfterShow(ShowResultRunnable showResult) {
        this.showResult = showResult;
    }

    public void run() {
        // The delayed post can fire after the user has left, so a finishing activity is left
        // untouched.
        if (!this.showResult.callback.saveRunnable.activity.isFinishing()) {
            this.showResult.callback.saveRunnable.activity.resultPreviewImg.setVisibility(View.GONE);
            this.showResult.callback.saveRunnable.activity.resultPreviewImg.clearAnimation();
            AnimationTools.startScaleUpAnimation(this.showResult.callback.saveRunnable.activity.arCameraAlbumBtn);
            this.showResult.callback.saveRunnable.activity.uiFrame.setVisibility(View.VISIBLE);
            if (this.showResult.callback.saveRunnable.activity.myCamera != null) {
                this.showResult.callback.saveRunnable.activity.myCamera.startPreview();
                this.showResult.callback.saveRunnable.activity.previewing = true;
            }
        }

    }
}
