// Stand-in for Google Play services' GoogleSignIn (com.google.android.gms.auth.api.signin). Sign-in is
// a service here: the device has one local player. The account the app signed in with is kept in memory
// for the process. An interactive sign-in result succeeds when the returned intent carries the account
// (the host answers RESULT_OK with the very intent that was started) and fails with status 12501
// (sign-in cancelled) when it does not.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
    static final int SIGN_IN_CANCELLED = 12501;

    /** The account the app is signed in with; null while signed out. */
    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return signedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        GoogleSignInAccount account = GoogleSignInAccount.fromIntent(data);
        if (account == null)
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, null));
        signedIn = account;
        return Tasks.forResult(account);
    }
}
