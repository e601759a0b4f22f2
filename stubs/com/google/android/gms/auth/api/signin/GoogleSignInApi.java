// Stand-in for Google sign-in, which is not rebuilt here: the sign-in screen is the host's part,
// so an intent comes back from it as a success and no intent as a failure.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(data != null);
    }

    public void signOut(GoogleApiClient client) {
        client.disconnect();
    }
}
