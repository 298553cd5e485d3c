// Stand-in for Login with Amazon's AuthError (a sign-in service): the error a sign-in call answers with.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
