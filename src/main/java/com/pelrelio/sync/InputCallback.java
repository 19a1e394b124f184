/*
 * Receives the outcome of an input step: confirmed text, or cancellation.
 */
package com.pelrelio.sync;

public interface InputCallback {
    void onConfirm(String text);
    void onCancel();
}
