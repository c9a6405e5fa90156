/*
 * Reads a game's guide text from local storage and collects camera images from the shared media
 * store. The three text readers differ only in the folder they read and in whether line breaks are
 * kept. The guide under IMAGE_FOLDER_PATH/<gameId>/ is in the folder that FilesUnPack.unzip
 * extracts into, so it can only be found after that unzip has run. The three image scans query
 * every external image, newest first. They keep rows whose folder path carries a marker string and
 * whose file-name prefix before the first underscore passes a filter, and wrap each match's
 * content URI in a GalleryObject. Every method is static and none share state.
 */
package com.lorrelin.file;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.lorrelin.object.GalleryObject;
import com.lorrelin.utility.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilesReader {

    /*********************************************************************************
     *
     * function name: fileReader()
     * functionality: read the guide file of a game from the data folder, line by line
     *
     * ******************************************************************************/
    public static String fileReader(int gameId) {
        // For gameId 7 this opens DATA_FOLDER_PATH + "/guide_7.pop". The slash is added here,
        // unlike readSQLiteGameData, where gameId follows IMAGE_FOLDER_PATH directly.
        String filePath = Constant.DATA_FOLDER_PATH + "/guide_" + gameId + ".pop";
        File file = new File(filePath);

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            // readLine strips the line terminator, so a newline is appended after every line, the
            // last one included: a file holding "a" and "b" on two lines yields "a\nb\n".
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
        }
        // A missing or unreadable file is caught without logging. The caller gets an empty string
        // when opening fails, or the lines read before the error, and an empty result cannot be
        // told apart from an empty file.
        return text.toString();
    }

    /*********************************************************************************
     *
     * function name: readSQLiteGameData()
     * functionality: read the guide file of a game from the game's image folder
     *
     * ******************************************************************************/
    public static String readSQLiteGameData(int gameId) {
        // For gameId 7 the path is IMAGE_FOLDER_PATH + "7/guide_7.pop". That is the folder
        // FilesUnPack.unzip writes guide_7.zip's contents into, so this read finds text only after
        // that unzip has run.
        String filePath = Constant.IMAGE_FOLDER_PATH + gameId + "/guide_" + gameId + ".pop";
        File file = new File(filePath);

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
            // Unlike fileReader, a failure is logged. The caller still receives whatever was
            // appended before the exception, which is an empty string if the file could not be
            // opened.
            Log.e("readSQLiteGameData",e.toString());
        }
        return text.toString();
    }

    /*********************************************************************************
     *
     * function name: readFromFile()
     * functionality: read the guide file of a game from the data folder without line breaks
     *
     * ******************************************************************************/
    public static String readFromFile(Context context, int gameId) {
        // ret is assigned only after the whole file has been read, so any failure returns ""
        // rather than partial text.
        String ret = "";
        // Same path rule as fileReader, so both methods read the same guide file for a given
        // gameId.
        String filePath = Constant.DATA_FOLDER_PATH + "/guide_" + gameId + ".pop";

        try {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);

            InputStreamReader inputStreamReader = new InputStreamReader(fis);

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            // Lines are joined with no separator, so "ab" and "cd" on two lines become "abcd";
            // fileReader keeps the line structure.
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            fis.close();
            ret = stringBuilder.toString();
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is caught first because it is a subclass of IOException; the
            // reverse order would not compile.
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;

    }

    /*********************************************************************************
     *
     * function name: getListFiles()
     * functionality: list the files of a folder, creating the folder if it is missing
     * param: parentDir - folder to list; returns null when it is empty
     *
     * ******************************************************************************/
    public static List<File> getListFiles(File parentDir) {
        // A missing folder is created first. A folder created here holds nothing, so that call
        // goes on to return null.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        List<File> listFiles = new ArrayList<>();
        // Arrays.asList wraps the File[] from listFiles, whose order is not guaranteed, and addAll
        // copies it into a modifiable ArrayList.
        listFiles.addAll(Arrays.asList(parentDir.listFiles()));

        // Callers must check for null: an empty folder gives null, never an empty list.
        if (listFiles.size() == 0)
            return null;
        else
            return listFiles;
    }

    /*********************************************************************************
     *
     * function name: getStageDCIMImages()
     * functionality: get all answer images from dcim while use camera in stage activity
     *
     * ******************************************************************************/
    public static ArrayList<GalleryObject> getStageDCIMImages(Context context, ContentResolver contentResolver,
                                                              int keyId, String formatId, boolean filterAll) {

        // galleryList is created on the first match. The method therefore returns null, not an
        // empty list, when the cursor is null, is empty or has no matching row.
        ArrayList<GalleryObject> galleryList = null;
        // A null projection asks for every column and a null selection for every image. The
        // DATE_ADDED DESC order puts the newest images first in the returned list.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    // DISPLAY_NAME is the file name with its extension, for example
                    // "12_answer.jpg"; its part before the first underscore is the key tested
                    // below.
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    // From Android Q the folder comes from RELATIVE_PATH, a path relative to the
                    // storage volume; older releases use the DATA column, the absolute file path.
                    // Both branches apply the same marker and prefix rules.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH));
                        // Only images whose folder path contains "Lorrelin" are considered.
                        if (path != null && path.contains("Lorrelin")) {
                            // split keeps the whole name in res[0] when there is no underscore.
                            // "12.jpg" yields "12.jpg", which fails both the digit test and a
                            // comparison with formatId "12".
                            String[] res = name.split("_");
                            if (res[0] != null) {
                                // filterAll collects every image whose prefix is an integer and
                                // tags it with that number, ignoring keyId and formatId. Otherwise
                                // only images whose prefix equals formatId are kept, all tagged
                                // with keyId.
                                if (filterAll) {
                                    // The pattern accepts an optional minus sign followed by
                                    // digits, so "-3_x.jpg" gives -3. A digit run beyond int range
                                    // passes the pattern but makes Integer.valueOf throw
                                    // NumberFormatException out of this method.
                                    if (res[0].matches("-?\\d+")) {
                                        if (galleryList == null)
                                            galleryList = new ArrayList<>();
                                        // withAppendedId adds the row id as the last path segment,
                                        // so id 57 gives the external images URI ending in "/57".
                                        // That URI string, not a file path, is stored in the
                                        // GalleryObject.
                                        Uri fullPath = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                                        galleryList.add(new GalleryObject(Integer.valueOf(res[0]), fullPath.toString()));
                                    }
                                }
                                else {
                                    // The comparison is exact and case sensitive: with formatId
                                    // "12" the name "12_a.jpg" matches while "012_a.jpg" does not.
                                    if (res[0].equals(formatId)) {
                                        if (galleryList == null)
                                            galleryList = new ArrayList<>();
                                        Uri fullPath = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                                        galleryList.add(new GalleryObject(keyId, fullPath.toString()));

                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Before Q, DATA holds the absolute path including the file name, so the
                        // marker may match anywhere in it, the name included.
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        if (path != null && path.contains("Lorrelin")) {
                            String[] res = name.split("_");
                            if (res[0] != null) {
                                if (filterAll) {
                                    if (res[0].matches("-?\\d+")) {
                                        if (galleryList == null)
                                            galleryList = new ArrayList<>();
                                        Uri fullPath = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                                        galleryList.add(new GalleryObject(Integer.valueOf(res[0]), fullPath.toString()));
                                    }
                                }
                                else {
                                    if (res[0].equals(formatId)) {
                                        if (galleryList == null)
                                            galleryList = new ArrayList<>();
                                        Uri fullPath = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                                        galleryList.add(new GalleryObject(keyId, fullPath.toString()));

                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The cursor is closed only when one was returned; a null cursor goes straight to
            // returning null.
            cursor.close();
        }

        return galleryList;
    }

    /*********************************************************************************
     *
     * function name: getPuzzleDCIMImages()
     * functionality: get images from dcim while use camera in puzzle activity
     *
     * ******************************************************************************/
    public static ArrayList<GalleryObject> getPuzzleDCIMImages(Context context, ContentResolver contentResolver,
                                                               int keyId, String formatId) {

        // Same query and folder rule as getStageDCIMImages with filterAll false. Only names whose
        // prefix equals formatId are kept, each tagged with keyId, newest first, and null is
        // returned when nothing matches.
        ArrayList<GalleryObject> galleryList = null;
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH));
                        if (path != null && path.contains("Lorrelin")) {
                            String[] res = name.split("_");
                            if (res[0] != null) {

                                // With formatId "5", "5_photo.jpg" is kept and "5.jpg" is not,
                                // since the latter has no underscore and res[0] is the whole name.
                                if (res[0].equals(formatId)) {
                                    if (galleryList == null)
                                        galleryList = new ArrayList<>();
                                    Uri fullPath = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                                    galleryList.add(new GalleryObject(keyId, fullPath.toString()));

                                }
                            }
                        }
                    }
                    else {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        if (path != null && path.contains("Lorrelin")) {
                            String[] res = name.split("_");
                            if (res[0] != null) {
                                if (res[0].equals(formatId)) {
                                    if (galleryList == null)
                                        galleryList = new ArrayList<>();
                                    Uri fullPath = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                                    galleryList.add(new GalleryObject(keyId, fullPath.toString()));

                                }
                            }
                        }
                    }
                }
            }
            cursor.close();
        }

        return galleryList;
    }

    /*********************************************************************************
     *
     * function name: getARDCIMImages()
     * functionality: get images from dcim while use camera in ar activity
     *
     * ******************************************************************************/
    public static ArrayList<GalleryObject> getARDCIMImages(Context context, ContentResolver contentResolver,
                                                           int keyId, String formatId) {

        // Same rules as getPuzzleDCIMImages: the "Lorrelin" path, a prefix equal to formatId,
        // keyId on every match, and null when none match.
        ArrayList<GalleryObject> galleryList = null;
        // Each call runs a fresh query over every external image, so its cost grows with the size
        // of the device gallery, not with the number of matches.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH));
                        if (path != null && path.contains("Lorrelin")) {
                            String[] res = name.split("_");
                            if (res[0] != null) {

                                if (res[0].equals(formatId)) {
                                    if (galleryList == null)
                                        galleryList = new ArrayList<>();
                                    Uri fullPath = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                                    galleryList.add(new GalleryObject(keyId, fullPath.toString()));
                                }
                            }
                        }
                    }
                    else {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        if (path != null && path.contains("Lorrelin")) {
                            String[] res = name.split("_");
                            if (res[0] != null) {
                                if (res[0].equals(formatId)) {
                                    if (galleryList == null)
                                        galleryList = new ArrayList<>();
                                    Uri fullPath = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                                    galleryList.add(new GalleryObject(keyId, fullPath.toString()));

                                }
                            }
                        }
                    }
                }
            }
            cursor.close();
        }

        return galleryList;
    }
}
