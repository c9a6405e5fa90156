/*
 * Sends the locally stored profile picture to the server in one blocking HTTP POST, writing the
 * multipart body by hand and reading the reply into a string. Every failure, whether an exception
 * or a non-2xx status, comes back as the single result "fail".
 */
package com.lorrelin.network;

import android.content.Context;
import android.util.Log;

import com.lorrelin.utility.Constant;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads files of the user to the game's server. The address goes through
 * {@link MySingleton#rewriteUrl(String)}, so the server setting applies here too.
 */
public class UploadToServer {
    private static final String TAG = "UploadToServer";

    /**
     * Posts the local profile image (USER_FOLDER_PATH/userImage.png, written by
     * FilesMkdir.mkdirsUserLocalIconFile) as multipart form data, file field "image", to
     * api/user/{userId}/image. Returns the server's answer text, or "fail" when the upload fails.
     */
    public static String uploadUserImageFile(Context con, long userId) {
        // The boundary varies with the current time in milliseconds; it separates the parts and
        // must match the one in the Content-Type header set below.
        String boundary = "----LorrelinBoundary" + System.currentTimeMillis();
        String url = Constant.URL_API_DOMAIN + Constant.URL_USER + userId + Constant.URL_UPLOAD_USER_IMAGE;
        File file = new File(Constant.USER_FOLDER_PATH + "userImage.png");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(MySingleton.rewriteUrl(url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.writeBytes("--" + boundary + "\r\n");
            // First part: a plain form field user_id holding the same id as in the address; a
            // blank line ends each part's headers.
            out.writeBytes("Content-Disposition: form-data; name=\"user_id\"\r\n\r\n" + userId + "\r\n");
            out.writeBytes("--" + boundary + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"user_" + userId + ".png\"\r\n");
            out.writeBytes("Content-Type: image/png\r\n\r\n");
            // A missing image file throws here and ends as "fail" through the catch below.
            FileInputStream fileInput = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = fileInput.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                fileInput.close();
            }
            // The boundary followed by two dashes closes the body after the image bytes.
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.flush();
            // Closing the stream finishes the body; getResponseCode then waits for the server's
            // reply.
            out.close();

            int code = connection.getResponseCode();
            // On a non-2xx status the reply is read from the error stream, which may be null,
            // hence the check below.
            InputStream input = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (input != null) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    answer.write(buffer, 0, count);
                }
                input.close();
            }
            // The reply is decoded as UTF-8 and returned only for a 2xx status; otherwise the text
            // read is dropped.
            return code / 100 == 2 ? answer.toString("UTF-8") : "fail";
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "fail";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
