/*
 * Does the same clean-up as HidePreviewAfterShow, but is posted from ShowUriRunnable on the
 * pre-API-29 path: it hides the preview image, animates the album button, restores the controls
 * and restarts the camera preview.
 */
package com.lorrelin.playgame;

import android.view.View;

import com.lorrelin.bitmap.AnimationTools;

class HidePreviewAfterUri implements Runnable {
    final ShowUriRunnable showUri;

    HidePreviewAfterUri(ShowUriRunnable showUri) {
        this.showUri = showUri;
    }

    public void run() {
        if (!this.showUri.callback.saveRunnable.activity.isFinishing()) {
            this.showUri.callback.saveRunnable.activity.resultPreviewImg.setVisibility(View.GONE);
            this.showUri.callback.saveRunnable.activity.resultPreviewImg.clearAnimation();
            AnimationTools.startScaleUpAnimation(this.showUri.callback.saveRunnable.activity.arCameraAlbumBtn);
            this.showUri.callback.saveRunnable.activity.uiFrame.setVisibility(View.VISIBLE);
            // previewing is set only when a camera exists, as on the other paths that restart the
            // preview.
            if (this.showUri.callback.saveRunnable.activity.myCamera != null) {
                this.showUri.callback.saveRunnable.activity.myCamera.startPreview();
                this.showUri.callback.saveRunnable.activity.previewing = true;
            }
        }

    }
}
