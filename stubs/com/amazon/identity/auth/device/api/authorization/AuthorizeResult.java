// Stand-in for Login with Amazon's AuthorizeResult (a sign-in service): the access token of a sign-in (null when signed out).
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final String mAccessToken;
    private final String mRedirectURI;

    AuthorizeResult(String accessToken, String packageName) {
        mAccessToken = accessToken;
        mRedirectURI = "amzn://" + packageName;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getClientId() {
        return "standin-client";
    }

    public String getRedirectURI() {
        return mRedirectURI;
    }
}
