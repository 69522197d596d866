package com.melribex.bringota;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Bluetooth LE radio through Robolectric's shadows: Bluetooth and location on, the
 * permissions granted, and advertisements handed to the scanner as the radio would.
 */
public final class Radio {

    public static BluetoothAdapter on(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public static boolean scanning() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** One advertisement from a device, as the radio reports it. */
    public static void advertise(String name, String address, int rssi, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle(Duration.ofMillis(10));
    }

    /** Company 76's record: the version, as a number such as 205, at bytes 22-23. */
    public static byte[] company76(int version) {
        byte[] record = new byte[30];
        record[0] = 2; record[1] = 1; record[2] = 6;
        record[3] = 26; record[4] = (byte) 0xFF; record[5] = 76;
        record[22] = (byte) (version >> 8); record[23] = (byte) version;
        return record;
    }

    /** Company 89's record, or with company 0 a record without manufacturer data: hex digits such as 0x205 at bytes 7-8. */
    public static byte[] hexVersion(int company, int version) {
        byte type = (byte) (company == 0 ? 0x16 : 0xFF);
        return new byte[]{2, 1, 6, 5, type, (byte) company, 0, (byte) (version >> 8), (byte) version};
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The rows the device list shows: name, address and version text of each. */
    public static List<String> rows(RecyclerView list) {
        idle(Duration.ofMillis(50));
        List<String> rows = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) {
            return rows;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.txtName) + " " + text(row, R.id.txtAddress) + " " + text(row, R.id.txtver));
        }
        return rows;
    }

    public static View row(RecyclerView list, String address) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.txtAddress).equals(address)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + address);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
