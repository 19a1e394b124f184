/*
 * A callback that delivers a changed list of calls to the screen that shows it.
 */
package com.pelrelio.parent.adapters;

import com.pelrelio.parent.calls.DataCall;

import java.util.ArrayList;

/**
 * Told by SettingsStore.updateAdapter when a stored list changed.
 */
public interface CallsListener {
    void onCallsUpdated(ArrayList<DataCall> calls);
}
