/*
 * Callbacks for a task's result message, error, progress and completion.
 */
package com.pelrelio.parent.dialogs;

public interface ResultListener {
    void onResult(String msg);
    void onError();

    void onProgress();
    void onComplete();

}
