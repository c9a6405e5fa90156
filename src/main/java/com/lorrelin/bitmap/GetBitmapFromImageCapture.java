package com.lorrelin.bitmap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens the camera app to take a photo written to a given file. The result comes back to the
 * activity's onActivityResult with request code 2; the photo is then at that path.
 */
public class GetBitmapFromImageCapture {
    private static final int IMAGE_CAPTURE_REQUEST = 2;

    public static void getBitmapFromImageCapture(Activity activity, String filePath) {
        if (activity == null || filePath == null || filePath.equals("null_string")) return;
        File file = new File(filePath);
        File folder = file.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        try {
            Uri output = FileProvider.getUriForFile(activity, "com.lorrelin.provider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, IMAGE_CAPTURE_REQUEST);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Log.e("GetBitmapFromImageCapture", e.toString());
        }
    }
}
