// In-process stand-in for the Firebase Auth client, written for this project.
package com.google.firebase.auth;

/** Why a sign-in failed, e.g. ERROR_USER_NOT_FOUND or ERROR_WRONG_PASSWORD. */
public class FirebaseAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
