package com.pelrelio.parent.advanced;

import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.sync.CloudCalls;

/**
 * Result handler for the unlink request UnlinkTask sends. On success it clears chat notifications,
 * then refreshes the list. On failure it resets the unlink-started flag, then refreshes.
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
            FriendChatService s = FriendChatService.getServiceRestarting(task.listener.activity);
            // The service may be unavailable. Notification clearing is best effort and never
            // blocks the list refresh.
            if (s != null) s.clearNotifications();
        } catch (Exception ex) {}
        task.listener.activity.refreshList();
    }
    @Override
    public void onFailure()
    {
        // Reset the flag UnlinkTask set before the call, so a failed unlink is not left marked as
        // started.
        settings.setUnlinkStarted(false);
        task.listener.activity.refreshList();
    }
}
