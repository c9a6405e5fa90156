/*
 * Pairs two strings, set once in the constructor and returned unchanged; getIntro reads
 * contentIntro and getImage reads contentImage, and there are no setters to change them.
 */
package com.lorrelin.object.gameplayobject;

public class GCImageTextObject {

    private String contentIntro;
    private String contentImage;

    public GCImageTextObject
            (
                    String contentIntro,
                    String contentImage
            ) {

        this.contentIntro = contentIntro;
        this.contentImage = contentImage;
    }

    public String getIntro() {
        return contentIntro;
    }

    public String getImage() {
        return contentImage;
    }
}
