package com.Login;

/**
 * Result of a log-in on the legacy app server: the matching user, or null when there is none or
 * the call failed.
 */
public interface GetUserCallBack {
    /**
     * Null covers both "no such user" and a failed call.
     */
    void done(User returnedUser);
}
