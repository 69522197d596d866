/*
 * Broadcast receiver that, on every broadcast it gets, asks ConnectivityManager for the active
 * network and passes one boolean to the listener given at construction. Which broadcasts it hears
 * depends on how it is registered elsewhere.
 */
package com.melribex.bringota.dfu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener on each connectivity broadcast whether a network is connected.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    public interface OnConnectivityChangedListener {
        void onConnectivityChanged(boolean isConnected);
    }

    private final OnConnectivityChangedListener listener;

    public ConnectivityChangeReceiver(OnConnectivityChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is why the
        // next line checks for null.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // This reports false both for no network and for a network that is present but not yet
        // connected.
        listener.onConnectivityChanged(networkInfo != null && networkInfo.isConnected());
    }
}
