// Stand-in for com.amazonaws.auth.CognitoCachingCredentialsProvider of the AWS SDK for Android:
// the real one fetches temporary AWS credentials from a Cognito identity pool, a service that is
// not here. This one only holds the identity pool and region the S3 stand-in is reached with.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        if (context == null || identityPoolId == null || region == null) {
            throw new IllegalArgumentException("context, identity pool id and region are required");
        }
        this.identityPoolId = identityPoolId;
        this.region = region;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public Regions getRegion() {
        return region;
    }
}
