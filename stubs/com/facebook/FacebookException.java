package com.facebook;

/** Stand-in for the Facebook SDK's FacebookException (facebook-login is not on the class path). */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
