package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the QR code scanner, which reads the phone's camera (a device) and is served by no
 * registry. It scans nothing: it answers RESULT_CANCELED with an empty result, as when the user
 * backs out, and the meeting then offers to type the camera's ID. Under Robolectric a run hands a
 * scan's result to the caller as the host would.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
