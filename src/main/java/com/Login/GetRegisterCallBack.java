package com.Login;

/**
 * Result of a registration on the legacy app server: the server's "error" text, or null when its
 * reply could not be read.
 */
public interface GetRegisterCallBack {
    /**
     * Null means the reply was unreadable; it does not mean success.
     */
    void done(String errmsg);
}
