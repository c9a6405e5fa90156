/*
 * Holds four strings passed to the constructor and returns them through matching getters; there
 * are no setters, so the values stay fixed once the object is built.
 */
package com.lorrelin.object.gameplayobject;

public class GCAwayDragonObject {

    private String targetNormalImage;
    private String targetHitImage;
    private String weaponImage;
    private String backgroundImage;

    /**
     * Arguments are stored as given, with no null or empty checks, so a getter returns null if
     * null was passed here.
     */
    public GCAwayDragonObject
            (
                    String targetNormalImage,
                    String targetHitImage,
                    String weaponImage,
                    String backgroundImage
            )
    {
        this.targetNormalImage = targetNormalImage;
        this.targetHitImage = targetHitImage;
        this.weaponImage = weaponImage;
        this.backgroundImage = backgroundImage;
    }

    public String getTargetNormalImage()
    {
        return targetNormalImage;
    }

    public String getTargetHitImage()
    {
        return targetHitImage;
    }

    public String getWeaponImage()
    {
        return weaponImage;
    }

    public String getBackgroundImage()
    {
        return backgroundImage;
    }
}
