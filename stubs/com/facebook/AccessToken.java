// Stand-in for the Facebook SDK's AccessToken: the token of the Facebook account logged in to the
// app (kept for the process), valid for 60 days; registered with the user-pool stand-in so the
// auth-api stand-in can map it to a sub.
package com.facebook;

import com.standin.UserTable;

import java.util.Date;
import java.util.UUID;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires;

    /**
     * Unlike the SDK's, this constructor invents the token and registers it.
     */
    public AccessToken(String userId, long lifetimeMillis) {
        this.userId = userId;
        this.token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        this.expires = new Date(System.currentTimeMillis() + lifetimeMillis);
        UserTable.registerSocialToken("facebook", token, userId);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
