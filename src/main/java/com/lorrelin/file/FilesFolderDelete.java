package com.lorrelin.file;

import java.io.File;

/**
 * Removes files and folders of the app storage.
 */
public class FilesFolderDelete {

    /**
     * Deletes the file or the folder with everything in it at path. A missing path does nothing.
     */
    public static boolean delete(String path) {
        return deleteDirectory(new File(path));
    }

    /**
     * Deletes the folder and its whole content, or the file. Returns true when nothing is left.
     */
    public static boolean deleteDirectory(File dir) {
        if (!dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return dir.delete();
    }

    /**
     * Deletes the single file at filePath, if there is one.
     */
    public static boolean deleteFileDirectory(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.delete();
    }
}
