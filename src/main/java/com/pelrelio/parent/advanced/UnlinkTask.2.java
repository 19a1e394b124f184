package com.pelrelio.parent.advanced;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.SyncCallback;

/**
 * Starts the unlink in the cloud. An empty parentUid unlinks the current user.
 */
class UnlinkTask implements SyncCallback {
     final UnlinkClickListener clickListener;

    UnlinkTask(UnlinkClickListener parent) {
        this.clickListener = parent;
    }

    @Override
    public boolean onFailure() {
        return false;
    }

    @Override
    public void onSuccess() {
        clickListener.activity.progressHelper.show();
        //Si deleteUser está en false, chkUser no está visible y está gone
        final boolean deleteUserBool = clickListener.deleteUser && clickListener.deleteUserBox.isChecked();
        SettingsStore settingsStore = SettingsStore.getInstance(clickListener.activity);
        // Records the single-parent flag, not the checkbox. UnlinkCallback resets it on failure.
        settingsStore.setUnlinkStarted(clickListener.deleteUser);
        CloudCalls.unlinkDevice(clickListener.activity, PhoneList.SELECTED, false, clickListener.parentUid, false, deleteUserBool, new UnlinkCallback(this,settingsStore));

    }
}
