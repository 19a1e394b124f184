/*
 * Callbacks a welcome page makes for check boxes, link taps and reaching the bottom.
 */
package com.pelrelio.parent.register;

public interface WelcomeActions {
    void onCheckChanged();
    void onTermsClick();
    void onPrivacyClick();
    void onBottomReached(boolean bottom);
}
