package com.Login;

/**
 * An account of the legacy PHP app server (ServerRequests): its id, e-mail and password.
 */
public class User {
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
