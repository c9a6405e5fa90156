package com.lorrelin.view;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.WindowManager;

/**
 * Watches the display rotation of an activity (Surface.ROTATION_0 to ROTATION_270, i.e. 0 to 3)
 * and calls back with the old and new rotation each time it changes, including a half turn
 * between the two landscape sides, which brings no configuration change. It stops by itself
 * when the activity finishes.
 */
public class RotationListenerHelper {

    public interface rotationCallbackFn {
        void onRotationChanged(int lastRotation, int newRotation);
    }

    private int lastRotation;
    private OrientationEventListener orientationEventListener;

    public void listen(final Activity activity, final rotationCallbackFn callback) {
        stop();
        final WindowManager windowManager = activity.getWindowManager();
        lastRotation = windowManager.getDefaultDisplay().getRotation();
        orientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    stop();
                    return;
                }
                int newRotation = windowManager.getDefaultDisplay().getRotation();
                if (newRotation != lastRotation) {
                    int oldRotation = lastRotation;
                    lastRotation = newRotation;
                    if (callback != null) {
                        callback.onRotationChanged(oldRotation, newRotation);
                    }
                }
            }
        };
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    private void stop() {
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        orientationEventListener = null;
    }
}
