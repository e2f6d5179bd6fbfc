// Stand-in for Google Play services' GoogleSignInAccount: a Google account signed in on the
// device, with an id token (a JWT whose sub is the account id, for the server client id) that
// expires an hour after it is issued.
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import com.standin.UserTable;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String idToken;
    private final long expiresAtMillis;

    GoogleSignInAccount(String email, String audience, long lifetimeMillis) {
        this.email = email;
        this.id = String.valueOf(100000000000000000L + Math.abs((long) email.toLowerCase().hashCode()));
        this.expiresAtMillis = System.currentTimeMillis() + lifetimeMillis;
        String claims;
        try {
            claims = new JSONObject().put("iss", "https://accounts.google.com").put("sub", id)
                    .put("email", email).put("aud", audience == null ? "" : audience)
                    .put("exp", expiresAtMillis / 1000).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The token is unsigned ("alg": "none"), unlike a real Google id token, which Google
        // signs.
        this.idToken = b64("{\"alg\":\"none\"}") + "." + b64(claims) + ".";
        UserTable.registerSocialToken("google", idToken, id);
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
