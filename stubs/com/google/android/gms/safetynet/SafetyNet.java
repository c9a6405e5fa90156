package com.google.android.gms.safetynet;

import android.content.Context;

/**
 * Stand-in for play-services-safetynet's SafetyNet (left off the class path: reCAPTCHA needs Google
 * Play services and Google's servers, which are not here). See SafetyNetClient for the tokens.
 */
public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
