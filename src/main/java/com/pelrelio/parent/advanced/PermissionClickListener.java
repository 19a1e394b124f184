/*
 * Handles the OK button of the permissions dialog. A read-only dialog is just closed and the
 * open-dialog flag cleared; otherwise the PIN is asked first. After that come PermissionCallback,
 * PermissionConfirmTask and PermissionAcceptTask or PermissionDeclineTask, each holding the
 * previous link, so the last can reach this listener's dialog and activity.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.view.View;

import com.pelrelio.familychat.model.ParentAction;
import com.pelrelio.parent.dialogs.PinDialog;

class PermissionClickListener implements View.OnClickListener {
     final boolean readOnly;
     final Dialog dialog;
     final boolean isLinkRequest;
     final ParentAction action;
     final OtherParentActivity activity;

    PermissionClickListener(OtherParentActivity parent, boolean readOnly, Dialog dialog, boolean isLinkRequest, ParentAction action) {
        this.activity=parent;
        this.readOnly = readOnly;
        this.dialog = dialog;
        this.isLinkRequest = isLinkRequest;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
            if(readOnly){
                activity.isDialogOpen=false;
                dialog.dismiss();
            }else{
                new PinDialog(activity).show(0,new PermissionCallback(this));
            }
    }
}
