// Stand-in for Google Sign-In's GoogleSignInClient. Its sign-in intent names Play services' sign-in
// screen, which is not on this machine: nothing answers it, and its result reads as signed out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
    }

    public Task<Void> signOut() {
        return new Task<>(null, null);
    }
}
