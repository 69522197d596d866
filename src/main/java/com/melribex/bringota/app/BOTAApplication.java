/*
 * Sets up the app process: onCreate stores a static reference to the instance, creates the single
 * RxBleClient that getRxBleClient hands out through the application context, and turns on detailed
 * BLE logging. It also installs an RxJava-wide error handler that only logs undeliverable errors
 * caused by BLE and rethrows everything else.
 */
package com.melribex.bringota.app;

import android.app.Application;
import android.content.Context;

import com.melribex.bringota.DeviceListAdapter;
import com.melribex.bringota.Util;
import com.polidea.rxandroidble2.LogConstants;
import com.polidea.rxandroidble2.LogOptions;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.exceptions.BleException;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

public class BOTAApplication extends Application {

    public static BOTAApplication application;
    public DeviceListAdapter deviceListAdapter;

    public boolean isRestoreData = false;

    private RxBleClient rxBleClient;

    /**
     * The cast only works when this class is the application declared in the manifest; otherwise
     * it throws ClassCastException.
     */
    public static RxBleClient getRxBleClient(Context context) {
        BOTAApplication application = (BOTAApplication) context.getApplicationContext();
        return application.rxBleClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;

        rxBleClient = RxBleClient.create(this);
        // Logs full MAC addresses, full UUIDs and attribute values at INFO level.
        RxBleClient.updateLogOptions(new LogOptions.Builder()
                .setLogLevel(LogConstants.INFO)
                .setMacAddressLogSetting(LogConstants.MAC_ADDRESS_FULL)
                .setUuidsLogSetting(LogConstants.UUIDS_FULL)
                .setShouldLogAttributeValues(true)
                .build()
        );
        RxJavaPlugins.setErrorHandler(throwable -> { // add a global error handler
            if (throwable instanceof UndeliverableException && throwable.getCause() instanceof BleException) {
                Util.Log("SampleApplication", "Suppressed UndeliverableException: " + throwable.toString());
                return; // undeliverable BLE errors are only logged
            }
            // Wrapping and rethrowing makes every other error surface instead of being swallowed.
            throw new RuntimeException("Unexpected Throwable in RxJavaPlugins error handler", throwable);
        });
    }


}
