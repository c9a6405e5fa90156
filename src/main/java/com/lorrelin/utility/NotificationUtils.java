package com.lorrelin.utility;

import android.app.Notification;
import android.content.Context;

import com.lorrelin.R;

public class NotificationUtils {

    /**
     * Shows downloadProgress as a percent of 100 under notification id 0.
     */
    public static void setDownloadProgress(final Context con , final Notification.Builder builder){
        int progress = StaticVarRestore.downloadProgress;
        builder.setProgress(100,progress, false).setContentText(con.getString(R.string.download_status)+progress+"%");
        StaticVarRestore.downloadNotificationManager.notify(0, builder.build());
    }

    /**
     * Id 1 lets upload progress show beside the download notification. Reuses the shared download
     * builder, which must already be set.
     */
    public static void setUploadProgress(final Context con , int progress){
        StaticVarRestore.downloadNotificationBuilder.setProgress(100,progress, false).setContentText(con.getString(R.string.upload_status)+progress+"%");
        StaticVarRestore.downloadNotificationManager.notify(1, StaticVarRestore.downloadNotificationBuilder.build());
    }
}
