package com.lorrelin.file;

import com.lorrelin.utility.Constant;
import com.lorrelin.utility.Decompress;

public class FilesUnPack {

    /*********************************************************************************
     *
     * function name: unzip
     * functionality: unzip the compressed guide file of a game into its image folder
     *
     * ******************************************************************************/
    public static boolean unzip(int gameId, setInfoProgress progress) {
        // For gameId 7 this unpacks ZIP_FOLDER_PATH + "guide_7.zip" into IMAGE_FOLDER_PATH + "7/",
        // the folder readSQLiteGameData reads from.
        String sourcePath = Constant.ZIP_FOLDER_PATH + "guide_" + gameId + ".zip";
        String targetPath = Constant.IMAGE_FOLDER_PATH + gameId + "/";

        Decompress d = new Decompress(sourcePath, targetPath);
        return d.unzip(progress);
    }

    public interface setInfoProgress {
        void setProgressMethod(int progress);
    }
}
