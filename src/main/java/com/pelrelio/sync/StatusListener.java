/*
 * Callback for an operation that ends in a boolean result, a failure or a cancellation.
 */
package com.pelrelio.sync;

public interface StatusListener {
    public void onResult(boolean result);
    public void onFailure();
    public void onCancelled();
}
