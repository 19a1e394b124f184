package com.pelrelio.parent.planner;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog over the planner that shows the planner's listen entries; refresh redraws it after the
 * planner data changed.
 */
public class ListenDialog extends Dialog {

    public ListenDialog(Context context) {
        super(context);
    }

    public void refresh() {
        if (isShowing()) {
            getWindow().getDecorView().invalidate();
        }
    }
}
