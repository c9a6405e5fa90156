package com.lorrelin.file;

import android.os.Environment;

import com.lorrelin.utility.Compress;
import com.lorrelin.utility.Constant;

public class FilesPack {

    /**
     * Both methods pack the external .Lorrelin/update folder into FOLDER_PATH + "update.zip",
     * through different Compress methods.
     */
    static public void zip() {
        Compress.zipFileAtPath(Environment.getExternalStorageDirectory()
                + "/.Lorrelin/update/", Constant.FOLDER_PATH + "update.zip");
    }

    static public void zip2() {
        Compress.zipDirectory(Environment.getExternalStorageDirectory()
                + "/.Lorrelin/update", Constant.FOLDER_PATH + "update.zip");
    }

}
