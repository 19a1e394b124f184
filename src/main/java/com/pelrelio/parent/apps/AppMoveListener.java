/*
 * Receives the category chosen for the apps, or an empty string if cancelled.
 */
package com.pelrelio.parent.apps;

import android.app.Dialog;

public interface AppMoveListener {
    boolean onAppsMoved(final Dialog dialog, final String device, final String[] packageNames, String mode);
}
