/*
 * Runs after reloadParents' connectivity check. On success it shows progress and fetches the
 * selected phone's parents into ReloadCallback; on failure it stops the refresh spinner and
 * releases the progress.
 */
package com.pelrelio.parent.advanced;

import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.SyncCallback;

class ReloadTask implements SyncCallback {
     final OtherParentActivity activity;

    ReloadTask(OtherParentActivity parent) {
        this.activity = parent;
    }

    @Override
    public boolean onFailure() {
        activity.refreshLayout.setRefreshing(false);
        activity.progressHelper.release(true);
        return false;
    }

    @Override
    public void onSuccess() {
        activity.progressHelper.show();
        CloudCalls.listParents(activity, PhoneList.SELECTED, new ReloadCallback(this));
    }
}
