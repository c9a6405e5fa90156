/*
 * Checks runtime permissions and, when any is missing, shows an explanatory dialog whose confirm
 * button asks the system for them. The caller's listener runs right away only when every
 * permission is already granted. After a system request, the answer arrives through the activity's
 * onRequestPermissionsResult with the given request code, and the listener is not called on that
 * path.
 */
package com.lorrelin.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.lorrelin.R;
import com.lorrelin.dialog.SystemDialog;

public class PermissionUtils {

    /**
     * Several request codes share the same value, such as 1, so a code identifies a request only
     * together with the activity that made it.
     */
    public static final int CAMERA_QR_SCANNER = 0;
    public static final int FILE_HANDLE_DATA = 1;
    public static final int LOCATIONS_LOCATION_UPDATE = 1;
    public static final int LOCATIONS_NEAR_RESULT_OBTAIN = 2;

    public static final int LOCATION_MAP_ENTRY = 1;
    public static final int BACKGROUND_LOCATION_MAP_ENTRY = 5;
    public static final int FILE_CHANGE_PROFILE = 1;
    public static final int CAMERA_AR_VIEW = 1;
    public static final int AR_DOWNLOAD_DATA = 1;
    public static final int AR_CAMERA = 2;
    public static final int MAP_LOCATION = 2;
    public static final int MAP_BACKGROUND_LOCATION = 3;
    public static final int MAP_LOCATION_WITH_BACKGROUND = 4;
    public static final int FILE_TICKET_QR = 1;
    public static final int FILE_DOWNLOAD_DATA = 2;
    public static final int FILE_DELETE_DATA = 3;
    public static final int FILE_LOAD_DATA = 4;

    public interface PermissionListener{
        public void onPermissionGranted();
    }

    public static boolean isPermissionGranted(Context context, final String[] PERMISSIONS) {
        // An empty array passes, and the first permission not granted ends the check with false.
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(final Activity activity , final String[] PERMISSIONS, final String message, final int permissionRequestCode , PermissionListener permissionListener){
        if (PermissionUtils.isPermissionGranted(activity , PERMISSIONS)) {
            if(permissionListener!=null) {
                permissionListener.onPermissionGranted();
            }
        } else {
            Dialog permissionDialog = SystemDialog.getDefaultDialogForm1(activity, activity.getString(R.string.helpful_tips),message,  activity.getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    ActivityCompat.requestPermissions(activity,
                            PERMISSIONS,
                            permissionRequestCode);
                }
            }, null, null);
            // When the dialog is null nothing is shown, so neither a request nor the listener
            // follows.
            if(permissionDialog!=null){
                permissionDialog.show();
            }
        }
    }
}
