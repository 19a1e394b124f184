// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A location in the in-process tree. Writes are applied at once; their tasks complete after. */
public class DatabaseReference extends Query {
    private static final String URL = "https://in-process-stand-in.firebaseio.com";

    DatabaseReference(String path) {
        super(path, QueryParams.DEFAULT);
    }

    /** The location at a relative slash path ("a/b", extra slashes ignored). */
    public DatabaseReference child(String pathString) {
        if (pathString == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        String relative = TreeValues.normalize(pathString);
        String full = TreeValues.join(path, relative);
        TreeValues.validatePath(full);
        return new DatabaseReference(full);
    }

    /** The last key of the path, or null for the root. */
    public String getKey() {
        if (path.isEmpty()) return null;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The parent location, or null for the root. */
    public DatabaseReference getParent() {
        if (path.isEmpty()) return null;
        int slash = path.lastIndexOf('/');
        return new DatabaseReference(slash < 0 ? "" : path.substring(0, slash));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference("");
    }

    /** A child with a new unique key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return new DatabaseReference(TreeValues.join(path, Repo.nextPushId()));
    }

    /**
     * Replaces the data here. Beans, Lists and Maps are converted to a tree (Lists as maps keyed
     * "0", "1", ...); null deletes; ServerValue.TIMESTAMP becomes the current time.
     */
    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap(path, value));
    }

    public Task<Void> removeValue() {
        return write(Collections.singletonMap(path, null));
    }

    /** Writes every relative path of the map together; a null value deletes that path. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            String full = TreeValues.join(path, TreeValues.normalize(e.getKey()));
            TreeValues.validatePath(full);
            writes.put(full, e.getValue());
        }
        return write(writes);
    }

    public OnDisconnect onDisconnect() {
        if (TreeValues.isInfoPath(path)) throw new DatabaseException("Invalid write location: " + path);
        return new OnDisconnect(path);
    }

    private static Task<Void> write(Map<String, Object> writes) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Repo.INSTANCE.write(writes);
        // Completes the task at once, unlike Firebase, where a write's task completes only after
        // the server has acknowledged it.
        source.setResult(null);
        return source.getTask();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /** The full URL of this location, as Firebase prints it. */
    @Override
    public String toString() {
        return path.isEmpty() ? URL : URL + "/" + path;
    }
}
