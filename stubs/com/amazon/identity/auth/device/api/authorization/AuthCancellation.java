// Stand-in for Login with Amazon's AuthCancellation (a sign-in service): handed to onCancel when the user backs out.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
}
