package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;

/**
 * Stand-in for play-services-auth's GoogleSignIn (play-services-auth is left off the class path:
 * signing in needs Google Play services and Google's servers, which are not here).
 * GoogleSignInOptions, GoogleSignInAccount, Task and ApiException are the real classes of
 * play-services-base/basement/tasks. The sign-in intent of a client opens the stand-in account
 * chooser (SignInHubActivity), which answers with the identity the setting names;
 * getSignedInAccountFromIntent turns that answer into a completed Task: the signed-in account, or
 * an ApiException with SIGN_IN_CANCELLED when no account was chosen. The client's signOut forgets
 * the signed-in account.
 */
public final class GoogleSignIn {

    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_ID);
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        String name = data.getStringExtra(SignInHubActivity.EXTRA_NAME);
        // play-services-base's own factory: id, id token, e-mail, display name, given name, family
        // name, photo, expiry (seconds), key of the account, granted scopes.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, null, data.getStringExtra(SignInHubActivity.EXTRA_EMAIL),
                name, name, null, null, System.currentTimeMillis() / 1000 + 3600, id, new HashSet<>());
        setSignedInAccount(account);
        return Tasks.forResult(account);
    }

    static synchronized void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }
}
