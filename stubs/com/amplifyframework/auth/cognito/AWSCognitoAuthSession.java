// Stand-in for Amplify v1's aws-auth-cognito AWSCognitoAuthSession: what fetchAuthSession returns,
// with the members the code reads (identityId, userSub, userPoolTokens, isSignedIn).
package com.amplifyframework.auth.cognito;

import com.amplifyframework.auth.AuthSession;
import com.amplifyframework.auth.result.AuthSessionResult;

/**
 * Unlike Amplify's AWSCognitoAuthSession, this stub carries no AWS credentials result, only
 * identity id, user sub and user pool tokens.
 */
public final class AWSCognitoAuthSession extends AuthSession {
    private final AuthSessionResult<String> identityId;
    private final AuthSessionResult<String> userSub;
    private final AuthSessionResult<AWSCognitoUserPoolTokens> userPoolTokens;

    public AWSCognitoAuthSession(boolean isSignedIn, AuthSessionResult<String> identityId,
                                 AuthSessionResult<String> userSub,
                                 AuthSessionResult<AWSCognitoUserPoolTokens> userPoolTokens) {
        super(isSignedIn);
        this.identityId = identityId;
        this.userSub = userSub;
        this.userPoolTokens = userPoolTokens;
    }

    public AuthSessionResult<String> getIdentityId() {
        return identityId;
    }

    public AuthSessionResult<String> getUserSub() {
        return userSub;
    }

    public AuthSessionResult<AWSCognitoUserPoolTokens> getUserPoolTokens() {
        return userPoolTokens;
    }
}
