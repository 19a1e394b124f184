/*
 * Lets the caller of a picker act on the checked ids and close the dialog itself.
 */
package com.pelrelio.familychat.ui;

import android.app.Dialog;

import java.util.ArrayList;

/**
 * The OK of a member picker, with the dialog still open and the checked member ids.
 */
public interface GroupDialogCallback {
    void onSelected(Dialog dialog, ArrayList<String> members);
}
