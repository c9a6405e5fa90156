/*
 * One shared instance keeps the last snackbar, so each call can dismiss it before showing the
 * next. The work is posted to the UI thread, so showError may be called from any thread. It does
 * nothing when the activity, the message or the content view is missing.
 */
package com.lorrelin.arcore.augmentedimage.common.helpers;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows AR setup errors as a snackbar at the bottom of the screen; a new message replaces the one
 * shown.
 */
public class SnackbarHelper {

    /**
     * ARGB colour whose alpha byte 0xBF makes it about three-quarters opaque.
     */
    private static final int ERROR_BACKGROUND = 0xBFB00020;

    private static final SnackbarHelper instance = new SnackbarHelper();

    private Snackbar messageSnackbar;

    public static SnackbarHelper getInstance() {
        return instance;
    }

    public void showError(final Activity activity, final String errorMessage) {
        if (activity == null || errorMessage == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View root = activity.findViewById(android.R.id.content);
                if (root == null) return;
                // Only ever touched inside run on the UI thread, so no locking is needed.
                if (messageSnackbar != null) {
                    messageSnackbar.dismiss();
                }
                messageSnackbar = Snackbar.make(root, errorMessage, Snackbar.LENGTH_LONG);
                messageSnackbar.getView().setBackgroundColor(ERROR_BACKGROUND);
                messageSnackbar.setTextColor(Color.WHITE);
                messageSnackbar.show();
            }
        });
    }
}
