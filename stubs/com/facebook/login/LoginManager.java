// Stand-in for the Facebook SDK's LoginManager (and its callback manager). The Facebook login
// screen is stood in for by its reply Intent, standInLoginResult(userId) (RESULT_OK) or a
// cancelled reply; a successful reply makes a new current AccessToken.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public final class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final String EXTRA_USER_ID = "user_id";
    private static final LoginManager instance = new LoginManager();

    private LoginManager() {}

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        // Clears only the access token; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The Facebook login screen's reply when the user logs in as this account. */
    public static Intent standInLoginResult(String userId) {
        return new Intent().putExtra(EXTRA_USER_ID, userId);
    }

    public static final class CallbackManagerImpl implements CallbackManager {
        public FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LOGIN_REQUEST_CODE || callback == null) return false;
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data == null || data.getStringExtra(EXTRA_USER_ID) == null) {
                callback.onError(new FacebookException("Login failed: no account in the reply"));
            } else {
                AccessToken token = new AccessToken(data.getStringExtra(EXTRA_USER_ID), 60L * 24 * 3600_000L);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
            return true;
        }
    }
}
