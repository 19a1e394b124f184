// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/** Receives the whole (query-filtered) data at a location, once when added and after each change. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
