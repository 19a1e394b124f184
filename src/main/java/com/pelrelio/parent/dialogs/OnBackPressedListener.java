/*
 * Called when back is pressed while the wait dialog is showing.
 */
package com.pelrelio.parent.dialogs;

public interface OnBackPressedListener {

    public void onWaitDialogBackPressed();
}
