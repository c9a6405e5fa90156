/*
 * Stores four strings given to the constructor and returns them through getters, with no setters.
 */
package com.lorrelin.object.gameplayobject;

public class GCRowingBoatObject {

    private String boatImage1;
    private String boatImage2;
    private String targetImage;
    private String backgroundImage;

    public GCRowingBoatObject(String boatImage1,
                              String boatImage2,
                              String targetImage,
                              String backgroundImage)
    {
        this.boatImage1 = boatImage1;
        this.boatImage2 = boatImage2;
        this.targetImage = targetImage;
        this.backgroundImage = backgroundImage;
    }

    /**
     * The getter names use a lowercase b (getboatImage1, getboatImage2), so callers must match
     * that spelling; the two boat strings are kept in separate fields and are read one at a time.
     */
    public String getboatImage1() {
        return boatImage1;
    }

    public String getboatImage2() {
        return boatImage2;
    }

    public String getTargetImage() {
        return targetImage;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }
}
