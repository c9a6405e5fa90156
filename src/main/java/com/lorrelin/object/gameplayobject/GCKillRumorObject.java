/*
 * Holds eight strings set by the constructor. Five of them can be replaced later through setters,
 * while the left and right variants of the high target string have getters only, so they keep
 * their constructor values for the object's lifetime. Nothing is validated, and each getter
 * returns whatever was last stored.
 */
package com.lorrelin.object.gameplayobject;

public class GCKillRumorObject {

    private String targetHighImage;
    private String targetHighImageLeft;
    private String targetHighImageRight;

    private String targetMediumImage;
    private String targetLowImage;

    private String enemyLeftImage;
    private String enemyRightImage;

    private String backgroundImage;

    /**
     * All eight parameters are Strings, so swapping two arguments compiles but stores values in
     * the wrong fields; targetHighImageL and targetHighImageR are stored in targetHighImageLeft
     * and targetHighImageRight.
     */
    public GCKillRumorObject( String targetHighImage,
                              String targetHighImageL,
                              String targetHighImageR,

                              String targetMediumImage,
                              String targetLowImage,

                              String enemyLeftImage,
                              String enemyRightImage,

                              String backgroundImage) {

        this.targetHighImage = targetHighImage;
        this.targetHighImageLeft = targetHighImageL;
        this.targetHighImageRight = targetHighImageR;
        this.targetMediumImage = targetMediumImage;
        this.targetLowImage = targetLowImage;
        this.enemyLeftImage = enemyLeftImage;
        this.enemyRightImage = enemyRightImage;
        this.backgroundImage = backgroundImage;
    }

    /**
     * Replacing targetHighImage leaves targetHighImageLeft and targetHighImageRight untouched, so
     * the side variants do not follow a change to the high target.
     */
    public void setTargetHighImage(String targetHighImage)
    {
        this.targetHighImage = targetHighImage;
    }

    public void setTargetMediumImage(String targetMediumImage)
    {
        this.targetMediumImage = targetMediumImage;
    }

    public void setTargetLowImage(String targetLowImage) {
        this.targetLowImage = targetLowImage;
    }

    public void setEnemyLeftImage(String enemyLeftImage) {
        this.enemyLeftImage = enemyLeftImage;
    }

    public void setEnemyRightImage(String enemyRightImage) {
        this.enemyRightImage = enemyRightImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getTargetHighImage() {
        return targetHighImage;
    }

    public String getTargetHighImageLeft() {
        return targetHighImageLeft;
    }

    public String getTargetHighImageRight() {
        return targetHighImageRight;
    }

    public String getTargetMediumImage() {
        return targetMediumImage;
    }

    public String getTargetLowImage() {
        return targetLowImage;
    }

    public String getEnemyLeftImage() {
        return enemyLeftImage;
    }

    public String getEnemyRightImage() {
        return enemyRightImage;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }
}
