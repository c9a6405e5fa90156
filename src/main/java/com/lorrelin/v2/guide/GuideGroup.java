/*
 * A serializable group of ArGame items with an id, name and intro. The constructor copies the
 * given list, so later changes to the caller's list do not show here; a null list throws.
 */
package com.lorrelin.v2.guide;

import com.lorrelin.object.ArGame;

import java.io.Serializable;
import java.util.ArrayList;

public class GuideGroup implements Serializable {

    public int id;
    public String name;
    public String intro;
    public String adUnitId;

    public ArrayList<ArGame> itemList;

    public GuideGroup(int id, String name, String intro, ArrayList<ArGame> itemList) {
        this.id = id;
        this.name = name;
        this.intro = intro;
        this.itemList = new ArrayList<>(itemList);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
