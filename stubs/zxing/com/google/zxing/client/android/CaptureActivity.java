/*
 * Finishes on creation with RESULT_CANCELED, never returning a code.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the zxing QR scanner: the camera is not rebuilt. It finishes with RESULT_CANCELED
 * unless something sets a result; a scanned code comes back as the String extra "codeqr".
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
