/*
 * Runs SearchDeviceActivity on Robolectric's shadowed Bluetooth, location and connectivity
 * services, with Radio feeding advertisements to the scanner and reading the device list back row
 * by row. The scan cases check which devices are listed, how their versions read, and when the
 * scan stops or restarts. Each guard case turns off one precondition and expects no scan. The last
 * three store the isUpdating flag and a device address, as an interrupted update leaves them, and
 * check how a DFU device at that address or another one is handled.
 */
package com.melribex.bringota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.melribex.bringota.dfu.DfuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The device search through Robolectric's Bluetooth shadows, and a pending update resumed from it. */
@RunWith(RobolectricTestRunner.class)
public class SearchDeviceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each case starts with permissions granted and Bluetooth and location on, and with the
        // static firmware fields set as after a successful check with version 2.10.
        Radio.on(app);
        Constants.APP_CURRENT_VERSION = 2.10f;
        Constants.APP_HAS_FILE = true;
    }

    @Test
    public void scanListsTheCompanysDevicesWithTheirVersions() {
        SearchDeviceActivity activity = Radio.search(null).get();
        assertTrue(Radio.scanning());
        // Version text depends on the record type: company 76 carries a plain number, so 205 reads
        // ver 2.05 and 1210 reads ver 12.10, while the hex form is read by its digits, so 0x210
        // reads ver 2.10. 0x8001 shows both ways: as a company 76 number it is 32769, ver 327.69,
        // and by its hex digits it is ver 80.01.
        Radio.advertise("BR_APPLE1", "AA:00:00:00:00:01", -50, Radio.company76(205));
        Radio.advertise("br_apple2", "AA:00:00:00:00:02", -40, Radio.company76(1210));
        Radio.advertise("BR_NORDIC1", "AA:00:00:00:00:03", -55, Radio.hexVersion(89, 0x210));
        Radio.advertise("BR_PLAIN1", "AA:00:00:00:00:04", -60, Radio.hexVersion(0, 0x205));
        Radio.advertise("BR_APPLE3", "AA:00:00:00:00:08", -50, Radio.company76(0x8001));
        Radio.advertise("BR_NORDIC2", "AA:00:00:00:00:09", -50, Radio.hexVersion(89, 0x8001));
        // The expected rows leave out Speaker, BR_FAR at -75 and BR_OLD, list BR_NEAR once
        // although it advertises at -70 and then at -45, and keep br_apple2 with its lower-case
        // name.
        Radio.advertise("Speaker", "AA:00:00:00:00:05", -30, Radio.company76(205));
        Radio.advertise("BR_FAR", "AA:00:00:00:00:06", -75, Radio.company76(205));
        Radio.advertise("BR_NEAR", "AA:00:00:00:00:07", -70, Radio.company76(205));
        Radio.advertise("BR_NEAR", "AA:00:00:00:00:07", -45, Radio.company76(205));
        Radio.advertise("BR_OLD", "AA:00:00:00:00:1F", -50, Radio.company76(205));
        // DfuTarg carries no version, so its row ends with an empty version text after the
        // address.
        Radio.advertise("DfuTarg", "AA:00:00:00:00:20", -50, Radio.hexVersion(0, 0));
        // Six seconds of looper time is expected to be past the end of the scan, which the next
        // assertion checks.
        Radio.idle(Duration.ofSeconds(6));

        assertFalse(Radio.scanning());
        assertEquals(Arrays.asList("BR_APPLE1 AA:00:00:00:00:01 ver 2.05", "br_apple2 AA:00:00:00:00:02 ver 12.10",
                "BR_NORDIC1 AA:00:00:00:00:03 ver 2.10", "BR_PLAIN1 AA:00:00:00:00:04 ver 2.05",
                "BR_APPLE3 AA:00:00:00:00:08 ver 327.69", "BR_NORDIC2 AA:00:00:00:00:09 ver 80.01",
                "BR_NEAR AA:00:00:00:00:07 ver 2.05", "DfuTarg AA:00:00:00:00:20 "), Radio.rows(activity.binding.recyclerDeviceList));

        activity.binding.layToolbar.reScanTextview.performClick();
        assertTrue(Radio.scanning());
    }

    @Test
    public void noResultShowsScanAgainAndItsButtonScansAgain() {
        SearchDeviceActivity activity = Radio.search(null).get();
        // With no advertisements, the screen is expected to hide the empty list and show the
        // scan-again layout.
        Radio.idle(Duration.ofSeconds(6));

        assertEquals(View.VISIBLE, activity.binding.linearScanAgain.getVisibility());
        assertEquals(View.GONE, activity.binding.recyclerDeviceList.getVisibility());
        activity.binding.btnRescane.performClick();
        Radio.idle(Duration.ofSeconds(2));
        assertTrue(Radio.scanning());
    }

    @Test
    public void missingPermissionsShowTheExplanationThenTheRequest() {
        // Only BLUETOOTH_SCAN is denied; the explanation dialog comes first, and the permission
        // request is expected only after it is dismissed.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        SearchDeviceActivity activity = Radio.search(null).get();

        assertFalse(Radio.scanning());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        Radio.idle(Duration.ofMillis(10));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        // With the adapter off, the screen is expected to ask through startActivityForResult with
        // ACTION_REQUEST_ENABLE and not to scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SearchDeviceActivity activity = Radio.search(null).get();

        assertFalse(Radio.scanning());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void locationOffGivesAToastAndNoScan() {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        Radio.search(null);

        assertFalse(Radio.scanning());
        assertEquals(app.getString(R.string.location_enabled_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkLostGivesAToastAndNoScan() {
        SearchDeviceActivity activity = Radio.search(null).get();
        Radio.idle(Duration.ofSeconds(6));
        // A null active network plus the connectivity broadcast acts as a lost connection after
        // the first scan has ended; the rescan button then shows the no-internet toast instead of
        // scanning.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Radio.idle(Duration.ofMillis(10));

        activity.binding.btnRescane.performClick();
        Radio.idle(Duration.ofSeconds(2));
        assertFalse(Radio.scanning());
        assertEquals(app.getString(R.string.no_internet_desc), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes the two keys an interrupted update leaves in the package-named preferences; commit is
     * synchronous, so they are in place before the activity is built.
     */
    private void saveUpdating(String address) {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("isUpdating", true).putString("deviceAddress", address).commit();
    }

    @Test
    public void theDeviceOfAnInterruptedUpdateOpensTheConfirmDialog() {
        // The saved address matches the advertising DfuTarg, so the dfuConfirm dialog is expected,
        // with the address copied into Constants.DEVICE_ADRESS.
        saveUpdating("AA:00:00:00:00:20");
        SearchDeviceActivity activity = Radio.search(null).get();
        Radio.advertise("DfuTarg", "AA:00:00:00:00:20", -50, Radio.hexVersion(0, 0));
        Radio.idle(Duration.ofSeconds(6));

        assertNotNull(activity.getFragmentManager().findFragmentByTag("dfuConfirm"));
        assertEquals("AA:00:00:00:00:20", Constants.DEVICE_ADRESS);
    }

    @Test
    public void comingBackFromTheUpdateScreenOpensItAgainForThatDevice() {
        saveUpdating("AA:00:00:00:00:20");
        // The isDfu extra marks a return from the update screen; in that case no confirm dialog
        // appears and DfuActivity opens directly for the saved device.
        SearchDeviceActivity activity = Radio.search(new Intent(app, SearchDeviceActivity.class).putExtra("isDfu", true)).get();
        Radio.advertise("DfuTarg", "AA:00:00:00:00:20", -50, Radio.hexVersion(0, 0));
        Radio.idle(Duration.ofSeconds(6));

        assertNull(activity.getFragmentManager().findFragmentByTag("dfuConfirm"));
        assertEquals(DfuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherDfuDeviceClearsTheSavedUpdate() {
        saveUpdating("AA:00:00:00:00:20");
        SearchDeviceActivity activity = Radio.search(null).get();
        // A DfuTarg at an address other than the saved one gets no dialog, and every key in the
        // package-named preferences is expected to be cleared, not only isUpdating.
        Radio.advertise("DfuTarg", "AA:00:00:00:00:40", -50, Radio.hexVersion(0, 0));
        Radio.idle(Duration.ofSeconds(6));

        assertNull(activity.getFragmentManager().findFragmentByTag("dfuConfirm"));
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
