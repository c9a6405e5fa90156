/*
 * Carries the inputs of one capture and decides whether to save it. When copyResult is 0, the two
 * bitmaps go to ScreenShotArCombineAsynctask with a FilesMkdirCallback, which reads this object's
 * activity and file names. Any other value restores the controls and the camera preview and starts
 * a new capture.
 */
package com.lorrelin.playgame;

import android.graphics.Bitmap;
import android.view.View;

import com.lorrelin.asynctask.ScreenShotArCombineAsynctask;

class PhotoSaveRunnable implements Runnable {
    final PuzzleARActivity activity;
    final int copyResult;
    final String noPathFilename;
    final String filename;
    final Bitmap bitmap;
    final Bitmap bitmap2;

    PhotoSaveRunnable(PuzzleARActivity activity, int copyResult, String noPathFilename, String filename, Bitmap bitmap, Bitmap bitmap2) {
        this.activity = activity;
        this.copyResult = copyResult;
        this.noPathFilename = noPathFilename;
        this.filename = filename;
        this.bitmap = bitmap;
        this.bitmap2 = bitmap2;
    }

    public void run() {
        if (this.copyResult == 0) {
            // 合成截圖後於回呼中存檔
            new ScreenShotArCombineAsynctask(this.activity, new FilesMkdirCallback(this), this.bitmap, this.bitmap2);
        } else {
            this.activity.closeProgressDialog();
            this.activity.uiFrame.setVisibility(View.VISIBLE);
            if (this.activity.myCamera != null) {
                this.activity.myCamera.startPreview();
                this.activity.previewing = true;
            }

            // Any non-zero copyResult ends in a fresh capture rather than a save.
            this.activity.takePhoto();
        }

    }
}
