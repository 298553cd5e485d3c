// Stand-in for Cognito's CognitoCachingCredentialsProvider (a sign-in service): takes the identity pool and logins; fetches no credentials.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

import java.util.Map;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }

    public void setLogins(Map<String, String> logins) {
    }
}
