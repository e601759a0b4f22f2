// Stand-in for Google sign-in: whether the sign-in screen returned a result.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final boolean success;

    public GoogleSignInResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
