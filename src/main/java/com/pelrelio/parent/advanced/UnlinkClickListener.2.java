package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.pelrelio.sync.SyncUtils;

/**
 * Confirms an unlink. deleteUser is the single-parent flag, and the dialog closes before the
 * connectivity check.
 */
class UnlinkClickListener implements View.OnClickListener {
     final boolean deleteUser;
     final CheckBox deleteUserBox;
     final Dialog dialog;
     final String parentUid;
     final OtherParentActivity activity;


    UnlinkClickListener(OtherParentActivity parent, Dialog dialog, boolean deleteUser, CheckBox chkUser, String uid) {
        this.activity = parent;
        this.dialog = dialog;
        this.deleteUser = deleteUser;
        this.deleteUserBox = chkUser;
        this.parentUid = uid;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        SyncUtils.runIfConnected(activity, new UnlinkTask(this));
    }
}
