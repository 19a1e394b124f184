package com.pelrelio.parent.advanced;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.SyncCallback;

/**
 * Runs once connectivity is confirmed. It shows the wait dialog, records that an unlink started,
 * and sends the unlink for the selected device (of listener.parentUid, or of the current user
 * when empty). Deletion is requested only when offered and checked.
 */
class UnlinkTask implements SyncCallback
{
    final UnlinkClickListener listener;
    UnlinkTask(UnlinkClickListener l)
    {
        listener = l;
    }
    @Override
    public boolean onFailure()
    {
        return false;
    }
    @Override
    public void onSuccess()
    {
        listener.progress().show();
        //Si showDeleteOption está en false, box no está visible y está gone
        boolean deleteUser = listener.showDeleteOption && listener.box.isChecked();
        SettingsStore settings = SettingsStore.getInstance(listener.host());
        // The started flag is set to showDeleteOption, not to the checkbox, so it is true whenever
        // the delete-user option was offered. UnlinkCallback resets it on failure.
        settings.setUnlinkStarted(listener.showDeleteOption);
        CloudCalls.unlinkDevice(listener.host(), PhoneList.SELECTED, false, listener.parentUid, false, deleteUser, new UnlinkCallback(this, settings));
    }
}
