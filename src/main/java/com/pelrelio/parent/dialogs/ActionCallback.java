/*
 * Two-way callback: one method confirms a choice, the other cancels it.
 */
package com.pelrelio.parent.dialogs;

public interface ActionCallback {
    public void onConfirm();
    public void onCancel();
}
