/*
 * Continues saving permissions once the PIN dialog reports completion, running
 * PermissionConfirmTask only after the connectivity check passes; result, error and progress
 * events have no effect.
 */
package com.pelrelio.parent.advanced;

import com.pelrelio.parent.dialogs.ResultListener;
import com.pelrelio.sync.SyncUtils;

class PermissionCallback implements ResultListener {
     final PermissionClickListener clickListener;

    PermissionCallback(PermissionClickListener parent) {
        this.clickListener = parent;
    }
    @Override
    public void onResult(String result) {
    }

    @Override
    public void onError() {

    }

    @Override
    public void onProgress() {

    }

    @Override
    public void onComplete() {
        SyncUtils.runIfConnected(clickListener.activity,new PermissionConfirmTask(this));
    }
}
