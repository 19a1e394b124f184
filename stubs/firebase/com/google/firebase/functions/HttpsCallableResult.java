// In-process stand-in for the Firebase Cloud Functions client, written for this project.
package com.google.firebase.functions;

/** The reply of a callable function. */
public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    /** The reply: a java.util.HashMap for the functions of this project (lists are ArrayLists). */
    public Object getData() {
        return data;
    }
}
