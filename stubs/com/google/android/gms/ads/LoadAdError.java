package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' LoadAdError (ad service, not on the class path): why no ad came. */
public class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
