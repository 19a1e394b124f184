package com.pelrelio.parent.advanced;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.SyncCallback;

/**
 * Runs once connectivity is confirmed. It shows the wait dialog, records that an unlink started,
 * and sends the unlink for the selected device. Deletion is requested only when offered and
 * checked.
 */
class UnlinkTask implements SyncCallback
{
    final UnlinkClickListener listener;
    UnlinkTask(UnlinkClickListener l)
    {
        listener = l;
    }
    @Override
    public boolean onNotConnected()
    {
        return false;
    }
    @Override
    public void onConnected()
    {
        listener.activity.progreso.show();
        boolean deleteUser = listener.showDeleteOption && listener.box.isChecked();
        SettingsStore settings = SettingsStore.getInstance(listener.activity);
        // The started flag is set to showDeleteOption, not to the checkbox, so it is true whenever
        // the delete-user option was offered. UnlinkCallback resets it on failure.
        settings.setUnlinkStarted(listener.showDeleteOption);
        CloudCalls.unlinkDevice(listener.activity, PhoneList.SELECTED, false, "", false, deleteUser, new UnlinkCallback(this, settings));
    }
}
