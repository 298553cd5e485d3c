// Stand-in for Firebase's InstanceIdResult (push registration on Google's servers): the device's push token.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
