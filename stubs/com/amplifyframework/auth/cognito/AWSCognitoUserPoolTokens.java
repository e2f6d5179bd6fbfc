// Stand-in for Amplify v1's aws-auth-cognito AWSCognitoUserPoolTokens (the Cognito plugin is not
// rebuilt here): the user pool tokens of a signed-in session; the code reads only the id token.
package com.amplifyframework.auth.cognito;

/**
 * Holds only the id token; Amplify's also holds the access and refresh tokens.
 */
public final class AWSCognitoUserPoolTokens {
    private final String idToken;

    public AWSCognitoUserPoolTokens(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
