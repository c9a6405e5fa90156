/*
 * Builds zip archives from files or folder trees in two ways. zipFileAtPath writes a single file
 * as one entry. For a folder it recurses through zipSubFolder, names entries by their path after
 * the source folder's parent, and returns success as a boolean. zipDirectory first has
 * populateFilesList collect every path into the static filesListInDir, with folders marked by a
 * trailing slash. It then writes one entry per path, relative to the source folder, and only logs
 * failures.
 */
package com.lorrelin.utility;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {

    public static final String TAG = "Compress";
    /**
     * Holds absolute paths collected by populateFilesList; zipDirectory replaces the list at the
     * start of each run.
     */
    public static List<String> filesListInDir = new ArrayList<String>();

    public static boolean zipFileAtPath(String sourcePath, String destinationPath) {
        final int BUFFER = 2048;

        File sourceFile = new File(sourcePath);
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        try {
            dest = new FileOutputStream(destinationPath);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            if (sourceFile.isDirectory()) {
                // Entry names start after the parent folder path, so the source folder's own name
                // leads each entry. For source /data/pics, the parent /data has length 5, and
                // /data/pics/a.png becomes the entry /pics/a.png.
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);

                }

            }
            // The streams are closed here on success so the archive is finished before true is
            // returned. The finally block closes them again and logs any IOException.
            if (origin != null) {
                origin.close();
            }
            out.close();
            dest.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(origin);
            closeQuietly(out);
            closeQuietly(dest);
        }
        return true;
    }

    public static void zipSubFolder(ZipOutputStream out, File folder,
                                     int basePathLength) throws IOException {

        final int BUFFER = 2048;

        // Subfolders are zipped depth first. An empty folder gets no entry, because only files are
        // written.
        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                byte data[] = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                try {
                    ZipEntry entry = new ZipEntry(relativePath);
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Both streams are closed even when writing the entry fails, and the exception
                    // then reaches the caller.
                    fi.close();
                    origin.close();
                }
            }

        }
    }

    public static String getLastPathComponent(String filePath) {
        // Splitting on "/" drops trailing empty parts, so "/a/b/" gives "b" and "/sdcard/x.png"
        // gives "x.png".
        String[] segments = filePath.split("/");
        String lastPathComponent = segments[segments.length - 1];
        return lastPathComponent;
    }

    public static void zipDirectory(final String sourceDirPath, final String zipDirName) {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        try {
            // A fresh list for each call keeps paths from an earlier run out of this archive.
            filesListInDir = new ArrayList<String>();
            File dir = new File(sourceDirPath);
            populateFilesList(dir);
            //now zip files one by one
            //create ZipOutputStream to write to the zip file
            fos = new FileOutputStream(zipDirName);
            zos = new ZipOutputStream(fos);
            for (String filePath : filesListInDir) {
                //for ZipEntry we need to keep only relative file path, so we used substring on absolute path
                ZipEntry ze = new ZipEntry(filePath.substring(dir.getAbsolutePath().length()+1));
                zos.putNextEntry(ze);
                //directory entries end with "/" and carry no data
                if(filePath.substring(dir.getAbsolutePath().length()+1).substring(filePath.substring(dir.getAbsolutePath().length()+1).length() - 1).equals("/")){
                    zos.closeEntry();
                    continue;
                }
                //read the file and write to ZipOutputStream
                fis = new FileInputStream(filePath);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
                fis.close();
            }
            //close the zip file
            zos.close();
            fos.close();
        } catch (IOException e) {
            Log.e(TAG , e.toString());
        } finally {
            closeQuietly(fis);
            closeQuietly(zos);
            closeQuietly(fos);
        }
    }

    /**
     * Null streams are skipped, so callers can pass streams that were never opened.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * This method populates all the files in a directory to a List
     * @param dir
     * @throws IOException
     */
    public static void populateFilesList(File dir) throws IOException {
        File[] files = dir.listFiles();
        // null when dir is not a readable folder
        if(files == null){
            throw new IOException("Cannot list " + dir);
        }
        for(File file : files){
            if(!file.isDirectory()){
                filesListInDir.add(file.getAbsolutePath());
            }
            else{
                // A folder is added before its contents, so its entry precedes its files in the
                // archive.
                filesListInDir.add(file.getAbsolutePath()+"/");
                populateFilesList(file);
            }
        }
    }
}
