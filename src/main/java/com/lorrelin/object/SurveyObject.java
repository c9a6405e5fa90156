package com.lorrelin.object;

/**
 * One survey of a guide as stored: its id, guide id and JSON data. Name, content, type ("Custom"
 * or "Url") and url are read out of the data by the screens and set afterwards.
 */
public class SurveyObject {
    private int id;
    private int guideId;
    private String data;
    private String name;
    private String content;
    private String type;
    private String url;

    public SurveyObject(int id, int guideId, String data) {
        this.id = id;
        this.guideId = guideId;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public int getGuideId() {
        return guideId;
    }

    public String getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
