// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Writes to make when this client disconnects. They are only recorded: the in-process connection
 * never drops, unless a test calls FirebaseDatabase.simulateDisconnectForTests().
 */
public class OnDisconnect {
    private final String path;

    OnDisconnect(String path) {
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        TreeValues.toNode(value, 0); // rejects what a write would reject, now
        Repo.INSTANCE.addOnDisconnect(path, value);
        // Already complete when returned, unlike Firebase, which waits for the server.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        Repo.INSTANCE.addOnDisconnect(path, null);
        return Tasks.forResult(null);
    }
}
