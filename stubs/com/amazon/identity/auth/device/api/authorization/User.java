// Stand-in for Login with Amazon's User (a sign-in service): the signed-in account's profile, read from amazon-account.json.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class User {
    private final String mName;
    private final String mEmail;
    private final String mUserId;

    private User(JSONObject account) {
        mName = account.optString("name");
        mEmail = account.optString("email");
        mUserId = account.optString("user_id");
    }

    public static void fetch(Context context, Listener<User, AuthError> listener) {
        if (!AuthorizationManager.isSignedIn(context)) {
            listener.onError(new AuthError("Not signed in"));
            return;
        }
        User user;
        // Unlike the real fetch, which asks the service over the network, this reads a bundled
        // file; a missing file or bad JSON goes to onError.
        try (InputStream in = User.class.getResourceAsStream("/amazon-account.json")) {
            user = new User(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            listener.onError(new AuthError("Profile not readable: " + e));
            return;
        }
        listener.onSuccess(user);
    }

    public String getUserName() {
        return mName;
    }

    public String getUserEmail() {
        return mEmail;
    }

    public String getUserId() {
        return mUserId;
    }
}
