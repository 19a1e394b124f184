package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.pelrelio.sync.SyncUtils;

/**
 * OK handler of the unlink dialog. It dismisses the dialog, then runs UnlinkTask when online.
 * UnlinkTask reads the checkbox state at that moment.
 */
class UnlinkClickListener implements View.OnClickListener
{
    final AdvancedChildActivity activity;
    final Dialog dialog;
    final boolean showDeleteOption;
    final CheckBox box;
    UnlinkClickListener(AdvancedChildActivity activity, Dialog dialog, boolean showDeleteOption, CheckBox box)
    {
        this.activity = activity;
        this.dialog = dialog;
        this.showDeleteOption = showDeleteOption;
        this.box = box;
    }
    @Override
    public void onClick(View view)
    {
        dialog.dismiss();
        SyncUtils.runIfConnected(activity, new UnlinkTask(this));
    }
}
