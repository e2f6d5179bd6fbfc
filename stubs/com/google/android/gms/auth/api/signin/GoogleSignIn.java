// Stand-in for Google Play services' GoogleSignIn (Google Play services are not here). The
// device's Google account chooser is stood in for by the reply Intent standInChooserResult(email)
// (or a cancelled reply with no data); the account signed in last is kept for the process, as
// Play services keeps it for the app.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    static final long TOKEN_LIFETIME_MILLIS = 3600_000L;
    static volatile GoogleSignInAccount last;

    private GoogleSignIn() {}

    /**
     * The context is ignored and the account is lost when the process ends; Play services keeps it
     * across launches.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return last;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null) return Task.forException(new ApiException(12501, "Sign in cancelled"));
        last = new GoogleSignInAccount(email, data.getStringExtra(EXTRA_SERVER_CLIENT_ID), TOKEN_LIFETIME_MILLIS);
        return Task.forResult(last);
    }

    /** The account chooser's reply to the sign-in intent when the user picks this account. */
    public static Intent standInChooserResult(Intent signInIntent, String email) {
        return new Intent().putExtra(EXTRA_ACCOUNT, email)
                .putExtra(EXTRA_SERVER_CLIENT_ID, signInIntent.getStringExtra(EXTRA_SERVER_CLIENT_ID));
    }
}
