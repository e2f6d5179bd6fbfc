package com.Login;

/**
 * Result of ServerRequests.fetchUserDataInBackground: the signed-in user, or null when the
 * e-mail and password did not match.
 */
public interface GetUserCallBack {
    void done(User returnedUser);
}
