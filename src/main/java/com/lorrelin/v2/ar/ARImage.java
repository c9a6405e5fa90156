/*
 * Serializable record for one AR media item: its id, owning AR id, display order, URL, extension
 * and type. isScene is set when the type is exactly "scene", and fileName is taken from the URL.
 */
package com.lorrelin.v2.ar;

import java.io.Serializable;

public class ARImage implements Serializable {
    public int id, arId, order;
    public String url, extension, type;
    public String fileName;
    public final String TYPE_JPG = "jpg";
    public final String TYPE_JPEG = "jpeg";
    public final String TYPE_PNG = "png";
    public final String TYPE_GIF = "gif";

    public boolean isScene = false;


    public ARImage(int id, int arId, int order, String url, String extension, String type) {
        this.id = id;
        this.arId = arId;
        this.order = order;
        this.url = url;
        this.extension = extension;
        this.type = type;
        if (type != null && "scene".equals(type))
            isScene = true;
        fileName = getFileName(url);
    }

    String getFileName(String url) {
        String fileName = null;
        if (url != null) {
            fileName = url.substring(url.lastIndexOf('/') + 1);
            // This takes the last path segment and drops the text after its last dot. For example,
            // "dir/photo.v2.png" gives "photo.v2", and "dir/photo" stays "photo". A null URL gives
            // null.
            fileName = fileName.substring(0, fileName.lastIndexOf('.') >= 0 ? fileName.lastIndexOf('.') : fileName.length());
        }
        return fileName;
    }
}
