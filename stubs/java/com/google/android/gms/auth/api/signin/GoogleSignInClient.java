// Stand-in for Google Play services' GoogleSignInClient (com.google.android.gms.auth.api.signin).
// The sign-in intent carries the local player's account; silent sign-in succeeds only while the app is
// signed in (after an interactive sign-in, until sign-out) and otherwise fails with status 4
// (SIGN_IN_REQUIRED), as for a player who has not yet signed in to this app.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
    static final int SIGN_IN_REQUIRED = 4;

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) { this.options = options; }

    public Intent getSignInIntent()
    {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra(GoogleSignInAccount.EXTRA_ACCOUNT_ID, GoogleSignInAccount.LOCAL_PLAYER.getId())
                .putExtra("scopes", options.scopes.toString());
    }

    public Task<GoogleSignInAccount> silentSignIn()
    {
        if (GoogleSignIn.signedIn == null)
            return Tasks.forException(new ApiException(SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED"));
        return Tasks.forResult(GoogleSignIn.signedIn);
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
