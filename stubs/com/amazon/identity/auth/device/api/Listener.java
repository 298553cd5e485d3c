// Stand-in for Login with Amazon's Listener (a sign-in service): the answer to a sign-in call.
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {
    void onSuccess(T result);

    void onError(U error);
}
