package com.lorrelin.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.lorrelin.bitmap.GetBitmapFromUri;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.bitmap.ScaleBitmap;
import com.lorrelin.utility.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FilesMkdir {

    static final String TAG = "FilesMkdir";

    /**
     * Create file of game temp data folder
     * @param stageID stage id
     * @param bmp To compress bitmap
     * @param imageName file name of bitmap
     * @return file path of bitmap
     */
    static public String mkdirsTempDataFolder(int stageID, Bitmap bmp,
                                              String imageName) {
        String path;
        // -1 selects the base temp folder. Any other id gets its own subfolder, e.g. stageID 3
        // gives TEMP_IMAGE_FOLDER_PATH + "/3".
        if (stageID == -1) {
            path = Constant.TEMP_IMAGE_FOLDER_PATH;
        }
        else {
            path = Constant.TEMP_IMAGE_FOLDER_PATH + "/" + stageID;
        }
        File saveFile = new File(path);
        if (!saveFile.exists()) {
            // The result of mkdirs is ignored. If the folder is missing, the FileOutputStream
            // below throws and the method returns "error".
            saveFile.mkdirs();
        }
        try {
            OutputStream fOut = new FileOutputStream(path + "/" + imageName
                    + ".png");
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            return "file://" + path + "/" + imageName + ".png";
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            return "error";
        }

    }

    /**
     * Create file of screen shot Folder
     *
     * @param bmp bitmap of content
     * @param file_name String of file name
     * @param cartoon_status boolean of status, true saves to the inner screenshot folder
     * @return String of screen shot file
     */
    static public String mkdirsScreenShotDataFolder(Bitmap bmp,
                                                    String file_name, boolean cartoon_status) {
        // folderPath is joined straight to file_name, so both SCREENSHOT path constants must end
        // with a separator.
        String folderPath = Constant.SCREENSHOT_FOLDER_PATH;
        if (cartoon_status) {
            folderPath = Constant.SCREENSHOT_FOLDER_INNER_PATH;
        }
        File saveFile = new File(folderPath);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        try {
            OutputStream fOut = new FileOutputStream(folderPath + file_name + ".jpg");
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();
            return "file://" + folderPath + file_name + ".jpg";
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            return "error";
        }

    }

    /**
     * 判斷是否存在檔案
     * @param file_path 檔案路徑
     */
    public static boolean checkFileExist(String file_path){
        File file = new File(file_path);
        return file.exists();
    }

    /**
     * Create folder of game image and return image path (jpg if it exists, otherwise png)
     *
     * @param gameId game id
     * @param imageId image id
     * @param imageName file name of bitmap
     * @return file path of bitmap
     */
    static public String getImageLocalPath(Context con, int gameId, int imageId,
                                           String imageName) {
        String path;
        if (imageId == -1) {
            path = Constant.IMAGE_FOLDER_PATH + gameId;
        }
        else {
            path = Constant.IMAGE_FOLDER_PATH + gameId + "/" + imageId;
        }
        File saveFile = new File(path);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        String name = "file://" + path + "/" + imageName + ".jpg";
        Uri uri_read = Uri.parse(name);
        // A .jpg is returned only when a bitmap can be read from it, and never for
        // spotRecognitionResultImage. The .png path is returned without checking that the file
        // exists.
        if(GetBitmapFromUri.checkUriBitmapExist(uri_read,con) &&
                !imageName.equals("spotRecognitionResultImage"))
            return name;
        else
            return "file://" + path + "/" + imageName + ".png";
    }

    /**
     * Create folder in game
     *
     * @param con context
     * @param gameId game id
     * @param imageId image id
     * @param folderName file name of bitmap
     * @return file path of bitmap
     */
    static public String getImageLocalFolderPath(Context con, int gameId, int imageId,
                                                 String folderName) {
        String path;
        if (imageId == -1) {
            path = Constant.IMAGE_FOLDER_PATH + "/" + gameId;
        }
        else {
            path = Constant.IMAGE_FOLDER_PATH + "/" + gameId + "/" + imageId;
        }
        File saveFile = new File(path);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        // Only the game or image folder is created. The folderName entry itself is not.
        return "file://" + path + "/" + folderName;
    }

    /**
     * Get path of voice record in game image folder
     *
     * @param gameId game id
     * @param imageId image id
     * @return file path of voice record
     */
    static public String getVoiceLocalPath(Context con, int gameId, int imageId) {
        String path;
        // This only builds the string. No folder is created and the disk is not touched.
        path = Constant.IMAGE_FOLDER_PATH + "/" + gameId + "/" + imageId
                + "/voiceRecord.mp3";
        return "file://" + path;
    }

    /**
     * Create file of conversation image folder
     *
     * @param gameId int of game id
     * @param imageId int of image id, -1 uses the game folder itself
     * @param imageName String of file name of bitmap
     * @return String of file path of bitmap
     */
    static public String getConversationImageLocalPath(int gameId, int imageId,
                                                       String imageName) {

        String path;

        if (imageId == -1) {
            path = Constant.IMAGE_FOLDER_PATH + "/" + gameId;
        }
        else {
            path = Constant.IMAGE_FOLDER_PATH + "/" + gameId + "/conversation";
        }
        File saveFile = new File(path);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        return "file://" + path + "/" + imageName + ".png";
    }

    /**
     * Create file of User local icon Folder
     *
     * @param bmp bitmap of content
     * @return String of result path
     */
    static public String mkdirsUserLocalIconFile(Bitmap bmp) {
        int h = 480; // 480 height in pixels
        int w = 480; // 480 width in pixels
        // Scaled to 480x480 and always written to the same userImage.png, which replaces the
        // previous icon.
        bmp = ScaleBitmap.getResizedBitmap(bmp, h, w);

        String path = Constant.USER_FOLDER_PATH;
        File saveFile = new File(path);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        try {
            OutputStream fOut = new FileOutputStream(path + "userImage.png");
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            return "file://" + path + "userImage.png";
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            return "error";
        }

    }

    /**
     * Create file of File data Folder
     *
     * @param bmp bitmap of content
     * @param path reuslt File path
     * @param fileName String of file name
     * @return boolean of file is saved .
     */
    static public boolean mkdirsImagePathFile(Bitmap bmp, String path,
                                              String fileName) {
        int h = 150; // 150 height in pixels
        int w = 150; // 150 width in pixels
        // Always scaled to 150x150. path is joined straight to fileName, so it must end with a
        // separator.
        bmp = ScaleBitmap.getResizedBitmap(bmp, h, w);
        File saveFile = new File(path);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        try {
            OutputStream fOut = new FileOutputStream(path + fileName);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            return true;
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }

    }

    /**
     * Create file of File data Folder with Resize
     *
     * @param bmp bitmap of content
     * @param path reuslt File path
     * @param fileName String of file name
     * @param reSize size in pixels, no resize if not positive
     * @return boolean of file is saved .
     */
    static public boolean mkdirsImagePathFile(Bitmap bmp, String path,
                                              String fileName, int reSize) {
        int h = reSize; // height in pixels
        int w = reSize; // width in pixels
        // A reSize of zero or below keeps the bitmap at its original size.
        if (reSize > 0) {
            bmp = ScaleBitmap.getResizedBitmap(bmp, h, w);
        }
        File saveFile = new File(path);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        try {
            OutputStream fOut = new FileOutputStream(path + fileName);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            return true;
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }

    }

    /**
     * Create file of User local icon Folder
     *
     * @param con Context
     * @param load_url String which pic needs to save
     * @param user_id long of user id
     * @return String of result path or null-null_string
     */
    static public String mkdirsGameUserImageFile(Context con, String load_url, long user_id) {
        // "null_string" is both the input marker for no image and the returned marker for failure.
        // Given that marker, nothing is downloaded.
        String path = "null_string";
        if (!load_url.equals("null_string")) {
            // A null bitmap makes the method return "null_string" before any file is opened.
            Bitmap bmp = GetRecyclableBitmap.img_catch(con, load_url);
            path = Constant.USER_FOLDER_PATH;
            File saveFile = new File(path);
            if (!saveFile.exists()) {
                saveFile.mkdirs();
            }
            try {
                if (bmp == null) {
                    return "null_string";
                }
                OutputStream fOut = new FileOutputStream(path + "user_"
                        + user_id + "_image.png");
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.close();
                return "file://" + path + "user_" + user_id + "_image.png";
            }
            catch (Exception e) {
                Log.e(TAG, e.toString());
                return "null_string";
            }
        }
        else {
            return path;
        }

    }

    /**
     * Create file of Guide Image
     *
     * @param con Context
     * @param load_url String which pic needs to save
     * @param guide_id long of guide id
     * @return String of result path or null-null_string
     */
    static public String mkdirsGameImageFile(Context con, String load_url, long guide_id) {
        String path;
        // load_url is not checked against "null_string" here. Any load or write failure returns
        // "null_string".
        Bitmap bmp = GetRecyclableBitmap.img_catch(con, load_url);
        path = Constant.GUIDE_FOLDER_PATH;
        File saveFile = new File(path);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        try {
            if (bmp == null) {
                return "null_string";
            }
            OutputStream fOut = new FileOutputStream(path + "guide_"
                    + guide_id + "_image.jpg");
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();
            return "file://" + path + "guide_" + guide_id + "_image.jpg";
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            return "null_string";
        }

    }

    /**
     * Create file of User qrticket Image
     *
     * @param con Context
     * @param load_url String which pic needs to save
     * @param guide_id long of guide id
     * @param ticket_check_id long of ticket_check_id
     * @return String of result path or null-null_string
     */
    static public String mkdirsQrTicketImageFile(Context con, String load_url, long guide_id, long ticket_check_id) {
        // If a readable ticket image is already stored, this returns null without downloading. So
        // null means either already stored or a failed download, and "null_string" means the write
        // failed.
        Bitmap bitmap_check = GetRecyclableBitmap.img_catch(con, Uri.parse("file://"+Constant.QR_TICKET_FOLDER_PATH+guide_id+"/qr_ticket_"+ticket_check_id+".jpg"));
        if(bitmap_check ==null) {
            Bitmap bmp = GetRecyclableBitmap.img_catch(con, load_url);
            if (bmp == null) {
                return null;
            }

            String path = Constant.QR_TICKET_FOLDER_PATH+guide_id+"/";
            File saveFile = new File(path);
            if (!saveFile.exists()) {
                saveFile.mkdirs();
            }
            try {
                OutputStream fOut = new FileOutputStream(path + "qr_ticket_" + ticket_check_id + ".jpg");
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.close();
                return "file://" + path + "qr_ticket_" + ticket_check_id + ".jpg";
            } catch (Exception e) {
                e.printStackTrace();
                return "null_string";
            }
        }
        else{
            return null;
        }

    }

    /**
     * Create file of User qrticket Image
     *
     * @param con Context
     * @param load_url String which pic needs to save
     * @param guide_id long of guide id
     * @param ticket_check_id long of ticket_check_id
     * @param refresh boolean of if need refresh the image
     * @return String of result path or null-null_string
     */
    static public String mkdirsQrTicketImageFile(Context con, String load_url, long guide_id, long ticket_check_id, boolean refresh) {
        Bitmap bitmap_check = GetRecyclableBitmap.img_catch(con, Uri.parse("file://"+Constant.QR_TICKET_FOLDER_PATH+guide_id+"/qr_ticket_"+ticket_check_id+".jpg"));
        // refresh forces a new download and overwrites the stored ticket even when one exists.
        if(bitmap_check ==null || refresh) {
            // A null bitmap here makes the method return "null_string" rather than null.
            Bitmap bmp = GetRecyclableBitmap.img_catch(con, load_url);
            String path = Constant.QR_TICKET_FOLDER_PATH + guide_id + "/";
            File saveFile = new File(path);
            if (!saveFile.exists()) {
                saveFile.mkdirs();
            }
            try {
                if (bmp == null) {
                    return "null_string";
                }
                OutputStream fOut = new FileOutputStream(path + "qr_ticket_" + ticket_check_id + ".jpg");
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.close();
                Log.e(TAG, "file://" + path + "qr_ticket_" + ticket_check_id + ".jpg");
                return "file://" + path + "qr_ticket_" + ticket_check_id + ".jpg";
            } catch (Exception e) {
                Log.e(TAG, "QR");
                return "null_string";
            }
        }
        else{
            return null;
        }

    }

    /**
     * Create file of User local icon Folder
     *
     * @param con Context
     * @param load_url String which pic needs to save
     * @param path result path
     * @param file_name String of file name
     * @return String of result path or null-null_string
     */
    static public String mkdirsImageUrlPathFile(Context con, String load_url, String path, String file_name) {
        // path is joined straight to file_name, so it must end with a separator.
        if (!load_url.equals("null_string")) {
            Bitmap bmp = GetRecyclableBitmap.img_catch(con, load_url);
            File saveFile = new File(path);
            if (!saveFile.exists()) {
                saveFile.mkdirs();
            }
            try {
                if (bmp == null) {
                    return "null_string";
                }
                OutputStream fOut = new FileOutputStream(path + file_name);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.close();
                return "file://" + path + file_name;
            }
            catch (Exception e) {
                Log.e(TAG, e.toString());
                return "null_string";
            }
        }
        else {
            return "null_string";
        }

    }

}
