// Stand-in for Google Sign-In's GoogleSignInAccount. The sign-in stand-in never signs anyone in, so none is made.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
