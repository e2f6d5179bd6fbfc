package com.Login;

import com.AwsExceptionUtils;
import com.amplifyframework.auth.AuthException;

/**
 * Who is signed in, for the whole process: the identity provider, its token (sent as the
 * Authorization header), the user id and the Cognito sub.
 */
public class AppHelper {

    /** Lower-cased, the names are the idp values the servers take: google, facebook, cognito. */
    public enum SignInIdentityProvider { Google, Facebook, Cognito }

    /**
     * Null until a sign-in sets it, while the strings start as "".
     */
    private static SignInIdentityProvider identityProvider;
    private static String accessTokenString = "";
    private static String userIdSocialNCognito = "";
    private static String cognitoSub = "";

    public static synchronized SignInIdentityProvider getIdentityProvider() {
        return identityProvider;
    }

    public static synchronized void setIdentityProvider(SignInIdentityProvider provider) {
        identityProvider = provider;
    }

    public static synchronized String getAccessTokenString() {
        return accessTokenString;
    }

    /** A missing token is kept as "" since it goes into HTTP headers. */
    public static synchronized void setAccessTokenString(String token) {
        accessTokenString = token == null ? "" : token;
    }

    public static synchronized void setUserIdSocialNCognito(String userId) {
        // Unlike the token and the sub, the user id is stored as given, null included.
        userIdSocialNCognito = userId;
    }

    public static synchronized String getCognitoSub() {
        return cognitoSub;
    }

    public static synchronized void setCognitoSub(String sub) {
        cognitoSub = sub == null ? "" : sub;
    }

    /** After a social sign-in, the sub the auth API gave for the provider's token. */
    public static synchronized void updateSignInInfo(String sub, String token, SignInIdentityProvider provider) {
        setCognitoSub(sub);
        setAccessTokenString(token);
        // Set directly because the lock is already held. Readers using the synchronized getters
        // see all three values change together.
        identityProvider = provider;
    }

    /** Text for the user: the service's own message (its cause) when there is one. */
    public static String formatException(AuthException exception) {
        Throwable cause = exception.getCause();
        // Only a cause that is an Exception is asked for a message. A null cause or an Error falls
        // through to the exception's own message.
        String message = cause instanceof Exception ? AwsExceptionUtils.getErrorMessage((Exception) cause) : "";
        if (message.isEmpty()) message = AwsExceptionUtils.getErrorMessage(exception);
        // Last resort when neither gives any text; the recovery suggestion is appended as it
        // comes.
        if (message.isEmpty()) message = "Something went wrong. " + exception.getRecoverySuggestion();
        return message;
    }
}
