/*
 * SyncUtils.runIfConnected and UserSession.login each call exactly one of these two methods per
 * request.
 */
package com.pelrelio.sync;

/**
 * Outcome of a connectivity check or a write: onSuccess when it went through, onFailure when
 * offline or failed. The return value of onFailure is not read by the sync classes.
 */
public interface SyncCallback {
    void onSuccess();
    boolean onFailure();
}
