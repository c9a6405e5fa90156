/*
 * Describes one activity with its rule, prize and notice texts, its stamp list and its
 * offline-prize details. The constructor stores its arguments and derives the offline prize image
 * path from guideId and id. After construction, only the prize-exchanged flag can change, through
 * setPrizeExchanged.
 */
package com.lorrelin.object;

import com.lorrelin.utility.Constant;

import java.util.ArrayList;

public class ActivityObject {
    private int id;
    private String name;
    private String desRule;
    private String desPrize;
    private String desNotice;
    private int guideId;
    private ArrayList<StampObject> stampList;
    private int stampCollectCount;
    /**
     * Starts false and is not a constructor argument; setPrizeExchanged is the only way to change
     * it.
     */
    private boolean prizeExchanged = false;
    private int type;
    private String offlineImage;
    private String offlineTitle;
    private String offlineDescription;
    private int showStamp;

    public ActivityObject(int id, String name, String desRule, String desPrize, String desNotice, int guideId, int stampCollectCount, ArrayList<StampObject> stampList, int type, String offlineTitle, String offlineDescription, int showStamp) {
        this.id = id;
        this.name = name;
        this.desRule = desRule;
        this.desPrize = desPrize;
        this.desNotice = desNotice;
        this.guideId = guideId;
        // The list is kept by reference, so later changes made through the caller's list or
        // through getStampList show up here.
        this.stampList = stampList;
        this.stampCollectCount = stampCollectCount;
        this.type = type;
        this.offlineTitle = offlineTitle;
        this.offlineDescription = offlineDescription;
        this.offlineImage = "file://" + Constant.IMAGE_FOLDER_PATH + guideId + "/activity/" + id + "/activity_" + id + "_offline_prize_image.jpg";
        this.showStamp = showStamp;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesRule() {
        return desRule;
    }

    public String getDesPrize() {
        return desPrize;
    }

    public String getDesNotice() {
        return desNotice;
    }

    public int getGuideId() {
        return guideId;
    }

    public int getStampCollectCount() {
        return stampCollectCount;
    }

    public ArrayList<StampObject> getStampList() {
        return stampList;
    }

    public void setPrizeExchanged(boolean exchanged) {
        this.prizeExchanged = exchanged;
    }

    public boolean getPrizeExchanged() {
        return prizeExchanged;
    }

    public int getType() {
        return type;
    }

    public String getOfflineDescription() {
        return this.offlineDescription;
    }

    public String getOfflineImage() {
        return this.offlineImage;
    }

    public String getOfflineTitle() {
        return this.offlineTitle;
    }

    public int getShowStamp() {
        return this.showStamp;
    }
}
