// Stands in for com.google.firebase.auth.AuthResult (Firebase sign-in): what a sign-up or sign-in task
// of the sign-in stand-in (FirebaseAuth) completes with.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
