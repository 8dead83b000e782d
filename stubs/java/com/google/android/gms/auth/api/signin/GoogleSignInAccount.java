// Stand-in for Google Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin):
// the signed-in player. Here it is the device's one local player.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInAccount
{
    static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.ACCOUNT_ID";
    static final GoogleSignInAccount LOCAL_PLAYER = new GoogleSignInAccount("local-player");

    private final String id;

    private GoogleSignInAccount(String id) { this.id = id; }

    public String getId() { return id; }

    /** The account a sign-in intent carries back, or null when it carries none. */
    static GoogleSignInAccount fromIntent(Intent data)
    {
        if (data == null || !LOCAL_PLAYER.id.equals(data.getStringExtra(EXTRA_ACCOUNT_ID)))
            return null;
        return LOCAL_PLAYER;
    }
}
