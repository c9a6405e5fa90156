/*
 * Runs on the UI thread after a save to a file path. It refreshes the album thumbnail and shows
 * the saved picture from the Uri passed in, moved to the screen corner. It then schedules the
 * restore step for 300 ms later and closes the progress dialog.
 */
package com.lorrelin.playgame;

import android.net.Uri;
import android.view.View;

import com.lorrelin.bitmap.GetRecyclableBitmap;

class ARActivity$32$1$2 implements Runnable {
   final ARActivity$32$1 listener;
   final Uri targetUri;

   ARActivity$32$1$2(ARActivity$32$1 listener, Uri targetUri) {
      this.listener = listener;
      // The Uri is kept here because this branch never sets the activity's targetUri.
      this.targetUri = targetUri;
   }

   public void run() {
      this.listener.saveTask.activity.updateAlbumThumb();
      this.listener.saveTask.activity.resultPreviewImg.setImageBitmap(GetRecyclableBitmap.img_catch(this.listener.saveTask.activity, this.targetUri));
      this.listener.saveTask.activity.resultPreviewImg.setVisibility(View.VISIBLE);
      this.listener.saveTask.activity.moveViewToScreenCorner(this.listener.saveTask.activity.resultPreviewImg);
      this.listener.saveTask.activity.handler.postDelayed(new ARActivity$32$1$2$1(this), 300L);
      this.listener.saveTask.activity.closeProgressDialog();
   }
}
