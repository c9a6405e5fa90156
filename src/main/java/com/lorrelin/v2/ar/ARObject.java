/*
 * Serializable description of one AR item. It holds metadata, lists of result and scene images, an
 * optional voice item, and raw JSON strings that are set after construction. The constructor
 * copies the two image lists, so later changes to the caller's lists do not reach this object.
 * getCoverFileName rebuilds the cover's file name from imageUrl using the two helpers.
 */
package com.lorrelin.v2.ar;

import java.io.Serializable;
import java.util.ArrayList;

public class ARObject implements Serializable {
    public int id;
    public String code;
    public int version;
    public String name;
    public String author;
    public String size;
    public String intro;
    public String imageUrl;
    public int sceneCheck;
    public String sceneHint;


    public ArrayList<ARImage> resultImages;
    public ArrayList<ARImage> sceneImages;

    public ARImage arVoice;

    public String voiceJSON;
    public String resultImageJSON;
    public String sceneImageJSON;


    public ARObject(int id, String code, int version, String name, String author, String size, String intro, String imageUrl, int sceneCheck, String sceneHint, ArrayList<ARImage> resultImages, ArrayList<ARImage> sceneImages) {
        this.id = id;
        this.code = code;
        this.version = version;
        this.name = name;
        this.author = author;
        this.size = size;
        this.intro = intro;
        this.imageUrl = imageUrl;
        this.sceneCheck = sceneCheck;
        this.sceneHint = sceneHint;
        // new ArrayList copies the elements, so a null list argument throws NullPointerException
        // here.
        this.resultImages = new ArrayList<>(resultImages);
        this.sceneImages = new ArrayList<>(sceneImages);
    }

    public void setArVoice(ARImage arVoice) {
        this.arVoice = arVoice;
    }

    public void setVoiceJSON(String voiceJSON) {
        this.voiceJSON = voiceJSON;
    }

    public void setResultImageJSON(String resultImageJSON) {
        this.resultImageJSON = resultImageJSON;
    }

    public void setSceneImageJSON(String sceneImageJSON) {
        this.sceneImageJSON = sceneImageJSON;
    }

    /**
     * This takes the text after the last dot and then cuts it at a "?". For example,
     * "img/cover.png?v=2" gives "png?v=2", which then becomes "png".
     */
    String getImageType(String url) {
        String type = null;

        if (url != null && url.contains(".")) {
            // Get image type: jpg? png? jpeg? gif?
            type = url.substring(url.lastIndexOf(".") + 1);
            // Strip the query string
            if (type.contains("?"))
                type = type.substring(0, type.lastIndexOf("?"));
        }

        return type;
    }

    /**
     * Unlike ARImage.getFileName, this returns null when the last segment has no dot or the URL is
     * empty. For example, "img/cover.png?v=2" gives "cover".
     */
    String getFileName(String url) {
        String fileName = null;
        if (url != null && url.length() > 0) {
            fileName = url.substring(url.lastIndexOf('/') + 1);
            fileName = fileName.lastIndexOf('.') >= 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : null;
        }
        return fileName;
    }

    /**
     * For "img/cover.png?v=2", the name "cover" and the type "png" give "cover.png". If either
     * part is null, the result is null.
     */
    public String getCoverFileName() {
        String coverFileName = null;
        String fileName, type;
        fileName = getFileName(imageUrl);
        type = getImageType(imageUrl);
        if (fileName != null && type != null)
            coverFileName = fileName + "." + type;
        return coverFileName;
    }
}
