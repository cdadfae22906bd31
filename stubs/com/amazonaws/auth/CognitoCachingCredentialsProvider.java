package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

/**
 * Stand-in for the AWS Cognito credentials provider: Cognito sign-in can't be had on this machine,
 * and the local Lambda invoker and transfer utility in this folder need no credentials.
 */
public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
