// In-process stand-in for the Firebase Auth client, written for this project.
package com.google.firebase.auth;

/** Result of a successful sign-in. */
public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
