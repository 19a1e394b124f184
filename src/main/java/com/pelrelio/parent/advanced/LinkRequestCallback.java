/*
 * Turns a completed PIN step into the activity's unlink confirmation. It tells showUnlinkDialog
 * whether the selected phone has one parent or fewer, and it passes on the uid that
 * LinkRequestTask holds.
 */
package com.pelrelio.parent.advanced;

import com.pelrelio.parent.dialogs.ResultListener;
import com.pelrelio.sync.PhoneList;

class LinkRequestCallback implements ResultListener {
     final LinkRequestTask task;

    LinkRequestCallback(LinkRequestTask parent) {

        this.task = parent;
    }

    @Override
    public void onResult(String result) {
    }

    @Override
    public void onError() {

    }

    @Override
    public void onProgress() {

    }

    @Override
    public void onComplete() {
        PhoneList phoneList=new PhoneList(task.activity);
        boolean singleParent=!phoneList.moreThanOne();
        task.activity.showUnlinkDialog(singleParent,task.uid);
    }
}
