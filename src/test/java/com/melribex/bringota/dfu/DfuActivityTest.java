/*
 * Carries the update screen from the app's start through a full run. MainActivity downloads
 * firmware from the local servers, the search lists an older device and its higherVersion dialog
 * is accepted. Radio then plays the device taking the DFU-ready command and replying 0xEE, and the
 * intent the search starts opens DfuActivity. The tests send the DFU library's events as local
 * broadcasts, or run DfuService itself, and check the progress text, the saved update state, the
 * failure dialog and its timeout, and the return to the search when Bluetooth or the network is
 * lost.
 */
package com.melribex.bringota.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melribex.bringota.Constants;
import com.melribex.bringota.LocalServers;
import com.melribex.bringota.MainActivity;
import com.melribex.bringota.R;
import com.melribex.bringota.Radio;
import com.melribex.bringota.SearchDeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import no.nordicsemi.android.dfu.DfuBaseService;

/** The update screen, from the app's start through the update dialog's 0xEE, with the DFU library's events. */
@RunWith(RobolectricTestRunner.class)
public class DfuActivityTest {
    private static final String ADDRESS = "AA:00:00:00:00:1F";
    /**
     * The update is expected to target this address, the one after ADDRESS, in the service intent,
     * the saved preferences and the broadcasts sent here.
     */
    private static final String DFU_ADDRESS = "AA:00:00:00:00:20";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Radio.on(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocalServers.start(app);
    }

    /** The app's start, the firmware check, the search, an older device's update dialog and the device's 0xEE. */
    private DfuActivity openTheUpdate() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalServers.idleUntil(() -> Constants.APP_HAS_FILE && main.findViewById(R.id.progressCircular).getVisibility() == View.GONE);
        main.findViewById(R.id.linearUpdateDigitalKey).performClick();
        ActivityController<SearchDeviceActivity> searchController = Radio.search(shadowOf(app).getNextStartedActivity());
        SearchDeviceActivity search = searchController.get();
        // Version 205 reads ver 2.05, below the downloaded firmware, so tapping the row opens the
        // higherVersion dialog, whose Yes begins the update.
        Radio.advertise("BR_OLDER", ADDRESS, -50, Radio.company76(205));
        Radio.idle(Duration.ofSeconds(6));
        Radio.click(Radio.tap(search, ADDRESS, "higherVersion"), R.id.buttonYes);
        // Radio waits for the DFU-ready command on the write characteristic before the 0xEE reply
        // is notified; the search then finishes and starts the update screen.
        Radio.answer(Radio.acceptDfuCommand(ADDRESS), 0xEE);
        LocalServers.idleUntil(search::isFinishing);
        // The search is taken through pause, stop and destroy before the update screen is built
        // from the intent it started, so the two activities are not running together.
        searchController.pause().stop().destroy();
        return Robolectric.buildActivity(DfuActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Sends one DfuBaseService event as a local broadcast for DFU_ADDRESS, with data as its value,
     * and idles the looper so the screen's receiver handles it before the next assertion.
     */
    private void send(String action, int data) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU_ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, data));
        Radio.idle(Duration.ofMillis(10));
    }

    private static String text(DfuActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theUpdateRunsOnTheServiceAndEndsInTheSuccessView() throws Exception {
        DfuActivity activity = openTheUpdate();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(DFU_ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(Constants.APP_ABS_PATH_FOR_CURRENT_FILE, service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertTrue(Constants.APP_ABS_PATH_FOR_CURRENT_FILE.endsWith(LocalServers.NEWEST));
        // Starting the service is expected to save DFU_ADDRESS as the update's device, the key
        // SearchDeviceActivity reads after an interruption.
        assertEquals(DFU_ADDRESS, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("deviceAddress", null));

        send(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_CONNECTING);
        assertEquals(app.getString(R.string._dfu_status_connecting), text(activity, R.id.textviewProgress));
        send(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_STARTING);
        assertEquals(app.getString(R.string._dfu_status_starting), text(activity, R.id.textviewProgress));
        // A plain percentage shows as the number and a percent sign: 42 gives 42 %.
        send(DfuBaseService.BROADCAST_PROGRESS, 42);
        assertEquals("42 %", text(activity, R.id.textviewProgress));
        send(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(app.getString(R.string._dfu_status_completed), text(activity, R.id.textviewProgress));
        // Completion leaves only isUpdating=false in the preferences, with the device address
        // removed.
        assertEquals("{isUpdating=false}", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getAll().toString());
        Radio.idle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.afterUpdateLayout).getVisibility());

        // Yes reopens the search, whose list holds one entry before any advertisement; No ends the
        // app by killing its own process.
        activity.findViewById(R.id.buttonYes).performClick();
        SearchDeviceActivity search = Radio.search(shadowOf(app).getNextStartedActivity()).get();
        assertEquals(1, ((RecyclerView) search.findViewById(R.id.recyclerDeviceList)).getAdapter().getItemCount());
        activity.findViewById(R.id.buttonNo).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Idles briefly so the dialog is shown, then reads its message from textView2; a dialog must
     * exist under the tag higherVersion.
     */
    private static String dialogText(DfuActivity activity) {
        Radio.idle(Duration.ofMillis(50));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("higherVersion");
        return ((TextView) dialog.getDialog().findViewById(R.id.textView2)).getText().toString();
    }

    @Test
    public void theLibrarysErrorOpensTheFailedDialogWhoseYesStartsANewRunThatTimesOut() throws Exception {
        DfuActivity activity = openTheUpdate();
        // Runs DfuService itself on the started intent; the library's error comes back to the
        // screen as the higherVersion dialog, with _dfu_callback followed by DFU FILE NOT FOUND.
        Robolectric.buildService(DfuService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        LocalServers.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("higherVersion") != null);

        assertEquals(app.getString(R.string._dfu_callback) + " DFU FILE NOT FOUND", dialogText(activity));
        Radio.click((DialogFragment) activity.getFragmentManager().findFragmentByTag("higherVersion"), R.id.buttonYes);
        assertEquals(DFU_ADDRESS, shadowOf(app).getNextStartedService().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertNull(activity.getFragmentManager().findFragmentByTag("higherVersion"));

        // With no library event for fifteen seconds of looper time, the same dialog returns with
        // the timeout text.
        Radio.idle(Duration.ofSeconds(15));
        assertEquals(app.getString(R.string._dfu_failed_timeout), dialogText(activity));
    }

    @Test
    public void bluetoothOffLeavesForTheSearchWhichReopensTheUpdateForThatDevice() throws Exception {
        DfuActivity activity = openTheUpdate();
        // Bluetooth turning off finishes the update screen and starts the search with isDfu set;
        // that search, seeing DfuTarg at DFU_ADDRESS, opens the update screen again.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Radio.idle(Duration.ofMillis(10));

        assertTrue(activity.isFinishing());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("isDfu", false));
        Radio.search(back);
        Radio.advertise("DfuTarg", DFU_ADDRESS, -50, Radio.hexVersion(0, 0));
        Radio.idle(Duration.ofSeconds(6));
        assertEquals(DfuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkLostLeavesForTheSearch() throws Exception {
        DfuActivity activity = openTheUpdate();
        // A lost network is expected to be handled like Bluetooth turning off: the screen finishes
        // and the search starts with isDfu.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Radio.idle(Duration.ofMillis(10));

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("isDfu", false));
    }

    @Test
    public void dfuServiceIsDeclaredAndItsNotificationsLeadToTheUpdateScreen() {
        // The manifest must declare DfuService, its notifications must target
        // NotificationActivity, and that activity must forward straight to DfuActivity.
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, DfuService.class), 0));
        assertEquals(NotificationActivity.class, new DfuService().getNotificationTarget());

        Robolectric.buildActivity(NotificationActivity.class).setup();
        assertEquals(DfuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
