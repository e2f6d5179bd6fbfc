package com.Login;

/**
 * Result of ServerRequests.storeUserDataInBackground: the server's error text, null when its
 * reply could not be read.
 */
public interface GetRegisterCallBack {
    void done(String errmsg);
}
