package com.melribex.bringota;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays the Bluetooth LE radio through Robolectric's shadows: Bluetooth and location on, the
 * permissions granted, and advertisements handed to the scanner as the radio would; and the search
 * screen's steps around it: open, tap a row, click in its dialog.
 */
public final class Radio {
    private static final UUID SERVICE = UUID.fromString("68f73101-185e-4aa9-b932-aa23d6ed45fb");
    private static final UUID REPLY = UUID.fromString("68f73106-185e-4aa9-b932-aa23d6ed45fb");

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

    /**
     * Plays the device for the update dialog: accepts the newest connection RxAndroidBle asked for, offers
     * service 68f73101 with its write and notifying characteristics (the shadows acknowledge the
     * writes), and waits until the command was written.
     */
    public static BluetoothGatt acceptDfuCommand(String address) throws InterruptedException {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        LocalServers.idleUntil(() -> !gatts.isEmpty());
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        reply.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(reply);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(UUID.fromString("68f73102-185e-4aa9-b932-aa23d6ed45fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        service.addCharacteristic(command);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(reply);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The notification's descriptor write may come after the command, so the command is looked for on its characteristic.
        LocalServers.idleUntil(() -> Arrays.equals("BRINGNT_DFUREADY".getBytes(), command.getValue()));
        settle();
        return gatt;
    }

    /** The device's reply, one byte notified on 68f73106. */
    public static void answer(BluetoothGatt gatt, int value) {
        BluetoothGattCharacteristic reply = gatt.getService(SERVICE).getCharacteristic(REPLY);
        reply.setValue(new byte[]{(byte) value});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reply);
    }

    /** Lets the main thread take what RxAndroidBle's threads hand it, such as a write's acknowledgement. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            idle(Duration.ZERO);
        }
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Opens the search screen, with its start intent or none, and lets its scan start. */
    public static ActivityController<SearchDeviceActivity> search(Intent intent) {
        ActivityController<SearchDeviceActivity> controller = Robolectric.buildActivity(SearchDeviceActivity.class, intent).setup();
        idle(Duration.ofMillis(300));
        return controller;
    }

    /** Taps the device's row in the search and gives the dialog it opened under that tag, or null. */
    public static DialogFragment tap(SearchDeviceActivity search, String address, String tag) {
        row(search.findViewById(R.id.recyclerDeviceList), address).performClick();
        idle(Duration.ofMillis(50));
        return (DialogFragment) search.getFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks a view of the dialog. */
    public static void click(DialogFragment dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        idle(Duration.ofMillis(50));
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

    /** The laid-out row of a device, found by its address. */
    public static View row(RecyclerView list, String address) {
        idle(Duration.ofMillis(50));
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
