package com.lorrelin.file;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers to rename, copy and measure files and folders.
 */
public class FilesMove {

    static final String TAG = "FilesMove";

    /**
     * Move Files in files folder
     *
     * @param fromfiles source file path
     * @param tofiles target file path
     */
    static public void moveFiles(String fromfiles, String tofiles) {

        File fromfile = new File(fromfiles);
        File tofile = new File(tofiles);

        // renameTo only renames and can fail, for example across file systems. The result is only
        // logged, so callers cannot tell success from failure.
        if (fromfile.renameTo(tofile)) { // Move file to new directory
            Log.v(TAG, "Move file successful.");
        }
        else {
            Log.v(TAG, "Move file failed.");
        }

    }

    /**
     * Copy a file or a directory tree to the target location
     *
     * @param sourceLocation source file or directory
     * @param targetLocation target file or directory
     * @throws IOException
     */
    static public void moveDirectory(File sourceLocation, File targetLocation)
            throws IOException {
        // Despite the name, this copies: the source tree is left in place.
        if (sourceLocation.isDirectory()) {
            //check if the target folder exist or not
            if (!targetLocation.exists()) {
                // mkdir creates just one level, so the parent of the top targetLocation must
                // already exist. Deeper levels are created by the recursion before their files are
                // copied.
                targetLocation.mkdir();
            }
            //list all the files under the current folder
            String[] children = sourceLocation.list();
            //if the filetree is not empty
            if (sourceLocation.listFiles() != null) {
                //cycle on all the children
                for (int i = 0; i < sourceLocation.listFiles().length; i++) {
                    //copy the directory
                    moveDirectory(new File(sourceLocation, children[i]),
                            new File(targetLocation, children[i]));
                }
            }
        }
        else {
            // make a stream
            InputStream in = new FileInputStream(sourceLocation);
            try {
                OutputStream out = new FileOutputStream(targetLocation);
                try {
                    // Copy the bits from input stream to output stream
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in chunks of up to 1024 bytes until read returns -1.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    //close the stream
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * Files Size
     *
     * @param dir file or directory
     * @return total size in bytes
     */
    public static long dirSize(File dir) {

        // Returns 0 for a missing path. A plain file, for which listFiles gives null, returns
        // its own length.
        long result = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            if (fileList == null) {
                return dir.isFile() ? dir.length() : result;
            }
            for (int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if (fileList[i].isDirectory()) {
                    // Nested folders are summed recursively, so the result is the total over the
                    // whole tree.
                    result += dirSize(fileList[i]);
                }
                else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
            return result; // return the file size
        }
        return result;
    }

    /**
     * Copy a file or a directory tree, reporting the bytes of each written chunk.
     *
     * @param sourceLocation source file or directory
     * @param targetLocation target file or directory
     * @param listener progress listener
     * @throws IOException
     */
    static public void moveDirectory(File sourceLocation, File targetLocation,
                                     ProgressListener listener) throws IOException {
        if (sourceLocation.isDirectory()) {
            //check if the target folder exist or not
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }
            //list all the files under the current folder
            String[] children = sourceLocation.list();
            //if the filetree is not empty
            if (sourceLocation.listFiles() != null) {
                //cycle on all the children
                for (int i = 0; i < sourceLocation.listFiles().length; i++) {
                    //copy the directory
                    moveDirectory(new File(sourceLocation, children[i]),
                            new File(targetLocation, children[i]), listener);
                }
            }
        }
        else {
            // make a stream
            InputStream in = new FileInputStream(sourceLocation);
            try {
                OutputStream out = new FileOutputStream(targetLocation);
                try {
                    // Copy the bits from input stream to output stream
                    byte[] buf = new byte[1024];
                    int len;

                    while ((len = in.read(buf)) > 0) {

                        out.write(buf, 0, len);
                        // Each call reports only the bytes of this chunk (at most 1024), not a running
                        // total. The listener must be non-null whenever a file is copied.
                        listener.onProgress(len);
                    }
                } finally {
                    //close the stream
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * Receives byte counts per written chunk. Callers add them up to get total progress.
     */
    public interface ProgressListener {
        public void onProgress(int progress);
    }

}
