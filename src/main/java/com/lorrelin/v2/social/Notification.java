/*
 * Serializable value object for one notification entry, built once through the constructor and
 * read through getters. readStatus is the only field that can change after construction. Every
 * field is a primitive or a String, so default Java serialization covers the whole object.
 */
package com.lorrelin.v2.social;

import java.io.Serializable;

public class Notification implements Serializable {

    /**
     * NotificationRecyclerAdapter.getItemId returns this as the stable id, so it must be unique
     * within a displayed list.
     */
    private int id;
    private long userId;
    private String type;
    private String content;
    private String leftImage;
    private String rightImage;
    private String clickType;
    private String time;
    private int targetGuideId;
    private long targetUserId;
    /**
     * NotificationRecyclerViewHolder paints 0 with the comm_new colour and 1 white. setReadStatus
     * lets a caller change it in place.
     */
    private int readStatus;

    public Notification(int id, long userId, String type, String content, String leftImage, String rightImage, String clickType, String time, int targetGuideId, long targetUserId, int readStatus) {
        this.id = id;
        this.userId = userId;
        this.type = type;
        this.content = content;
        this.leftImage = leftImage;
        this.rightImage = rightImage;
        this.clickType = clickType;
        this.time = time;
        this.targetGuideId = targetGuideId;
        this.targetUserId = targetUserId;
        this.readStatus = readStatus;
    }

    public int getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public String getRightImage() {
        return rightImage;
    }

    public String getLeftImage() {
        return leftImage;
    }

    public String getContent() {
        return content;
    }

    public String getClickType() {
        return clickType;
    }

    public long getUserId() {
        return userId;
    }

    public long getTargetUserId() {
        return targetUserId;
    }

    public int getTargetGuideId() {
        return targetGuideId;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public String getType() {
        return type;
    }
}
