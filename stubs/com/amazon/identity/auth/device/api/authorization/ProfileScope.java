// Stand-in for Login with Amazon's ProfileScope (a sign-in service): the profile and user-id permissions.
package com.amazon.identity.auth.device.api.authorization;

public class ProfileScope implements Scope {
    private final String mName;

    private ProfileScope(String name) {
        mName = name;
    }

    public static Scope profile() {
        return new ProfileScope("profile");
    }

    public static Scope userId() {
        return new ProfileScope("profile:user_id");
    }

    @Override
    public String toString() {
        return mName;
    }
}
