package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

/** Stand-in for play-services-auth's GoogleSignInStatusCodes (play-services-auth is not on the class path). */
public final class GoogleSignInStatusCodes extends CommonStatusCodes {

    /** The user left the sign-in without choosing an account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
