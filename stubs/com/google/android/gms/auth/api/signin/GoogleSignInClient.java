// Stand-in for Google Play services' GoogleSignInClient: the sign-in intent (answered by the
// stand-in account chooser, see GoogleSignIn.standInChooserResult), silent sign-in (a fresh
// token for the account already signed in) and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
        return intent;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount last = GoogleSignIn.last;
        if (last == null) return Task.forException(new ApiException(4, "SIGN_IN_REQUIRED"));
        GoogleSignIn.last = new GoogleSignInAccount(last.getEmail(), options.serverClientId, GoogleSignIn.TOKEN_LIFETIME_MILLIS);
        return Task.forResult(GoogleSignIn.last);
    }

    /**
     * Signs out at once with a finished task, while the real sign-out completes later.
     */
    public Task<Void> signOut() {
        GoogleSignIn.last = null;
        return Task.forResult(null);
    }
}
