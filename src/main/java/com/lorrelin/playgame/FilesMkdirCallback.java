/*
 * Saves the combined screenshot that ScreenShotArCombineAsynctask hands back, then queues the
 * on-screen confirmation on the UI thread. On API 29 and up it inserts a MediaStore image row,
 * writes the bitmap to the returned Uri, records that Uri in activity.targetUri and posts
 * ShowResultRunnable, which reads it from there. Below 29 it writes to saveRunnable.filename,
 * posts ShowUriRunnable with a file URI and asks the media scanner to index the file. A save error
 * goes to failed(), which brings the camera screen back instead.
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

import java.io.IOException;

class FilesMkdirCallback implements ScreenShotArCombineAsynctask.FilesMkdirMethod {
    final PhotoSaveRunnable saveRunnable;

    FilesMkdirCallback(PhotoSaveRunnable saveRunnable) {
        this.saveRunnable = saveRunnable;
    }

    public void afterFilesMkdir(Bitmap bitmap_intent) {
        ContentValues valuesx;
        if (Build.VERSION.SDK_INT >= 29) {
            Log.d("PuzzleARActivity", "Picture saved");
            // Android 10 以上透過 MediaStore 存入相簿
            try {
                valuesx = new ContentValues();
                // These keys are the MediaStore column names for display name, MIME type and
                // relative path, so the image goes under DCIM/Lorrelin/.
                valuesx.put("_display_name", this.saveRunnable.noPathFilename);
                valuesx.put("mime_type", "image/jpeg");
                valuesx.put("relative_path", "DCIM/Lorrelin/");
                Object uri = this.saveRunnable.activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valuesx);
                PuzzleARActivity.saveBitmapToUri(this.saveRunnable.activity, bitmap_intent, (Uri)uri);
                // Set before the post below, because ShowResultRunnable loads its preview from
                // targetUri rather than receiving the Uri itself.
                this.saveRunnable.activity.targetUri = (Uri) uri;

            } catch (Exception e) {
                failed(e);
                return;
            }
            this.saveRunnable.activity.runOnUiThread(new ShowResultRunnable(this));
        } else {
            // 舊版直接寫入檔案路徑
            if (bitmap_intent != null) {
                try {
                    PuzzleARActivity.saveBitmapToFile(this.saveRunnable.activity, bitmap_intent, this.saveRunnable.filename);

                } catch (IOException e) {
                    failed(e);
                    return;
                }
            }

            String stringIntent = "file://" + this.saveRunnable.filename;
            final Uri uri_intent = Uri.parse(stringIntent);
            Log.d("PuzzleARActivity", "Picture saved");
            this.saveRunnable.activity.runOnUiThread(new ShowUriRunnable(this, uri_intent));
            // Lets the media scanner add the written file to the gallery; the MediaStore path
            // needs no broadcast because its row already exists.
            this.saveRunnable.activity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse(stringIntent)));
        }

    }

    // A failed save is shown, and the controls and the live camera come back.
    private void failed(Exception e) {
        Toast.makeText(this.saveRunnable.activity, e.toString(), Toast.LENGTH_LONG).show();
        this.saveRunnable.activity.closeProgressDialog();
        this.saveRunnable.activity.uiFrame.setVisibility(View.VISIBLE);
        if (this.saveRunnable.activity.myCamera != null) {
            this.saveRunnable.activity.myCamera.startPreview();
            this.saveRunnable.activity.previewing = true;
        }
    }
}
