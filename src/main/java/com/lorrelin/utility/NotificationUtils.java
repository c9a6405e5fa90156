package com.lorrelin.utility;

import android.app.Notification;
import android.content.Context;

import com.lorrelin.R;
import com.lorrelin.utility.Constant;

public class NotificationUtils {

    /**
     * Shows downloadProgress as a percent of 100 under the download notification id.
     */
    public static void setDownloadProgress(final Context con , final Notification.Builder builder){
        int progress = StaticVarRestore.downloadProgress;
        builder.setProgress(100,progress, false).setContentText(con.getString(R.string.download_status)+progress+"%");
        StaticVarRestore.downloadNotificationManager.notify(Constant.NOTIFICATION_ID_DOWNLOAD, builder.build());
    }

    /**
     * Its own id lets upload progress show beside the download notification. Reuses the shared download
     * builder, which must already be set.
     */
    public static void setUploadProgress(final Context con , int progress){
        StaticVarRestore.downloadNotificationBuilder.setProgress(100,progress, false).setContentText(con.getString(R.string.upload_status)+progress+"%");
        StaticVarRestore.downloadNotificationManager.notify(Constant.NOTIFICATION_ID_UPLOAD, StaticVarRestore.downloadNotificationBuilder.build());
    }
}
