// In-process stand-in for the Firebase Realtime Database client, written for this project.
package com.google.firebase.database;

/**
 * Receives per-child events of a location or query. previousChildName is the key of the child
 * just before this one in the query's order, or null when it is the first.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
