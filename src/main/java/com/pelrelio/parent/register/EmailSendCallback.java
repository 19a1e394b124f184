package com.pelrelio.parent.register;

import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.SyncCallback;

/**
 * Carries the screen, address and disconnect flag for one recoverPin request. EmailSendListener
 * reads kid and disconnect back from it.
 */
class EmailSendCallback implements SyncCallback {
    final SplashPhoneKid kid;
    final String email;
    final boolean disconnect;

    EmailSendCallback(SplashPhoneKid kid, String email, boolean disconnect) {
        this.kid = kid;
        this.email = email;
        this.disconnect = disconnect;
    }

    @Override
    public boolean onFailure() {
        kid.hideWaitDialog();
        // Calls hideWaitDialog and then returns false.
        return false;
    }

    @Override
    public void onSuccess() {
        CloudCalls.recoverPin(kid, email, new EmailSendListener(this));
    }
}
