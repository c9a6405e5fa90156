/*
 * Keeps four progress strings keyed by percentage, 0, 25, 75 and 100, plus a background string;
 * every value is set by the constructor and each can be replaced on its own through a setter.
 * There is no 50 entry, and this class has no logic that picks one of these strings from a
 * progress number.
 */
package com.lorrelin.object.gameplayobject;

public class GCSearchWineObject {

    private String progressImg0p;
    private String progressImg25p;
    private String progressImg75p;
    private String progressImg100p;
    private String backgroundImage;

    public GCSearchWineObject
            (
                    String progressImg0p,
                    String progressImg25p,
                    String progressImg75p,
                    String progressImg100p,
                    String backgroundImage
            )
    {
        this.progressImg0p = progressImg0p;
        this.progressImg25p = progressImg25p;
        this.progressImg75p = progressImg75p;
        this.progressImg100p = progressImg100p;
        this.backgroundImage = backgroundImage;
    }

    /**
     * Setter and getter names shorten the field names, for example setImg25p writes progressImg25p
     * and getImg25p reads it.
     */
    public void setImg0p(String progressImg0p) {
        this.progressImg0p = progressImg0p;
    }

    public void setImg25p(String progressImg25p) {
        this.progressImg25p = progressImg25p;
    }

    public void setImg75p(String progressImg75p) {
        this.progressImg75p = progressImg75p;
    }

    public void setImg100p(String progressImg100p) {
        this.progressImg100p = progressImg100p;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }


    public String getImg0p() {
        return progressImg0p;
    }

    public String getImg25p() {
        return progressImg25p;
    }

    public String getImg75p() {
        return progressImg75p;
    }

    public String getImg100p() {
        return progressImg100p;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }
}
