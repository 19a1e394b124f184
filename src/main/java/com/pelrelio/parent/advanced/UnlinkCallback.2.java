package com.pelrelio.parent.advanced;

import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.sync.CloudCalls;

/**
 * Finishes an unlink. Both outcomes reload the list.
 */
class UnlinkCallback implements CloudCalls.ResultCallback {
     final UnlinkTask task;
     final SettingsStore settings;

    UnlinkCallback(UnlinkTask unlinkTask, SettingsStore settingsStore) {
        this.task = unlinkTask;
        this.settings=settingsStore;
    }

    @Override
    public void onFailure() {
        settings.setUnlinkStarted(false);
        task.clickListener.activity.reloadParents();
    }

    @Override
    public void onSuccess() {
        try {
            // An exception while notifying the service does not block the reload below.
            FriendChatService child = FriendChatService.getServiceRestarting(task.clickListener.activity);
            if(child!=null)
                child.onDeviceUnlinked();
        }catch (Exception ignored){}
        task.clickListener.activity.reloadParents();
    }
}
