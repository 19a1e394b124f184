/*
 * Reference-counted wait dialog: nested show calls share one dialog, which closes when a matching
 * number of dismiss calls arrives or on a forced dismiss. Because the dialog appears only after a
 * delay, a wait dismissed quickly never shows it.
 */
package com.pelrelio.parent.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;

public class WaitDialog2 {

    private Dialog dialog = null;
    private AppCompatActivity context = null;
    private int showCount = 0;
    private OnBackPressedListener listener = null;
    private Handler handler = null;

    public WaitDialog2(AppCompatActivity context, OnBackPressedListener listener) {
        this.context = context;
        this.listener = listener;
        // new Handler() binds to the calling thread's Looper, so construct this on a looper
        // thread.
        handler = new Handler();
    }

    /**
     * Example: show, show, dismiss leaves the count at 1 and the dialog up; a second dismiss or
     * dismiss(true) closes it. A dismiss with no prior show drops the count to -1, which is then
     * reset to 0.
     */
    public void dismiss(boolean force) {
        try {
            showCount--;
            if (showCount > 0 && !force)
                return;

            showCount = 0;
            // Cancels a pending delayed show, so a finished wait cannot pop up later.
            handler.removeCallbacks(showRunnable);

            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
        }
    }

    public void show() {
        try {
            if (dialog == null) {
                dialog = new Dialog(context);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_waitnetwork);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                // Every key is consumed by returning true. Back goes to listener, so the owner
                // decides what back does.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, android.view.KeyEvent event) {
                        try {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (listener != null)
                                    listener.onWaitDialogBackPressed();
                            }
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });

                dialog  = dialog;

                // The dialog only appears if the wait lasts longer than 400 ms
                handler.postDelayed(showRunnable, 400);
            }

            showCount++;
        } catch (Exception e) {
            // On failure the half-built dialog is dropped and the count is not increased.
            handler.removeCallbacks(showRunnable);
            dialog = null;
        }
    }

    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (dialog != null)
                    dialog.show();
            } catch (Exception e) {
            }
        }
    };
}
