// Stand-in for Login with Amazon's AuthorizeListener (a sign-in service): gets the outcome of authorize().
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public interface AuthorizeListener extends Listener<AuthorizeResult, AuthError> {
    void onCancel(AuthCancellation cancellation);
}
