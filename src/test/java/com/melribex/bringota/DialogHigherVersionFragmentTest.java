/*
 * Robolectric tests of the update dialog's handshake for a device whose version, 205, is older
 * than the app's 2.10. Setup advertises that device, lets the scan finish and taps its row. Each
 * test presses Yes, then uses the GATT shadows to accept the DFU command connection and answer
 * with a byte, or lets time pass with no answer. The tests then check the dialog texts, the retry
 * view, and whether DfuActivity starts with the stored addresses.
 */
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
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melribex.bringota.dfu.DfuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The update dialog's handshake that puts an older device into DFU mode, played through the GATT shadows. */
@RunWith(RobolectricTestRunner.class)
public class DialogHigherVersionFragmentTest {
    /**
     * The last byte 1F becomes 20 in the DFU address that the reply 0xEE leads to, so
     * DEVICE_ADRESS is expected to be AA:00:00:00:00:20.
     */
    private static final String ADDRESS = "AA:00:00:00:00:1F";
    private final Application app = RuntimeEnvironment.getApplication();
    private SearchDeviceActivity activity;
    private DialogFragment dialog;

    @Before
    public void openTheUpdateDialog() {
        Radio.on(app);
        Constants.APP_CURRENT_VERSION = 2.10f;
        Constants.APP_HAS_FILE = true;
        // BLE_DEVICE is cleared so that the later check on its address proves the Yes flow set it.
        Constants.BLE_DEVICE = null;
        activity = Radio.search(null).get();
        Radio.advertise("BR_OLDER", ADDRESS, -50, Radio.company76(205));
        Radio.idle(Duration.ofSeconds(6));
        dialog = Radio.tap(activity, ADDRESS, "higherVersion");
    }

    private String text(int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void yesWritesTheCommandAndTheReplyEEOpensTheUpdate() throws Exception {
        Radio.click(dialog, R.id.buttonYes);
        // Pressing Yes switches the header to the updating text before any reply arrives.
        assertEquals(app.getString(R.string.updating), text(R.id.txtDialogHeader));
        // The device accepts the GATT connection and answers 0xEE. Starting DfuActivity and
        // finishing the search screen come back on the main looper from other threads, so the test
        // idles until the activity is finishing.
        Radio.answer(Radio.acceptDfuCommand(ADDRESS), 0xEE);
        LocalServers.idleUntil(activity::isFinishing);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), started.getComponent().getClassName());
        // BLE_DEVICE keeps the original address, while DEVICE_ADRESS holds the DFU address with
        // the last byte plus one.
        assertEquals("AA:00:00:00:00:20", Constants.DEVICE_ADRESS);
        assertEquals(ADDRESS, Constants.BLE_DEVICE.deviceAddress);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void anotherReplyGivesTheRetryViewWhoseYesTriesAgain() throws Exception {
        Radio.click(dialog, R.id.buttonYes);
        BluetoothGatt gatt = Radio.acceptDfuCommand(ADDRESS);
        // Any reply other than 0xEE does not start the update. After 10 simulated seconds the
        // dialog shows the retry text and a visible No button.
        Radio.answer(gatt, 0x01);
        Radio.idle(Duration.ofSeconds(10));

        assertEquals(app.getString(R.string.continue_to_update), text(R.id.textView2));
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.buttonNo).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        Radio.click(dialog, R.id.buttonYes);
        assertEquals(app.getString(R.string.updating), text(R.id.txtDialogHeader));
        // The earlier connection is allowed to settle before the same GATT answers 0xEE to the
        // second attempt.
        Radio.settle();
        Radio.answer(gatt, 0xEE);
        LocalServers.idleUntil(activity::isFinishing);
    }

    @Test
    public void noAnswerWithinTenSecondsGivesTheRetryViewWhoseNoCloses() {
        Radio.click(dialog, R.id.buttonYes);
        // With no reply within 10 seconds, the same retry view appears as for a wrong reply.
        Radio.idle(Duration.ofSeconds(10));

        assertEquals(app.getString(R.string.continue_to_update), text(R.id.textView2));
        Radio.click(dialog, R.id.buttonNo);
        assertFalse(dialog.isAdded());
        // No closes the dialog but leaves the search screen running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void yesAgainWhileTheFirstConnectionIsPendingOpensTheUpdateOnce() throws Exception {
        Radio.click(dialog, R.id.buttonYes);
        // Yes is pressed again after the timeout while the first connection has not yet been
        // accepted, then a single accepted connection answers 0xEE.
        Radio.idle(Duration.ofSeconds(10));
        Radio.click(dialog, R.id.buttonYes);
        Radio.settle();
        Radio.answer(Radio.acceptDfuCommand(ADDRESS), 0xEE);
        LocalServers.idleUntil(activity::isFinishing);

        assertEquals(DfuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The second getNextStartedActivity being null shows that DfuActivity was started only
        // once for the two presses.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void yesWithoutAFirmwareFileDoesNothing() {
        // Without a firmware file, Yes keeps the original header and opens no GATT connection to
        // the device.
        Constants.APP_HAS_FILE = false;
        Radio.click(dialog, R.id.buttonYes);
        Radio.idle(Duration.ofSeconds(1));

        assertEquals(app.getString(R.string.bring_dogital_key_update), text(R.id.txtDialogHeader));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }
}
