/*
 * Serializable holder for one custom ad: a token, an image URL, a click URL and a location. All
 * four are set once in the constructor and read only through getters.
 */
package com.lorrelin.v2.guide;

import java.io.Serializable;

public class AdCustom implements Serializable {
    private String imageUrl, clickUrl, token, location;

    public AdCustom(String token, String imageUrl, String clickUrl, String location) {
        this.token = token;
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getToken() {
        return token;
    }
}
