/*
 * Holds one chat message with its sender's id, name and image, the text, the time and a direction
 * value. Only the image URI and the update status can change after construction.
 */
package com.lorrelin.object;

public class ChatObject {
    private long userId;
    private int direction;
    private String name;
    private String userImageUri;
    private String text;
    private String time;
    private int updateStatus;

    /**
     * direction comes before userId here, the reverse of the field order.
     */
    public ChatObject(int direction, long userId, String name, String userImageUri, String text, String time) {
        this.userId = userId;
        this.direction = direction;
        this.name = name;
        this.userImageUri = userImageUri;
        this.text = text;
        this.time = time;
    }

    public void setUserImageUri(String userImageUri) {
        this.userImageUri = userImageUri;
    }

    /**
     * updateStatus is 0 until this is called, because the constructor does not set it.
     */
    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public int getUpdateStatus() {
        return this.updateStatus;
    }

    public int getDirection() {
        return direction;
    }

    public long getId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getUserImageUri() {
        return userImageUri;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }
}
