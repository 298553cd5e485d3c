// Stand-in for Login with Amazon's AuthorizationManager (a sign-in service): signs in at once with a fresh random token, kept in its own preferences file.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.UUID;

public class AuthorizationManager {
    private static final String PREFS = "amazon_signin_standin";
    private static final String KEY_SIGNED_IN = "signed_in";

    static boolean isSignedIn(Context context) {
        return prefs(context).getBoolean(KEY_SIGNED_IN, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Answers on the main looper, as the real sign-in returns there from its browser page.
    public static void authorize(AuthorizeRequest request) {
        final RequestContext requestContext = request.mRequestContext;
        final Context context = requestContext.getContext();
        prefs(context).edit().putBoolean(KEY_SIGNED_IN, true).commit();
        final AuthorizeResult result = new AuthorizeResult(UUID.randomUUID().toString(), context.getPackageName());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (requestContext.getListener() != null)
                requestContext.getListener().onSuccess(result);
        });
    }

    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        String token = isSignedIn(context) ? UUID.randomUUID().toString() : null;
        listener.onSuccess(new AuthorizeResult(token, context.getPackageName()));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        prefs(context).edit().putBoolean(KEY_SIGNED_IN, false).commit();
        listener.onSuccess(null);
    }
}
