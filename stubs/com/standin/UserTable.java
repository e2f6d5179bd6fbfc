// Stand-in for the Cognito user pool behind the sign-in services (Amplify's Cognito auth plugin,
// the UserPoolVerification endpoint, the auth-api social-token lookup, the hosted sign-in page). Shared, in memory, by the
// auth plugin stand-in (stubs/com/amplifyframework/auth/cognito) and the local web stand-in.
package com.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class UserTable {

    /** One user of the pool. */
    public static final class User {
        public final String username;
        public final String sub = UUID.randomUUID().toString();
        public final Map<String, String> attributes = new LinkedHashMap<>();
        public String password;
        public boolean confirmed;
        /** The code last sent to the user's e-mail (sign-up confirmation or password reset). */
        public String pendingCode;

        User(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String email() {
            return attributes.get("email");
        }
    }

    private static final Map<String, User> users = new LinkedHashMap<>();
    /** Tokens issued by the social sign-in stand-ins: token -> "provider:userId". */
    private static final Map<String, String> socialTokens = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private UserTable() {}

    /** Adds an unconfirmed user and "mails" a confirmation code; null if the name or e-mail is taken. */
    public static synchronized User signUp(String username, String password, Map<String, String> attributes) {
        String email = attributes.get("email");
        if (users.containsKey(username) || (email != null && find(email) != null)) return null;
        User u = new User(username, password);
        u.attributes.putAll(attributes);
        u.attributes.put("email_verified", "false");
        u.attributes.put("sub", u.sub);
        u.pendingCode = newCode();
        users.put(username, u);
        return u;
    }

    /** By user name, or by e-mail (the pool accepts e-mail as an alias). */
    public static synchronized User find(String usernameOrEmail) {
        if (usernameOrEmail == null) return null;
        User u = users.get(usernameOrEmail);
        if (u != null) return u;
        for (User v : users.values()) {
            if (usernameOrEmail.equalsIgnoreCase(v.email())) return v;
        }
        return null;
    }

    /** The code last sent to this e-mail address (what the user reads in the mail). */
    public static synchronized String codeSentTo(String email) {
        User u = find(email);
        return u == null ? null : u.pendingCode;
    }

    /** Confirms a sign-up: the user must exist, its e-mail match and the code be the one sent. */
    public static synchronized boolean confirm(String username, String email, String code) {
        User u = find(username);
        if (u == null || u.confirmed || u.pendingCode == null || !u.pendingCode.equals(code)) return false;
        if (email != null && !email.equalsIgnoreCase(u.email())) return false;
        u.confirmed = true;
        u.pendingCode = null;
        u.attributes.put("email_verified", "true");
        return true;
    }

    /** Starts a password reset: mails a new code; null if there is no such user. */
    public static synchronized User startReset(String usernameOrEmail) {
        User u = find(usernameOrEmail);
        if (u == null) return null;
        u.pendingCode = newCode();
        return u;
    }

    /** Sets the new password if the code is the one last sent to the user. */
    public static synchronized boolean confirmReset(User u, String code, String newPassword) {
        if (u == null || u.pendingCode == null || !u.pendingCode.equals(code)) return false;
        // Any new password is accepted here, unlike Cognito, which refuses one that breaks the
        // pool's password policy.
        u.password = newPassword;
        u.pendingCode = null;
        return true;
    }

    /** Records a token that a social sign-in stand-in issued for one of its accounts. */
    public static synchronized void registerSocialToken(String provider, String token, String userId) {
        socialTokens.put(token, provider + ":" + userId);
    }

    /**
     * The pool's sub for the social account behind the token (a federated user is created on its
     * first sign-in); null if the token was not issued by that provider.
     */
    public static synchronized String federatedSub(String provider, String token) {
        String who = socialTokens.get(token);
        if (who == null || !who.startsWith(provider + ":")) return null;
        String name = provider + "_" + who.substring(provider.length() + 1);
        User u = users.get(name);
        if (u == null) {
            u = new User(name, null);
            u.confirmed = true;
            u.attributes.put("sub", u.sub);
            users.put(name, u);
        }
        return u.sub;
    }

    /** A signed-in user's id token: a JWT (unsigned) with the user's sub, e-mail and user name. */
    public static String idToken(User u, String region) {
        JSONObject claims = new JSONObject();
        try {
            claims.put("sub", u.sub).put("email", u.email()).put("cognito:username", u.username)
                    .put("iss", "https://cognito-idp." + region + ".amazonaws.com/standin")
                    .put("exp", System.currentTimeMillis() / 1000 + 3600);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The token carries alg "none" and an empty signature, unlike a Cognito id token, which is
        // signed with RS256; only its claims mean anything here.
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static String newCode() {
        // A code stays valid until it is used or replaced, unlike Cognito's codes, which expire.
        return String.format("%06d", random.nextInt(1_000_000));
    }
}
