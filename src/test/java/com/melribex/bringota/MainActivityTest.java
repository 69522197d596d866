/*
 * Drives MainActivity's start-up firmware check against the local servers that setUp starts, then
 * checks what the screen and the static Constants fields show. Each case builds the activity,
 * idles the main looper until the spinner is gone, then reads the downloaded file, the update
 * button and the next started activity. Preferences written before the activity is built steer
 * each case: an internet-check address that refuses connections, another FTP host, or an
 * isUpdating flag left by an interrupted update.
 */
package com.melribex.bringota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The firmware check and download, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LocalServers.start(app);
    }

    /**
     * Runs create, start and resume, then idles until the spinner is GONE, which the tests take as
     * the end of the check; assertions on Constants belong after this wait.
     */
    private MainActivity startAndWait() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalServers.idleUntil(() -> activity.binding.progressCircular.getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void newestFirmwareIsDownloadedAndTheButtonOpensTheSearch() throws Exception {
        MainActivity activity = startAndWait();

        assertEquals(2.10f, Constants.APP_CURRENT_VERSION, 0f);
        assertEquals(LocalServers.NEWEST, Constants.APP_CURRENT_VERSION_FILE_NAME);
        assertTrue(Constants.APP_HAS_FILE);
        File downloaded = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), LocalServers.NEWEST);
        assertEquals(downloaded.getPath(), Constants.APP_ABS_PATH_FOR_CURRENT_FILE);
        // Compares the downloaded copy byte for byte with the served file, so a partial download
        // fails here and not only on its name.
        assertArrayEquals(Files.readAllBytes(new File(LocalServers.folder, LocalServers.NEWEST).toPath()), Files.readAllBytes(downloaded.toPath()));
        assertEquals(View.VISIBLE, activity.binding.linearUpdateDigitalKey.getVisibility());
        assertTrue(LocalServers.replies.contains("MODE S 200"));

        // With the file present, the button is expected to open the search screen rather than
        // check again.
        activity.binding.linearUpdateDigitalKey.performClick();
        assertEquals(SearchDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noInternetShowsTheToastAndDownloadsNothing() throws Exception {
        // Points the internet check at a loopback address expected to refuse connections, so the
        // check fails before any download; commit writes synchronously, so the activity reads the
        // value when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("internet_check_url", "http://127.0.0.1:1/").commit();
        MainActivity activity = startAndWait();

        assertEquals(app.getString(R.string.no_internet_desc), ShadowToast.getTextOfLatestToast());
        assertFalse(Constants.APP_HAS_FILE);
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), LocalServers.NEWEST).exists());

        // Without a file the button checks again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("internet_check_url").commit();
        // Starts the servers again, as setUp does, before the second check; the wait needs both
        // the file and the hidden spinner, and this click may open no screen.
        LocalServers.start(app);
        activity.binding.linearUpdateDigitalKey.performClick();
        LocalServers.idleUntil(() -> Constants.APP_HAS_FILE && activity.binding.progressCircular.getVisibility() == View.GONE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedDownloadLeavesNoFileSoTheButtonChecksAgain() throws Exception {
        // A directory named as a newer firmware, 2_30, is placed among the served files; the check
        // is expected to choose it and fail to download it, leaving APP_HAS_FILE false.
        File notAFile = new File(LocalServers.folder, "BR_A1_B2_C3_D4_2_30.zip");
        assertTrue(notAFile.mkdir());
        try {
            MainActivity activity = startAndWait();
            assertFalse(Constants.APP_HAS_FILE);
            activity.binding.linearUpdateDigitalKey.performClick();
            // The click starts another check; waiting for its task to finish, not for the spinner,
            // lets the test assert that the failed run opened nothing.
            LocalServers.idleUntil(() -> activity.asyncTask.getStatus() == AsyncTask.Status.FINISHED);
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // Deleted in finally, so a failing assertion does not leave the directory behind for
            // later tests.
            notAFile.delete();
        }
    }

    @Test
    public void anInterruptedUpdateWithNoFirmwareChecksOnce() throws Exception {
        // The isUpdating flag in the package-named preferences marks an interrupted update;
        // ftp_host points at another loopback address where no firmware is expected to be found.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isUpdating", true).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ftp_host", "127.0.0.2").commit();
        MainActivity activity = startAndWait();

        assertEquals(AsyncTask.Status.FINISHED, activity.asyncTask.getStatus());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anInterruptedUpdateClicksTheButtonByItself() throws Exception {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isUpdating", true).commit();
        // With the flag set and firmware available, the activity is expected to press the button
        // itself and open the search without a click from the test.
        MainActivity activity = startAndWait();

        assertEquals(SearchDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
