/*
 * UserSession calls one of these once per attach and once per loginQuiet outcome.
 */
package com.pelrelio.sync;

/**
 * Session observer attached through UserSession.attach.
 */
public interface SyncCallback2 {
    void onSessionStarted();
    void onSessionFailed();
}
