// Stand-in for Login with Amazon's RequestContext (a sign-in service): holds the screen's context and its AuthorizeListener.
package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public class RequestContext {
    private final Context mContext;
    private AuthorizeListener mListener;

    private RequestContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public static RequestContext create(Activity activity) {
        return new RequestContext(activity);
    }

    public static RequestContext create(Fragment fragment) {
        return new RequestContext(fragment.requireContext());
    }

    public void registerListener(AuthorizeListener listener) {
        mListener = listener;
    }

    // The stand-in answers authorize() itself; no browser result waits for the screen's return.
    public void onResume() {
    }

    public Context getContext() {
        return mContext;
    }

    public AuthorizeListener getListener() {
        return mListener;
    }
}
