package com.pelrelio.parent.register;

import android.widget.Toast;

import com.pelrelio.blabloo.R;
import com.pelrelio.sync.CloudCalls;

/**
 * Handles the recoverPin reply; hideWaitDialog is called first on every path. If disconnect is set,
 * step becomes 11. Otherwise it shows a toast, resets step to 0, moves to page 7 and hides the nav
 * buttons.
 */
class EmailSendListener implements CloudCalls.ResultCallback {
    final EmailSendCallback callback;

    EmailSendListener(EmailSendCallback cb) {
        callback = cb;
    }

    @Override
    public void onFailure() {
        callback.kid.hideWaitDialog();
        callback.kid.showRecoverDialog(callback.disconnect);
    }

    @Override
    public void onSuccess() {
        if (callback.disconnect) {
            callback.kid.hideWaitDialog();
            callback.kid.s.operation = 11;
            callback.kid.refreshButtons();
        } else {
            Toast.makeText(callback.kid, callback.kid.getString(R.string.enviomail), Toast.LENGTH_LONG).show();
            callback.kid.hideWaitDialog();
            callback.kid.s.operation = 0;
            callback.kid.setPage(7);
            callback.kid.hideNavButtons();
        }
    }
}
