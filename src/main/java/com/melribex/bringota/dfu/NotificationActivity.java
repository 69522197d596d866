package com.melribex.bringota.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of DfuService's notifications. When the app has no screen open, it opens the update
 * screen; otherwise it just closes and leaves the user on the screen that was open.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            Intent intent = new Intent(this, DfuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }
}
