/*
 * Shows the photo just saved on API 29 and up. It loads the image from activity.targetUri into the
 * preview, moves the preview to the screen corner, closes the progress dialog and schedules
 * HidePreviewAfterShow for 300 ms later. It must run after FilesMkdirCallback has set targetUri.
 */
package com.lorrelin.playgame;

import android.view.View;

import com.lorrelin.bitmap.GetRecyclableBitmap;

class ShowResultRunnable implements Runnable {
    final FilesMkdirCallback callback;

    ShowResultRunnable(FilesMkdirCallback callback) {
        this.callback = callback;
    }

    public void run() {
        this.callback.saveRunnable.activity.resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(this.callback.saveRunnable.activity, this.callback.saveRunnable.activity.targetUri));
        this.callback.saveRunnable.activity.resultPreviewImg.setVisibility(View.VISIBLE);
        this.callback.saveRunnable.activity.moveViewToScreenCorner(this.callback.saveRunnable.activity.resultPreviewImg);
        this.callback.saveRunnable.activity.handler.postDelayed(new HidePreviewAfterShow(this), 300L);
        this.callback.saveRunnable.activity.closeProgressDialog();
    }
}
