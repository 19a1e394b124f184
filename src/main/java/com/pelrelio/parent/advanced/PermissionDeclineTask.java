/*
 * Runs after updateLocal has changed an existing parent's permissions: it reloads the list, whose
 * ReloadCallback releases the progress, clears the open-dialog flag and closes the dialog. On
 * failure it does nothing, as applyPermissions has already released the progress.
 */
package com.pelrelio.parent.advanced;

import com.pelrelio.sync.SyncCallback;

class PermissionDeclineTask implements SyncCallback {
     final PermissionConfirmTask confirmTask;
    PermissionDeclineTask(PermissionConfirmTask parent) {
        this.confirmTask=parent;
    }

    @Override
    public boolean onFailure() {
        return false;
    }

    @Override
    public void onSuccess() {
        confirmTask.callback.clickListener.activity.reloadParents();
        confirmTask.callback.clickListener.activity.isDialogOpen=false;
        confirmTask.callback.clickListener.dialog.dismiss();
    }
}
