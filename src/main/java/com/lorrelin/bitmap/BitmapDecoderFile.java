package com.lorrelin.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qozix.tileview.graphics.BitmapDecoder;

/**
 * Reads the map tiles and the downsample image of a game map for TileView from the files of the
 * guide package. The paths come as "file://" addresses or plain paths; a missing or unreadable file
 * gives null, and TileView leaves that piece out.
 */
public class BitmapDecoderFile implements BitmapDecoder {

    @Override
    public Bitmap decode(String fileName, Context context) {
        String path = fileName.startsWith("file://") ? fileName.substring("file://".length()) : fileName;
        return BitmapFactory.decodeFile(path);
    }
}
