/*
 * Pre-API-29 counterpart of ShowResultRunnable, run on the UI thread. It refreshes the album
 * thumbnail and loads the preview from the file URI it was given rather than from
 * activity.targetUri. It then moves the preview to the corner, closes the progress dialog and
 * schedules HidePreviewAfterUri for 300 ms later.
 */
package com.lorrelin.playgame;

import android.net.Uri;
import android.view.View;

import com.lorrelin.bitmap.GetRecyclableBitmap;

class ShowUriRunnable implements Runnable {
    final FilesMkdirCallback callback;
    final Uri targetUri;

    ShowUriRunnable(FilesMkdirCallback callback, Uri targetUri) {
        this.callback = callback;
        this.targetUri = targetUri;
    }

    public void run() {
        this.callback.saveRunnable.activity.updateAlbumThumb();
        this.callback.saveRunnable.activity.resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(this.callback.saveRunnable.activity, this.targetUri));
        this.callback.saveRunnable.activity.resultPreviewImg.setVisibility(View.VISIBLE);
        this.callback.saveRunnable.activity.moveViewToScreenCorner(this.callback.saveRunnable.activity.resultPreviewImg);
        this.callback.saveRunnable.activity.handler.postDelayed(new HidePreviewAfterUri(this), 300L);
        this.callback.saveRunnable.activity.closeProgressDialog();
    }
}
