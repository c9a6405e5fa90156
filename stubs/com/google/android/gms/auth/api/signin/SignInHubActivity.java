package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google's account chooser of play-services-auth (not on the class path; Google Play
 * services are not here). It shows nothing: it chooses at once the identity the setting names and
 * returns it to the activity that started GoogleSignInClient.getSignInIntent() for a result, which
 * passes it to GoogleSignIn.getSignedInAccountFromIntent.
 * <p>
 * The identity setting, shared with the Facebook login stand-in: the Java system properties
 * standin.signin.id, standin.signin.name and standin.signin.email (for example -D options or
 * System.setProperty in a test). Unset, they are 1000000001, "Test Player" and
 * test.player@example.com. The e-mail is given only when the options asked for it.
 * <p>
 * Must be declared in the app's manifest.
 */
public class SignInHubActivity extends Activity {

    static final String EXTRA_EMAIL_REQUESTED = "email_requested";
    static final String EXTRA_ID = "id";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent()
                .putExtra(EXTRA_ID, System.getProperty("standin.signin.id", "1000000001"))
                .putExtra(EXTRA_NAME, System.getProperty("standin.signin.name", "Test Player"));
        if (getIntent().getBooleanExtra(EXTRA_EMAIL_REQUESTED, false)) {
            result.putExtra(EXTRA_EMAIL, System.getProperty("standin.signin.email", "test.player@example.com"));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
