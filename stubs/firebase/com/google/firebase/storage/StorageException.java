// In-process stand-in for the Firebase Storage client, written for this project.
package com.google.firebase.storage;

/** A failed storage operation; a missing object gives ERROR_OBJECT_NOT_FOUND with HTTP code 404. */
public class StorageException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    public static final int ERROR_CANCELED = -13040;

    private final int errorCode;
    private final int httpResultCode;

    StorageException(int errorCode, int httpResultCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.httpResultCode = httpResultCode;
    }

    static StorageException notFound(String path) {
        return new StorageException(ERROR_OBJECT_NOT_FOUND, 404, "Object does not exist at location: " + path, null);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpResultCode() {
        return httpResultCode;
    }
}
