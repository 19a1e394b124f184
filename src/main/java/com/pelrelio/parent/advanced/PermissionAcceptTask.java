/*
 * Finishes an accepted link request once updateRemote succeeds. It reloads the parent list, lets a
 * permissions dialog open again, and clears the stored pending request so the poll stops reopening
 * it. It also cancels the link-request notification and closes the dialog. On failure it only
 * releases the progress that PermissionConfirmTask showed, leaving the permissions dialog open.
 */
package com.pelrelio.parent.advanced;

import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.sync.SyncCallback;

class PermissionAcceptTask implements SyncCallback {
     final PermissionConfirmTask confirmTask;


    PermissionAcceptTask(PermissionConfirmTask parent) {
        this.confirmTask = parent;
    }

    @Override
    public boolean onFailure() {
        confirmTask.callback.clickListener.activity.progressHelper.release(true);
        return false;
    }

    @Override
    public void onSuccess() {
        confirmTask.callback.clickListener.activity.reloadParents();
        confirmTask.callback.clickListener.activity.isDialogOpen=false;
        SettingsStore.getInstance(confirmTask.callback.clickListener.activity).setPlinkPending("");
        FriendChatService chatService = FriendChatService.getServiceRestarting(confirmTask.callback.clickListener.activity);
        if (chatService != null) {
            chatService.cancelNotification(-10000);
        }
        confirmTask.callback.clickListener.dialog.dismiss();
    }
}
