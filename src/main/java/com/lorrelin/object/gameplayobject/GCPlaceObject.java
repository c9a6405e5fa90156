/*
 * Holds strings plus a pair of doubles, all fixed at construction and exposed by getters only. The
 * map and hint values come in before/after pairs, and the destination is kept as two separate
 * doubles for longitude and latitude.
 */
package com.lorrelin.object.gameplayobject;

public class GCPlaceObject {

    private String charName;
    private String mapImageBefore;
    private String mapImageAfter;
    private String hintTextBefore;
    private String hintTextAfter;
    private double destinationGpsLong;
    private double destinationGpsLat;
    private String backgroundImage;

    /**
     * Coordinates arrive longitude first, then latitude, the reverse of the common
     * latitude-longitude order, so a call passing (lat, long) compiles but swaps them; the B and A
     * suffixes are stored in the Before and After fields.
     */
    public GCPlaceObject(String charName,
                         String mapImageB,
                         String mapImageA,
                         String hintB,
                         String hintA,
                         double destLong,
                         double destLat,
                         String backgroundImage)
    {
        this.charName = charName;
        this.mapImageBefore = mapImageB;
        this.mapImageAfter = mapImageA;
        this.hintTextBefore = hintB;
        this.hintTextAfter = hintA;
        this.destinationGpsLong = destLong;
        this.destinationGpsLat = destLat;
        this.backgroundImage = backgroundImage;
    }


    public String getCharName() {
        return charName;
    }

    public String getMapImageBefore() {
        return mapImageBefore;
    }

    public String getMapImageAfter() {
        return mapImageAfter;
    }

    public String getHintTextBefore() {
        return hintTextBefore;
    }

    public String getHintTextAfter() {
        return hintTextAfter;
    }

    public double getDestinationGpsLong() {
        return destinationGpsLong;
    }

    public double getDestinationGpsLat() {
        return destinationGpsLat;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }


}
