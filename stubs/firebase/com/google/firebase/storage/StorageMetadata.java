// In-process stand-in for the Firebase Storage client, written for this project.
package com.google.firebase.storage;

/** Facts about a stored object. */
public class StorageMetadata {
    private final String path;
    private final long updatedTimeMillis;
    private final long sizeBytes;

    StorageMetadata(String path, long updatedTimeMillis, long sizeBytes) {
        this.path = path;
        this.updatedTimeMillis = updatedTimeMillis;
        this.sizeBytes = sizeBytes;
    }

    /** When the object was last written, in ms; every upload moves it forward. */
    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public String getPath() {
        return path;
    }
}
