// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/**
 * Error passed to onCancelled. The in-process database never cancels a listener by itself, so
 * instances only exist when a test makes one.
 */
public class DatabaseError {
    public static final int DISCONNECTED = -4;
    public static final int PERMISSION_DENIED = -3;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Makes an error with the given code, for tests that drive onCancelled by hand. */
    public static DatabaseError fromCode(int code) {
        // The message names only the code, unlike Firebase, which gives each known code its own
        // reason text.
        return new DatabaseError(code, "Stand-in database error " + code);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
