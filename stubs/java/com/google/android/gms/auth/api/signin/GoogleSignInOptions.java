// Stand-in for Google Play services' GoogleSignInOptions (com.google.android.gms.auth.api.signin):
// what a sign-in asks for (the games sign-in plus extra scopes).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only scopes are kept here. The real options also carry email, ID and token requests.
 */
public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new ArrayList<>());

    final List<Scope> scopes;

    private GoogleSignInOptions(List<Scope> scopes) { this.scopes = scopes; }

    public static final class Builder
    {
        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions options) { scopes = new ArrayList<>(options.scopes); }

        public Builder requestScopes(Scope scope, Scope... more)
        {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(scopes); }
    }
}
