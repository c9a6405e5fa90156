package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the Facebook login dialog (facebook-login is not on the class path; the Facebook app
 * and servers are not here). It shows nothing: it signs in at once as the identity the setting
 * names and returns it to the activity that asked (LoginManager.logInWithReadPermissions), which
 * hands it to its CallbackManager.
 * <p>
 * The identity setting, shared with the Google sign-in stand-in: the Java system properties
 * standin.signin.id, standin.signin.name and standin.signin.email (for example -D options or
 * System.setProperty in a test). Unset, they are 1000000001, "Test Player" and
 * test.player@example.com. The e-mail is given only when the "email" permission was asked for.
 * <p>
 * Must be declared in the app's manifest.
 */
public class FacebookActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_ID = "id";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        Intent result = new Intent()
                .putExtra(EXTRA_ID, System.getProperty("standin.signin.id", "1000000001"))
                .putExtra(EXTRA_NAME, System.getProperty("standin.signin.name", "Test Player"));
        if (permissions != null && permissions.contains("email")) {
            result.putExtra(EXTRA_EMAIL, System.getProperty("standin.signin.email", "test.player@example.com"));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
