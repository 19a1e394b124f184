package com.pelrelio.parent.advanced;

import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.sync.CloudCalls;

/**
 * Result handler for the unlink request UnlinkTask sends. On success it tells the chat service
 * (clears chat notifications for AdvancedChildActivity, reports the unlink for
 * OtherParentActivity), then reloads the host's list. On failure it resets the unlink-started
 * flag, then reloads.
 */
class UnlinkCallback implements CloudCalls.ResultCallback
{
    final UnlinkTask task;
    final SettingsStore settings;
    UnlinkCallback(UnlinkTask t, SettingsStore s)
    {
        task = t;
        settings = s;
    }
    @Override
    public void onSuccess()
    {
        try
        {
            FriendChatService s = FriendChatService.getServiceRestarting(task.listener.host());
            // The service may be unavailable. Notifying it is best effort and never blocks the
            // list refresh.
            if (s != null)
            {
                if (task.listener.activity != null) s.clearNotifications();
                else s.onDeviceUnlinked();
            }
        } catch (Exception ex) {}
        task.listener.reload();
    }
    @Override
    public void onFailure()
    {
        // Reset the flag UnlinkTask set before the call, so a failed unlink is not left marked as
        // started.
        settings.setUnlinkStarted(false);
        task.listener.reload();
    }
}
