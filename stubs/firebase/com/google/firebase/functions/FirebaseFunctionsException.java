// In-process stand-in for the Firebase Cloud Functions client, written for this project.
package com.google.firebase.functions;

/** A callable function call that failed, e.g. NOT_FOUND (no such function) or UNAUTHENTICATED. */
public class FirebaseFunctionsException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String code;

    FirebaseFunctionsException(String code, String message) {
        super(message);
        this.code = code;
    }

    /** The error name, such as "NOT_FOUND", "UNAUTHENTICATED" or "INTERNAL". */
    public String getCodeName() {
        // Real Firebase exposes a Code enum through getCode() instead.
        return code;
    }
}
