package com.pelrelio.parent.register;

import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.SyncCallback;

/**
 * Carries the screen, address and success flag for one recoverPin request. EmailSendListener reads
 * kid and success back from it.
 */
class EmailSendCallback implements SyncCallback {
    final SplashPhoneKid kid;
    final String email;
    final boolean success;

    EmailSendCallback(SplashPhoneKid kid, String email, boolean success) {
        this.kid = kid;
        this.email = email;
        this.success = success;
    }

    @Override
    public boolean onFailure() {
        kid.setBusyState();
        // Calls setBusyState and then returns false.
        return false;
    }

    @Override
    public void onSuccess() {
        CloudCalls.recoverPin(kid, email, new EmailSendListener(this));
    }
}
