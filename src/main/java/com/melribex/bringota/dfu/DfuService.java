/*
 * Runs the Nordic DFU transfer that DfuActivity starts. Notification taps open
 * NotificationActivity, foreground notification updates are only logged, and the base service's
 * debug mode is turned off.
 */
package com.melribex.bringota.dfu;

import android.app.Activity;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }

    @Override
    protected void updateForegroundNotification(final NotificationCompat.Builder builder) {
        Log.i("ForegroundService","Received start id Foreground started");
    }

    @Override
    protected boolean isDebug() {
        return false;
    }
}
