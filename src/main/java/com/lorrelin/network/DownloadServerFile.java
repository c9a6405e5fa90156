package com.lorrelin.network;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrelin.utility.Constant;
import com.lorrelin.utility.NotificationUtils;
import com.lorrelin.utility.StaticVarRestore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads guide packages and images from the game's server into the app folders. Addresses go
 * through {@link MySingleton#rewriteUrl(String)}, so the server setting applies here too.
 */
public class DownloadServerFile {
    private static final String TAG = "DownloadServerFile";

    /**
     * The guide id whose running (or next) package download is to stop. The download that sees it
     * deletes its partial file, clears this back to -1 and returns "cancel".
     */
    public static int stopDownload = -1;

    public interface setInfoProgress {
        void setProgressMethod(int progress);
    }

    /**
     * The download part of a package install fills the progress from 0 to 80; unzipping adds the
     * rest.
     */
    private static final int DOWNLOAD_PROGRESS_PART = 80;

    /**
     * Downloads one image of a stage into IMAGE_FOLDER_PATH/gameId/stageId/name.png and returns its
     * "file://" path, or "null_string" when the download fails.
     */
    public static String downloadFile(String name, int gameId, int stageId, String fileUrl) {
        String path = Constant.IMAGE_FOLDER_PATH + gameId + "/" + stageId + "/" + name + ".png";
        String result = download(fileUrl, path, null, null, null, -1);
        return "success".equals(result) ? "file://" + path : "null_string";
    }

    /**
     * Downloads the guide's zip package into ZIP_FOLDER_PATH/guide_gameId.zip, where
     * FilesUnPack.unzip reads it. Returns the file path, "cancel" when stopped through
     * stopDownload, or "null_string" on failure.
     */
    public static String downloadAllDataFile(Notification.Builder notify, int gameId, String fileUrl, Context con,
                                             setInfoProgress progress, int from, int guideId) {
        String path = Constant.ZIP_FOLDER_PATH + "guide_" + gameId + ".zip";
        return packageResult(download(fileUrl, path, notify, con, progress, guideId), path);
    }

    /**
     * Downloads the guide's .pop file into IMAGE_FOLDER_PATH/gameId/guide_gameId.pop, where
     * FilesReader.readSQLiteGameData reads it. Results as downloadAllDataFile.
     */
    public static String downloadPopFile(Notification.Builder notify, int gameId, String fileUrl, Context con,
                                         setInfoProgress progress, int from, int guideId) {
        String path = Constant.IMAGE_FOLDER_PATH + gameId + "/guide_" + gameId + ".pop";
        return packageResult(download(fileUrl, path, notify, con, progress, guideId), path);
    }

    private static String packageResult(String result, String path) {
        if ("success".equals(result)) {
            return path;
        }
        return "cancel".equals(result) ? "cancel" : "null_string";
    }

    /**
     * Writes the answer of fileUrl to path. With a guide id, it shows progress (notification,
     * StaticVarRestore.downloadProgress, the callback and a "download_progress_update" broadcast)
     * and honours stopDownload. Returns "success", "cancel" or "fail"; a partial file is deleted.
     */
    private static String download(String fileUrl, String path, Notification.Builder notify, Context con,
                                   setInfoProgress progress, int guideId) {
        File file = new File(path);
        HttpURLConnection connection = null;
        String result = "fail";
        if (guideId != -1) {
            StaticVarRestore.downloadProgress = 0;
        }
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(MySingleton.rewriteUrl(fileUrl)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.connect();
            if (connection.getResponseCode() / 100 != 2) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + fileUrl);
            }
            long total = connection.getContentLength();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                result = "success";
                while ((count = input.read(buffer)) != -1) {
                    if (guideId != -1 && stopDownload == guideId) {
                        stopDownload = -1;
                        result = "cancel";
                        break;
                    }
                    output.write(buffer, 0, count);
                    done += count;
                    if (guideId != -1 && total > 0) {
                        showProgress((int) (done * DOWNLOAD_PROGRESS_PART / total), notify, con, progress, guideId);
                    }
                }
            } finally {
                output.close();
                input.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            result = "fail";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!"success".equals(result) && file.exists()) {
            file.delete();
        }
        return result;
    }

    private static void showProgress(int percent, Notification.Builder notify, Context con,
                                     setInfoProgress progress, int guideId) {
        if (percent <= StaticVarRestore.downloadProgress) {
            return;
        }
        StaticVarRestore.downloadProgress = percent;
        if (notify != null && con != null && StaticVarRestore.downloadNotificationManager != null) {
            NotificationUtils.setDownloadProgress(con, notify);
        }
        if (progress != null) {
            progress.setProgressMethod(percent);
        }
        if (con != null) {
            Intent intent = new Intent("download_progress_update");
            intent.putExtra("guide_id", guideId);
            LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
        }
    }
}
