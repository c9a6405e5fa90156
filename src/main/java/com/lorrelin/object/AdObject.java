package com.lorrelin.object;

import com.lorrelin.utility.Constant;

import java.io.Serializable;

public class AdObject implements Serializable {
    private int id;
    private int guideId;
    private String imageUrl;
    private String imageUri;
    private String name;
    private String link;
    private String description;
    private int priority;
    private int location;
    private String recordTime;
    private String startTime;

    public AdObject(int id, String name, String description, String imageUrl, String link, int location, int priority, int guideId) {
        this.id = id;
        this.guideId = guideId;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.link = link;
        this.location = location;
        this.priority = priority;
        this.imageUri = "file://" + Constant.IMAGE_FOLDER_PATH + guideId + "/ad/ad_" + id + ".jpg";
    }

    public AdObject(int id, String name, String description, String imageUrl, String link, int location, int priority, int guideId, String startTime) {
        this.id = id;
        this.guideId = guideId;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.link = link;
        this.location = location;
        this.priority = priority;
        this.imageUri = "file://" + Constant.IMAGE_FOLDER_PATH + guideId + "/ad/ad_" + id + ".jpg";
        // startTime is set only by this constructor; the others leave it null.
        this.startTime = startTime;
    }

    /**
     * Only the two image strings are set here: id, guideId, location and priority stay 0, and the
     * other strings stay null.
     */
    public AdObject(String imageUrl, String imageUri) {
        this.imageUrl = imageUrl;
        this.imageUri = imageUri;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public int getId() {
        return id;
    }

    public int getGuideId() {
        return guideId;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageUri() {
        return imageUri;
    }

    public int getPriority() {
        return priority;
    }

    public int getLocation() {
        return location;
    }

    /**
     * recordTime has no constructor argument, so it stays null until this is called.
     */
    public void setRecordTime(String time) {
        this.recordTime = time;
    }

    public String getRecordTime() {
        return this.recordTime;
    }
}
