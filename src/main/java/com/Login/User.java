package com.Login;

/**
 * An account on the legacy app server (appserver PHP pages): id, password and e-mail.
 */
public class User {
    /**
     * userid has no getter; only the password and the e-mail are ever read out.
     */
    private final int userid;
    private final String password;
    private final String useremail;

    public User(int userid, String password, String useremail) {
        this.userid = userid;
        this.password = password;
        this.useremail = useremail;
    }

    public String getPassword() {
        return password;
    }

    public String getUserEmail() {
        return useremail;
    }
}
