/*
 * Applies the edited permission set once the PIN and connectivity checks pass, reading and
 * possibly replacing the activity's shared currentPerms. Link requests go through updateRemote
 * with PermissionAcceptTask, and edits of an existing parent through updateLocal with
 * PermissionDeclineTask.
 */
package com.pelrelio.parent.advanced;

import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.SyncCallback;

class PermissionConfirmTask implements SyncCallback {
     final PermissionCallback callback;

    PermissionConfirmTask(PermissionCallback parent) {
        this.callback = parent;
    }

    @Override
    public boolean onFailure() {
        return false;
    }

    @Override
    public void onSuccess() {
        //Con admin se asigna el conjunto fijo del resto de permisos
        if(ParentList.canAllow(callback.clickListener.activity.currentPerms,ParentList.ROL_ADMIN))
            callback.clickListener.activity.currentPerms=ParentList.ROL_OTHER;
        // updateRemote shows no progress itself, so it is shown here, while updateLocal's
        // applyPermissions shows its own.
        if(callback.clickListener.isLinkRequest) {
            callback.clickListener.activity.progressHelper.show();
            callback.clickListener.activity.updateRemote(callback.clickListener.action, callback.clickListener.activity.currentPerms, new PermissionAcceptTask(this));
        }else {
            callback.clickListener.activity.updateLocal(callback.clickListener.action,callback.clickListener.activity.currentPerms, new PermissionDeclineTask(this));
        }
    }
}
