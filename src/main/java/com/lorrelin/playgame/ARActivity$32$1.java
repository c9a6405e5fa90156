/*
 * Receives the combined screenshot from ScreenShotArCombineAsynctask and stores it in one of two
 * ways. On API 29 or later, outside puzzle mode, it inserts a media store entry under
 * DCIM/Lorrelin/ and writes the bitmap to the returned Uri. Otherwise it writes to the full file
 * path and asks the media scanner to index that file. Each branch then posts a UI task that shows
 * a preview and later restores the camera. A failure goes to failed instead.
 */
package com.lorrelin.playgame;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lorrelin.asynctask.ScreenShotArCombineAsynctask;
import com.lorrelin.utility.StaticVarRestore;

import java.io.IOException;

class ARActivity$32$1 implements ScreenShotArCombineAsynctask.FilesMkdirMethod {
   final ARActivity$32 saveTask;

   ARActivity$32$1(ARActivity$32 saveTask) {
      this.saveTask = saveTask;
   }

   public void afterFilesMkdir(Bitmap resultScreenShot) {
      // For example, API 29 outside puzzle mode takes the media store branch, while API 28, or any
      // API in puzzle mode, takes the file path branch.
      if (Build.VERSION.SDK_INT >= 29 && !StaticVarRestore.gamePlayO.getMode().equals("puzzle")) {
         Log.d("ARActivity", "Picture saved");

         try {
            ContentValues values = new ContentValues();
            values.put("_display_name", this.saveTask.noPathFilename);
            values.put("mime_type", "image/jpeg");
            values.put("relative_path", "DCIM/Lorrelin/");
            final Uri targetUri = this.saveTask.activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            ARActivity.access$1800(this.saveTask.activity, resultScreenShot, targetUri);
            // This is set before the UI task is posted, since that task reads the Uri back from
            // the activity.
            this.saveTask.activity.targetUri = targetUri;
         } catch (Exception e) {
            // A null Uri from the insert also ends here, as the write to it throws.
            failed(e);
            return;
         }

         this.saveTask.activity.runOnUiThread(new ARActivity$32$1$1(this));
      } else {
         if (resultScreenShot != null) {
            try {
               ARActivity.access$1900(this.saveTask.activity, resultScreenShot, this.saveTask.filename);
            } catch (IOException e) {
               // On a write error the preview and the scan are skipped.
               failed(e);
               return;
            }
         }

         // The scan broadcast and the preview both use this file Uri, built from the full path.
         final Uri targetUri = Uri.parse("file://" + this.saveTask.filename);
         Log.d("ARActivity", "Picture saved");
         this.saveTask.activity.runOnUiThread(new ARActivity$32$1$2(this, targetUri));
         // A system broadcast, so the device's media scanner indexes the file.
         this.saveTask.activity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", targetUri));
      }

   }

   // A failed save is shown, and the controls and the live camera come back.
   private void failed(Exception e) {
      Toast.makeText(this.saveTask.activity, e.toString(), Toast.LENGTH_LONG).show();
      this.saveTask.activity.closeProgressDialog();
      this.saveTask.activity.uiFrame.setVisibility(View.VISIBLE);
      if (this.saveTask.activity.myCamera != null) {
         this.saveTask.activity.myCamera.startPreview();
         this.saveTask.activity.previewing = true;
      }
   }
}
