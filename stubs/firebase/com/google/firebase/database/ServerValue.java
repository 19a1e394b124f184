// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/** Placeholders that a write replaces with a value computed when it is applied. */
public class ServerValue {
    /** Replaced with the current time in milliseconds (a Long) when written. */
    public static final Map<String, String> TIMESTAMP =
            Collections.singletonMap(".sv", "timestamp");

    /**
     * Unlike Firebase, this stub offers no increment() placeholder.
     */
    private ServerValue() {
    }
}
