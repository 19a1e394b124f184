// In-process stand-in for the Firebase Cloud Functions client, written for this project.
package com.google.firebase.functions;

/** Entry point for callable functions; calls are answered in-process by Backend. */
public class FirebaseFunctions {
    private final String region;

    private FirebaseFunctions(String region) {
        this.region = region;
    }

    public static FirebaseFunctions getInstance() {
        return new FirebaseFunctions("us-central1");
    }

    public static FirebaseFunctions getInstance(String region) {
        return new FirebaseFunctions(region);
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    @Override
    public String toString() {
        return "FirebaseFunctions(" + region + ")";
    }
}
