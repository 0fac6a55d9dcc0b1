// Stand-in for the AWS SDK's Cognito credentials provider (a sign-in service: AWS Cognito can't be had here). It only
// keeps what the game screens hand it; no identity is fetched.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
