package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.sync.SyncUtils;

/**
 * OK handler of the unlink dialog, for AdvancedChildActivity or OtherParentActivity (exactly one
 * host is set). It dismisses the dialog, then runs UnlinkTask when online. UnlinkTask reads the
 * checkbox state at that moment.
 */
class UnlinkClickListener implements View.OnClickListener
{
    final AdvancedChildActivity activity;
    final OtherParentActivity parentActivity;
    final Dialog dialog;
    final boolean showDeleteOption;
    final CheckBox box;
    /**
     * Uid of the parent to unlink; "" unlinks the current user.
     */
    final String parentUid;
    UnlinkClickListener(AdvancedChildActivity activity, Dialog dialog, boolean showDeleteOption, CheckBox box)
    {
        this(activity, null, dialog, showDeleteOption, box, "");
    }
    /**
     * showDeleteOption is the single-parent flag, which gates whether the checkbox counts.
     */
    UnlinkClickListener(OtherParentActivity parent, Dialog dialog, boolean showDeleteOption, CheckBox chkUser, String uid)
    {
        this(null, parent, dialog, showDeleteOption, chkUser, uid);
    }
    private UnlinkClickListener(AdvancedChildActivity activity, OtherParentActivity parent, Dialog dialog, boolean showDeleteOption, CheckBox box, String uid)
    {
        this.activity = activity;
        this.parentActivity = parent;
        this.dialog = dialog;
        this.showDeleteOption = showDeleteOption;
        this.box = box;
        this.parentUid = uid;
    }
    AppCompatActivity host()
    {
        return activity != null ? activity : parentActivity;
    }
    WaitDialog progress()
    {
        return activity != null ? activity.progreso : parentActivity.progressHelper;
    }
    void reload()
    {
        if (activity != null) activity.refreshList();
        else parentActivity.reloadParents();
    }
    @Override
    public void onClick(View view)
    {
        dialog.dismiss();
        SyncUtils.runIfConnected(host(), new UnlinkTask(this));
    }
}
