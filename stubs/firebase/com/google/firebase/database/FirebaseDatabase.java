// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/**
 * Entry point of the in-process database: one tree per process, holding at start the server's
 * data of catalogue.json (the category catalogue). ".info/connected" always reads true. Listener
 * events and task results are delivered on the main looper.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        // Needs no initialised FirebaseApp, unlike Firebase, which throws when the default app has
        // not been set up.
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        String normalized = TreeValues.normalize(path);
        TreeValues.validatePath(normalized);
        return new DatabaseReference(normalized);
    }

    // ----- stand-in hooks (not in the Firebase API) -----

    /**
     * Stand-in only: the data at a path as it is now, read synchronously (for the functions
     * stand-in and for tests).
     */
    public static DataSnapshot getSnapshotNow(String path) {
        return Repo.INSTANCE.snapshot(INSTANCE.getReference(path));
    }

    /** Stand-in only: applies and forgets the recorded onDisconnect() writes. */
    public static void simulateDisconnectForTests() {
        Repo.INSTANCE.runOnDisconnect();
    }

    /**
     * Stand-in only: puts the tree back to its start, detaches every listener (events already
     * posted are dropped) and forgets onDisconnect() writes. For use between tests.
     */
    public static void resetForTests() {
        Repo.INSTANCE.reset();
    }
}
