package com.pelrelio.parent.dialogs;

/**
 * Receives true when the active network is connected, false otherwise.
 */
public interface NetworkStateListener {

    void onNetworkStateChanged(boolean connected);
}
