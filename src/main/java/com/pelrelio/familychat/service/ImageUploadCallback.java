/*
 * Receives the outcome of ImageCache uploads and deletes; those callers ignore onFailure's result.
 */
package com.pelrelio.familychat.service;

public interface ImageUploadCallback {
    void onSuccess();
    boolean onFailure();
}
