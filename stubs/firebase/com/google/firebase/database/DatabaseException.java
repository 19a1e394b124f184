// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/** Thrown for invalid paths, keys or values, and for values that cannot be converted on read. */
public class DatabaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
