/*
 * The contract behind the hubs' register methods; passing the same listener object to unregister
 * stops its events.
 */
package com.pelrelio.sync;

/**
 * Events of the static sync hubs: a write started, a snapshot was stored locally, a write ended
 * (success or failure), the database listener was cancelled.
 */
public interface SyncListener {
    void onSyncStarted();
    void onDataChanged();
    void onSyncFinished();
    void onSyncCancelled();
}
