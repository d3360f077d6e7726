// Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms:play-services-auth). There is no
// Google account service here: every sign-in result is signed out (SIGN_IN_REQUIRED, status 4).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return new Task<>(null, new ApiException(4, "Signed out: no Google account service here"));
    }
}
