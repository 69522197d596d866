package com.melribex.bringota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melribex.bringota.dfu.DfuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Job 5: the update dialog's handshake that puts an older device into DFU mode, played through the GATT shadows. */
@RunWith(RobolectricTestRunner.class)
public class DialogHigherVersionFragmentTest {
    private static final String ADDRESS = "AA:00:00:00:00:1F";
    private static final byte[] DFU_READY = "BRINGNT_DFUREADY".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private SearchDeviceActivity activity;
    private DialogFragment dialog;
    private final BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(
            UUID.fromString("68f73106-185e-4aa9-b932-aa23d6ed45fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    @Before
    public void openTheUpdateDialog() {
        Radio.on(app);
        Constants.APP_CURRENT_VERSION = 2.10f;
        Constants.APP_HAS_FILE = true;
        Constants.BLE_DEVICE = null;
        activity = Robolectric.buildActivity(SearchDeviceActivity.class).setup().get();
        Radio.idle(Duration.ofMillis(300));
        Radio.advertise("BR_OLDER", ADDRESS, -50, Radio.company76(205));
        Radio.idle(Duration.ofSeconds(6));
        Radio.rows(activity.binding.recyclerDeviceList);
        Radio.row(activity.binding.recyclerDeviceList, ADDRESS).performClick();
        Radio.idle(Duration.ofMillis(50));
        dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("higherVersion");
    }

    private void click(int id) {
        dialog.getDialog().findViewById(id).performClick();
        Radio.idle(Duration.ofMillis(50));
    }

    private String text(int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /** The device accepts the connection, offers its service and acknowledges the writes, as the Bluetooth stack reports them. */
    private BluetoothGatt connectTheDevice() throws Exception {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        LocalServers.idleUntil(() -> !gatts.isEmpty());
        BluetoothGatt gatt = gatts.get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("68f73101-185e-4aa9-b932-aa23d6ed45fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        reply.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(reply);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("68f73102-185e-4aa9-b932-aa23d6ed45fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(reply);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        LocalServers.idleUntil(() -> Arrays.equals(DFU_READY, shadowOf(gatt).getLatestWrittenBytes()));
        settle();
        return gatt;
    }

    /** Lets the app's main thread take what RxAndroidBle's threads hand it, such as a write's acknowledgement. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            Radio.idle(Duration.ZERO);
        }
    }

    private void answer(BluetoothGatt gatt, int value) {
        reply.setValue(new byte[]{(byte) value});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reply);
    }

    @Test
    public void yesWritesTheCommandAndTheReplyEEOpensTheUpdate() throws Exception {
        click(R.id.buttonYes);
        assertEquals(app.getString(R.string.updating), text(R.id.txtDialogHeader));
        answer(connectTheDevice(), 0xEE);
        LocalServers.idleUntil(activity::isFinishing);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("AA:00:00:00:00:20", Constants.DEVICE_ADRESS);
        assertEquals(ADDRESS, Constants.BLE_DEVICE.deviceAddress);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void anotherReplyGivesTheRetryViewWhoseYesTriesAgain() throws Exception {
        click(R.id.buttonYes);
        BluetoothGatt gatt = connectTheDevice();
        answer(gatt, 0x01);
        Radio.idle(Duration.ofSeconds(10));

        assertEquals(app.getString(R.string.continue_to_update), text(R.id.textView2));
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.buttonNo).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        click(R.id.buttonYes);
        assertEquals(app.getString(R.string.updating), text(R.id.txtDialogHeader));
        settle();
        answer(gatt, 0xEE);
        LocalServers.idleUntil(activity::isFinishing);
    }

    @Test
    public void noAnswerWithinTenSecondsGivesTheRetryViewWhoseNoCloses() {
        click(R.id.buttonYes);
        Radio.idle(Duration.ofSeconds(10));

        assertEquals(app.getString(R.string.continue_to_update), text(R.id.textView2));
        click(R.id.buttonNo);
        assertFalse(dialog.isAdded());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void yesWithoutAFirmwareFileDoesNothing() {
        Constants.APP_HAS_FILE = false;
        click(R.id.buttonYes);
        Radio.idle(Duration.ofSeconds(1));

        assertEquals(app.getString(R.string.bring_dogital_key_update), text(R.id.txtDialogHeader));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }
}
