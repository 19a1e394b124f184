// In-process stand-in for the Firebase Storage client, written for this project.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A path in the stand-in storage; objects are files under FirebaseStorage's folder. */
public class StorageReference {
    private final String path; // keys joined with "/", "" for the root

    StorageReference(String path) {
        this.path = normalize(path);
    }

    private static String normalize(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("Invalid storage path: " + path);
            }
            parts.add(part);
        }
        return String.join("/", parts);
    }

    public StorageReference getRoot() {
        return new StorageReference("");
    }

    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) throw new IllegalArgumentException("childName cannot be null or empty");
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** The full path with a leading "/", e.g. "/avatar/u1.png". */
    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Metadata of the stored object; fails with a 404 StorageException when there is none. */
    public Task<StorageMetadata> getMetadata() {
        TaskCompletionSource<StorageMetadata> source = new TaskCompletionSource<>();
        File file = file();
        if (file != null && file.isFile()) {
            source.setResult(new StorageMetadata(getPath(), file.lastModified(), file.length()));
        } else {
            source.setException(StorageException.notFound(getPath()));
        }
        return source.getTask();
    }

    /** Copies the object into destination (its folder must exist). */
    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask(this, destination);
        task.start();
        return task;
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask(this, bytes);
        task.start();
        return task;
    }

    /** Deletes the object; fails with a 404 StorageException when there is none. */
    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        File file = file();
        if (file != null && file.isFile() && file.delete()) {
            source.setResult(null);
        } else {
            source.setException(StorageException.notFound(getPath()));
        }
        return source.getTask();
    }

    /** The file holding this object, or null for the root. */
    File file() {
        return path.isEmpty() ? null : new File(FirebaseStorage.getRootFolder(), path);
    }

    @Override
    public boolean equals(Object other) {
        // Only the path is compared, since no bucket is kept, so references from different buckets
        // are equal; Firebase compares the bucket too.
        return other instanceof StorageReference && ((StorageReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        // Firebase puts the reference's bucket here; this stub always prints the same fixed name.
        return "gs://stand-in/" + path;
    }
}
