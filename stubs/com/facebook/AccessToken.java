package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken (facebook-login is not on the class path). A token is
 * "standin-fb-" followed by 32 hex digits; it belongs to the identity that signed in (see
 * FacebookActivity). Logging out clears the current token, and the Graph stand-in (GraphRequest)
 * then answers no more for it.
 */
public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    final String userId;
    final String name;
    final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
