/*
 * A two-outcome callback with no payload, and unlike SyncCallback no return value.
 */
package com.pelrelio.sync;

public interface ResultCallback {
    void onSuccess();
    void onFailure();
}
