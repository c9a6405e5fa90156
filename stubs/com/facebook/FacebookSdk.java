package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk (facebook-login is left off the class path: signing
 * in needs the Facebook app and servers, which are not here). Initialising keeps the application
 * context; the stand-in login needs nothing else. See LoginManager for how signing in works.
 */
public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
