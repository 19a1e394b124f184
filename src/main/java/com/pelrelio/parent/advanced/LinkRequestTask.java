/*
 * Runs after the connectivity check started by confirmUnlink and asks for the PIN. It hands
 * LinkRequestCallback this task, so the callback can reach the activity and the uid to unlink; an
 * empty uid means the current user's own link.
 */
package com.pelrelio.parent.advanced;

import com.pelrelio.parent.dialogs.PinDialog;
import com.pelrelio.sync.SyncCallback;

class LinkRequestTask implements SyncCallback {
     final String uid;
     final OtherParentActivity activity;

    LinkRequestTask(OtherParentActivity parent, String uid) {
        this.activity=parent;
        this.uid = uid;
    }

    @Override
    public boolean onFailure() {
        return false;
    }

    @Override
    public void onSuccess() {
        new PinDialog(activity).show(0,new LinkRequestCallback(this));
    }
}
