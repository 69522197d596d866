/*
 * Robolectric tests of what tapping a scan row opens. Setup turns on the simulated radio, sets the
 * app's firmware version to 2.10 with a file present, and advertises three devices whose company
 * data gives versions 205, 210 and 300, plus one device in DFU mode. Each test taps one row by
 * address and expected dialog tag, then checks the dialog's label, what its buttons do to
 * Constants, started activities and the process, and that a newer device or an active scan opens
 * nothing. Constants are static and shared, so each test sets what it relies on.
 */
package com.melribex.bringota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.melribex.bringota.dfu.DfuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

/** A tap on a row of the search and the dialogs it opens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SearchDeviceActivity> controller;
    private SearchDeviceActivity activity;

    @Before
    public void scan() {
        Radio.on(app);
        // 2.10 matches the 210 advertiser as the same version, since getVersion formats "210" as
        // "2.10"; 205 is older and 300 is newer.
        Constants.APP_CURRENT_VERSION = 2.10f;
        Constants.APP_HAS_FILE = true;
        controller = Radio.search(null);
        activity = controller.get();
        Radio.advertise("BR_OLDER", "AA:00:00:00:00:01", -50, Radio.company76(205));
        Radio.advertise("BR_SAME", "AA:00:00:00:00:02", -50, Radio.company76(210));
        Radio.advertise("BR_NEWER", "AA:00:00:00:00:03", -50, Radio.company76(300));
        Radio.advertise("DfuTarg", "AA:00:00:00:00:30", -50, Radio.hexVersion(0, 0));
        // Six seconds of simulated time lets the scan end, so rows are tappable;
        // tapsWhileScanningAreIgnored restarts the scan to get the opposite case.
        Radio.idle(Duration.ofSeconds(6));
    }

    @Test
    public void tapsWhileScanningAreIgnored() {
        // The toolbar's rescan text starts a new search, and the assertion checks that it is
        // running before the taps.
        activity.binding.layToolbar.reScanTextview.performClick();
        assertTrue(activity.isSearching());

        // Radio.tap returning null means no dialog with that tag was shown, which is checked for
        // both the DFU row and the older-version row.
        assertNull(Radio.tap(activity, "AA:00:00:00:00:30", "dfuConfirm"));
        assertNull(Radio.tap(activity, "AA:00:00:00:00:01", "higherVersion"));
    }

    @Test
    public void dfuRowOpensTheConfirmDialogWhoseYesOpensTheUpdate() {
        DialogFragment dialog = Radio.tap(activity, "AA:00:00:00:00:30", "dfuConfirm");

        // The DFU row shows a name derived from its address: the last three bytes 00 00 30, with
        // the last byte lowered by one, give BR_0000002F.
        assertEquals("BR_0000002F", ((TextView) dialog.getDialog().findViewById(R.id.txtDeviceName)).getText().toString());
        Radio.click(dialog, R.id.buttonYes);
        // An address in DFU mode is stored unchanged. HelpersTest shows
        // getDfuAddressWithoutDfuMode leaves a DfuTarg address as is.
        assertEquals("AA:00:00:00:00:30", Constants.DEVICE_ADRESS);
        assertEquals(DfuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void confirmDialogYesStillOpensTheUpdateAfterTheScreenIsRecreated() {
        Radio.tap(activity, "AA:00:00:00:00:30", "dfuConfirm");
        // DEVICE_ADRESS is cleared before recreating the activity, so the later assertion proves
        // that Yes on the restored dialog sets the address again.
        Constants.DEVICE_ADRESS = "";
        // After recreate, the dialog is found again by its tag in the new activity's
        // FragmentManager, not by the old reference.
        DialogFragment dialog = (DialogFragment) controller.recreate().get().getFragmentManager().findFragmentByTag("dfuConfirm");

        assertEquals("BR_0000002F", ((TextView) dialog.getDialog().findViewById(R.id.txtDeviceName)).getText().toString());
        Radio.click(dialog, R.id.buttonYes);
        assertEquals("AA:00:00:00:00:30", Constants.DEVICE_ADRESS);
        assertEquals(DfuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmDialogNoCloses() {
        DialogFragment dialog = Radio.tap(activity, "AA:00:00:00:00:30", "dfuConfirm");
        Radio.click(dialog, R.id.buttonNo);

        assertFalse(dialog.isAdded());
        // Closing with No must not start any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void olderDeviceOpensTheUpdateDialogAndHidesRescanForEightSeconds() {
        // Version 205 is below 2.10, so the row opens the update dialog.
        DialogFragment dialog = Radio.tap(activity, "AA:00:00:00:00:01", "higherVersion");

        assertTrue(dialog.getDialog().isShowing());
        assertEquals("BR_OLDER", ((TextView) dialog.getDialog().findViewById(R.id.txtDeviceName)).getText().toString());
        // The rescan text stays hidden while the dialog is open, and after 8 simulated seconds it
        // is visible again.
        assertEquals(View.GONE, activity.binding.layToolbar.reScanTextview.getVisibility());
        Radio.idle(Duration.ofSeconds(8));
        assertEquals(View.VISIBLE, activity.binding.layToolbar.reScanTextview.getVisibility());
    }

    @Test
    public void sameVersionDialogYesClosesAndNoQuits() {
        DialogFragment dialog = Radio.tap(activity, "AA:00:00:00:00:02", "sameVersion");
        Radio.click(dialog, R.id.buttonYes);
        assertFalse(dialog.isAdded());
        // Yes on the same-version dialog closes it without killing the process.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        dialog = Radio.tap(activity, "AA:00:00:00:00:02", "sameVersion");
        Radio.click(dialog, R.id.buttonNo);
        assertFalse(dialog.isAdded());
        // No both finishes the activity and kills the process, as ShadowProcess records.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void newerDeviceOpensNothing() {
        // Version 300 is above 2.10, so the row opens neither dialog.
        assertNull(Radio.tap(activity, "AA:00:00:00:00:03", "higherVersion"));
        assertNull(Radio.tap(activity, "AA:00:00:00:00:03", "sameVersion"));
    }
}
