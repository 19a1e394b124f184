/*
 * Receives the parent list that CloudCalls.listParents fetches for ReloadTask, stopping the
 * pull-to-refresh spinner and releasing the progress dialog on both paths. A failed fetch or an
 * empty list closes the activity. Otherwise the rows are rebuilt, and if the rebuild leaves the
 * user non-admin the activity closes too.
 */
package com.pelrelio.parent.advanced;

import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.ParentData;

import java.util.ArrayList;

class ReloadCallback implements CloudCalls.ListCallback {
     final ReloadTask reloadTask;

    ReloadCallback(ReloadTask parent) {
        this.reloadTask = parent;
    }

    @Override
    public void onFailure() {
        try {
            reloadTask.activity.progressHelper.release(true);
            reloadTask.activity.refreshLayout.setRefreshing(false);
            reloadTask.activity.finish();
        }catch (Exception ignored){}
    }

    @Override
    public void onLoaded(ArrayList<ParentData> datos) {
        try{
            reloadTask.activity.refreshLayout.setRefreshing(false);
            if (datos.size() == 0) {
                reloadTask.activity.finish();
            } else {
                reloadTask.activity.loadOptions();
                if(!reloadTask.activity.isAdmin) {
                    reloadTask.activity.finish();
                }
            }
        }catch (Exception ignored){
        }
        // A separate try, so the progress dialog is released even when the block above throws.
        try{
            reloadTask.activity.progressHelper.release(true);
        }catch (Exception ignored){}
    }
}
