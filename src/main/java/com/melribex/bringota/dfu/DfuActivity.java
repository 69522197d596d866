/*
 * Runs a Bluetooth LE firmware update as soon as the screen is created, sending the zip at
 * Constants.APP_ABS_PATH_FOR_CURRENT_FILE to the device at deviceAdress. onCreate marks the update
 * as in progress in private shared preferences, registers the progress and log listeners, then
 * calls startDfu, which hands the job to DfuService and arms a 15 second start timeout. Progress
 * callbacks drive the title, percentage text and progress bar; completion clears the preferences
 * and, one second later, swaps in a layout whose two buttons either go back to
 * SearchDeviceActivity or leave the app. Service errors and the timeout go through
 * displayErrorMsg's dialog, which can call the public retry or quitApp. Bluetooth turning off or
 * connectivity loss returns to SearchDeviceActivity.
 */
package com.melribex.bringota.dfu;

import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.melribex.bringota.BluetoothUtils;
import com.melribex.bringota.Constants;
import com.melribex.bringota.R;
import com.melribex.bringota.SearchDeviceActivity;
import com.melribex.bringota.app.BOTAApplication;
import com.melribex.bringota.dailog.DialogHigherVersionFragment;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuLogListener;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * The activity passes itself to ConnectivityChangeReceiver in onCreate, so that receiver reports
 * network changes through onConnectivityChanged.
 */
public class DfuActivity extends AppCompatActivity implements ConnectivityChangeReceiver.OnConnectivityChangedListener {
    private TextView textUploading;
    private TextView textPercentage;
    private ProgressBar progressBar;
    private BluetoothDevice selectedDevice;
    private DfuServiceController dfuController;
    private Button selectFileButton;
    private Button uploadButton;
    private Button connectButton;
    /**
     * Static, so it is shared by every instance of this activity; each onCreate replaces it, and
     * onError reads it to tell a Bluetooth-off failure from other errors.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Target address for DfuServiceInitiator, also passed back to SearchDeviceActivity on exit;
     * taken from Constants.DEVICE_ADRESS, or from the deviceAddress extra when isUpdating is true.
     */
    private String deviceAdress = "";
    /**
     * Set only from the launching intent; the log listener acts on error-level events only while
     * this is true.
     */
    private boolean isUpdating = false;
    /**
     * Becomes true when the service reports that the DFU process is starting; retryRunnable checks
     * it 15 seconds after startDfu, and retry resets it.
     */
    private boolean isStrted = false;
    private Handler handler;
    private SharedPreferences.Editor editor;
    private SharedPreferences pref;

    private static final String TAG = "DfuActivity";

    private static final String EXTRA_URI = "uri";

    private static final int SELECT_FILE_REQ = 1;
    private static final int SELECT_INIT_FILE_REQ = 2;

    private Uri fileStreamUri;
    private Uri initFileStreamUri;
    /**
     * startDfu copies fileTypeTmp into fileType; both survive recreation through the saved bundle.
     */
    private int fileType;
    private int fileTypeTmp;
    private String filePath;
    private String initFilePath;
    /**
     * Restored with |=, so a true value already set by setGUI when DfuService is running is not
     * cleared by the bundle.
     */
    private boolean statusOk;
    private static final int ENABLE_BT_REQ = 0;

    private static final String DATA_DEVICE = "device";
    private static final String DATA_FILE_TYPE = "file_type";
    private static final String DATA_FILE_TYPE_TMP = "file_type_tmp";
    private static final String DATA_FILE_PATH = "file_path";
    private static final String DATA_FILE_STREAM = "file_stream";
    private static final String DATA_INIT_FILE_PATH = "init_file_path";
    private static final String DATA_INIT_FILE_STREAM = "init_file_stream";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String DATA_STATUS = "status";
    private static final String DATA_SCOPE = "scope";
    private static final String DATA_DFU_COMPLETED = "dfu_completed";
    private static final String DATA_DFU_ERROR = "dfu_error";

    /**
     * True between onResume and onPause; the completion and error callbacks use it to choose
     * between cancelling the service notification and storing the outcome in dfuCompleted or
     * dfuError.
     */
    private boolean resumed;
    /**
     * Null means no scope; it is only written to the bundle when non-null.
     */
    private Integer scope;
    private boolean dfuCompleted;
    private String dfuError;

    private final static String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
    private final static String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private final static String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
    private final static String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private static final String PREFS_FILE_SCOPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SCOPE";
    /**
     * On loss of connectivity the update screen is closed, and SearchDeviceActivity is opened with
     * isDfu set and the current address.
     */
    @Override
    public void onConnectivityChanged(boolean connected) {
        if (!connected) {
            showToast(getString(R.string.no_internet_desc));

            startActivity(new Intent(this, SearchDeviceActivity.class).putExtra("isDfu", true).putExtra("address", deviceAdress));
            finish();

        }
    }
    /**
     * Created in onCreate and registered in onResume; onPause unregisters it only when it is
     * non-null.
     */
    private ConnectivityChangeReceiver connectivityChangeReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Refreshes the static adapter; onError calls isEnabled on it without a null check.
        mBluetoothAdapter = manager.getAdapter();
        // Default target; the isUpdating extra below may replace it.
        deviceAdress = Constants.DEVICE_ADRESS;
        connectivityChangeReceiver = new ConnectivityChangeReceiver(this);
        handler = new Handler();


        // These preferences mark an update as in progress; they stay set until the update
        // completes or the log listener sees an error, so an interrupted run can be detected
        // later.
        pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        editor = pref.edit();

        Intent intent = getIntent();
        // When relaunched with isUpdating true, the address comes from the extra and is written
        // back to Constants.DEVICE_ADRESS, which the name lookup below and startDfu's log lines
        // read.
        if (intent.hasExtra("isUpdating")) {
            isUpdating =  intent.getBooleanExtra("isUpdating", false);
            if(isUpdating) {
                deviceAdress= intent.getStringExtra("deviceAddress");
                Constants.DEVICE_ADRESS=deviceAdress;
            }
        }
        // Always written as true here, whatever the extra said; the flag is cleared only on
        // completion or on an error-level log event.
        editor.putBoolean("isUpdating", true);
        editor.putString("deviceAddress", deviceAdress);
        editor.putString("filePath", Constants.APP_ABS_PATH_FOR_CURRENT_FILE);
        editor.apply();

        String beforeFormat = "";
        for (int i = 0; i < Constants.DEVICE_ADRESS.length(); ++i) {
            if (Constants.DEVICE_ADRESS.charAt(i) != ':') {
                beforeFormat = beforeFormat + Constants.DEVICE_ADRESS.charAt(i);
            }
        }
        ((TextView) findViewById(R.id.textView3)).setText(BluetoothUtils.getDfuNameFromAddress(Constants.DEVICE_ADRESS));
        ((TextView) findViewById(R.id.textView4)).setText("");

        ((TextView) findViewById(R.id.textView6)).setText("");

        ((TextView) findViewById(R.id.textView7)).setText(String.format(getString(R.string.dft_updating_message), Constants.APP_CURRENT_VERSION));
        // finish() only schedules the close, so the rest of onCreate still runs on a device
        // without BLE.
        isBLESupported();

        if (!isBLEEnabled()) {
            Log.i(TAG, "BLE not enabled");
            showBLEDialog();
        }
        // setGUI runs before the bundle is restored, so the statusOk it may set is kept by the |=
        // below.
        setGUI();

        fileType = 0;

        if (savedInstanceState != null) {
            fileType = savedInstanceState.getInt(DATA_FILE_TYPE);
            fileTypeTmp = savedInstanceState.getInt(DATA_FILE_TYPE_TMP);
            filePath = savedInstanceState.getString(DATA_FILE_PATH);
            fileStreamUri = savedInstanceState.getParcelable(DATA_FILE_STREAM);
            initFilePath = savedInstanceState.getString(DATA_INIT_FILE_PATH);
            initFileStreamUri = savedInstanceState.getParcelable(DATA_INIT_FILE_STREAM);
            selectedDevice = savedInstanceState.getParcelable(DATA_DEVICE);
            statusOk |= savedInstanceState.getBoolean(DATA_STATUS);
            // containsKey keeps a missing scope as null instead of getInt's default of 0.
            scope = savedInstanceState.containsKey(DATA_SCOPE) ? savedInstanceState.getInt(DATA_SCOPE) : null;
            if (uploadButton != null)
                uploadButton.setEnabled(selectedDevice != null && statusOk);
            dfuCompleted = savedInstanceState.getBoolean(DATA_DFU_COMPLETED);
            dfuError = savedInstanceState.getString(DATA_DFU_ERROR);
        }
        // Listeners go in before startDfu so no early service event is missed. Both are removed in
        // onDestroy.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);

        DfuServiceListenerHelper.registerLogListener(this, dfuLogListener);
        // startDfu is called on every creation, including one that restores a saved state.
        startDfu();
    }


    /**
     * Resets the update popup to its progress state, hiding the post-update layout, and looks up
     * the progress views; retry calls it again before restarting. If DfuService is already
     * running, statusOk is set and the percentage text is cleared.
     */
    private void setGUI() {
        findViewById(R.id.afterUpdateLayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.popupProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.popUpFrame).setVisibility(View.VISIBLE);

        textPercentage = findViewById(R.id.textviewProgress);
        progressBar = findViewById(R.id.progressBar);

        PreferenceManager.getDefaultSharedPreferences(this);
        if (isDfuServiceRunning()) {
            statusOk = true;
            showProgressBar();
        }
    }

    private void showProgressBar() {
        textPercentage.setText(null);

    }

    /**
     * Builds the initiator for deviceAdress with the zip path from Constants, keeping and
     * restoring the bond, with packet receipt notifications off and a 100 ms delay before each
     * data object. It then starts DfuService, keeps the returned controller for abort calls, and
     * schedules retryRunnable.
     */
    protected void startDfu() {
        // The pending type is applied and the file fields are cleared; the initiator uses only the
        // zip path from Constants.
        fileType = fileTypeTmp;

        filePath = null;
        fileStreamUri = null;
        Log.i(TAG, "dfu setup");
        Log.i(TAG, Constants.DEVICE_ADRESS);
        Log.i(TAG, Constants.APP_ABS_PATH_FOR_CURRENT_FILE);
        Log.i(TAG, Constants.APP_CURRENT_VERSION_FILE_NAME);
        try {
            final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAdress).setDeviceName("Nordic_").setKeepBond(true).setRestoreBond(true).setPacketsReceiptNotificationsEnabled(false).setPrepareDataObjectDelay(100);

            Log.i(TAG, "dfu link");
            starter.setZip(Constants.APP_ABS_PATH_FOR_CURRENT_FILE);
            Log.i(TAG, "dfu start");
            // No foreground notification is requested, and DfuService's
            // updateForegroundNotification override only logs.
            starter.setForeground(false);
            starter.setDisableNotification(true);
            dfuController = starter.start(this, DfuService.class);
            // 15 * 1000 = 15000 ms; if onDfuProcessStarting has not fired by then, retryRunnable
            // shows a timeout.
            handler.postDelayed(retryRunnable, 15 * 1000);
        } catch (Exception ex) {
            Log.i("ERROR", "SKDLJFLKJSFDKLJ");
            ex.printStackTrace();

        }
    }

    /**
     * Unregisters the listeners added in onCreate, aborts a transfer that is still running, and
     * drops a pending timeout so retryRunnable cannot fire after destruction.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "destroyed");
        super.onDestroy();

        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        DfuServiceListenerHelper.unregisterLogListener(this, dfuLogListener);
        if (dfuController != null && !dfuController.isAborted())
            dfuController.abort();
        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
        }
    }

    /**
     * Saves the fields that onCreate restores; scope is left out when null, so containsKey
     * restores it as null.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DATA_FILE_TYPE, fileType);
        outState.putInt(DATA_FILE_TYPE_TMP, fileTypeTmp);
        outState.putString(DATA_FILE_PATH, filePath);
        outState.putParcelable(DATA_FILE_STREAM, fileStreamUri);
        outState.putString(DATA_INIT_FILE_PATH, initFilePath);
        outState.putParcelable(DATA_INIT_FILE_STREAM, initFileStreamUri);
        outState.putParcelable(DATA_DEVICE, selectedDevice);
        outState.putBoolean(DATA_STATUS, statusOk);
        if (scope != null)
            outState.putInt(DATA_SCOPE, scope);
        outState.putBoolean(DATA_DFU_COMPLETED, dfuCompleted);
        outState.putString(DATA_DFU_ERROR, dfuError);
    }


    /**
     * Unregisters the receivers registered in onResume; the two calls must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "paused");
        super.onPause();
        resumed = false;
        unregisterReceiver(mReceiver);
        if (connectivityChangeReceiver != null)
            unregisterReceiver(connectivityChangeReceiver);
    }


    /**
     * Returns nothing; without the BLE feature it shows a toast and finishes the activity.
     */
    private void isBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast("no_ble");
            finish();
        }
    }

    /**
     * Reads the default adapter rather than mBluetoothAdapter; it returns false when the device
     * has no adapter.
     */
    private boolean isBLEEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }


    private void showBLEDialog() {
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }


    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Compares each running service's class name with DfuService; Integer.MAX_VALUE asks for the
     * whole list.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    /**
     * Registers for Bluetooth state and connectivity broadcasts on every resume, balancing
     * onPause. On Android 13 and later RECEIVER_NOT_EXPORTED is passed, so other apps cannot send
     * to these receivers, while system broadcasts still arrive.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        final IntentFilter mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, mFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, mFilter);
        }

        final IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectivityChangeReceiver, connectionFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectivityChangeReceiver, connectionFilter);
        }
    }

    /**
     * onError calls this when Bluetooth is off, so that path closes the screen the same way as the
     * back key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Passed to DialogHigherVersionFragment to say whether the failure was the start timeout or an
     * error reported by the service.
     */
    public enum DFU_ERROR {
        TIME_OUT,
        DFU_FAILED
    }

    /**
     * Receives service events through DfuServiceListenerHelper once onCreate registers it, and
     * drives the title, the percentage text and the progress bar.
     */
    private final  DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {

            // Ignored after completion, so the finished screen's title and text are not reset by a
            // later connecting event.
            if(isUpdateSucessfully) return;
            ((TextView) findViewById(R.id.textView1)).setText(R.string._dfu_title);

            progressBar.setIndeterminate(true);

            Log.i(TAG, "connecting: " + deviceAddress);
            textPercentage.setText(R.string._dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            // Marks the start so that the pending retryRunnable does nothing.
            isStrted = true;
            progressBar.setIndeterminate(true);
            Log.i(TAG, "starting: " + deviceAddress);
            textPercentage.setText(R.string._dfu_status_starting);
            findViewById(R.id.textDfuText).setVisibility(View.VISIBLE);

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            Log.i(TAG, "enabling: " + deviceAddress);
            textPercentage.setText(R.string._dfu_status_switching_to_dfu);

        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            Log.i(TAG, "validating: " + deviceAddress);
            textPercentage.setText(R.string._dfu_status_validating);


        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            Log.i(TAG, "disconnecting: " + deviceAddress);
            textPercentage.setText(R.string._dfu_status_disconnecting);


        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            isUpdateSucessfully = true;
            Log.i(TAG, "complete: " + deviceAddress);
            // clear() removes every entry in the package preferences, so deviceAddress and
            // filePath go along with the in-progress flag.
            editor.putBoolean("isUpdating", false);
            editor.clear().commit();
            editor.apply();
            textPercentage.setText(R.string._dfu_status_completed);

            TextView textpopup = findViewById(R.id.textView7);

            View versionInfos = findViewById(R.id.versionInfos);
            View afterUpdateLayout = findViewById(R.id.afterUpdateLayout);


            ((TextView) findViewById(R.id.textView1)).setText(R.string.bring_dogital_key_update);
            progressBar.setIndeterminate(false);
            findViewById(R.id.textDfuText).setVisibility(View.GONE);
            // One second after completion, the progress views are replaced by afterUpdateLayout,
            // and its two buttons are wired here.
            Handler h = new Handler();
            h.postDelayed(() -> {
                textpopup.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                textPercentage.setVisibility(View.GONE);
                versionInfos.setVisibility(View.INVISIBLE);
                afterUpdateLayout.setVisibility(View.VISIBLE);

                findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Yes sets isRestoreData on the application and restarts at
                        // SearchDeviceActivity in a fresh task.
                        BOTAApplication.application.isRestoreData = true;
                        Intent intent = new Intent(DfuActivity.this, SearchDeviceActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
                findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No goes to the home screen, finishes every activity in the task and
                        // kills the process, the same steps as quitApp.
                        Intent a = new Intent(Intent.ACTION_MAIN);
                        a.addCategory(Intent.CATEGORY_HOME);
                        a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(a);
                        ActivityCompat.finishAffinity(DfuActivity.this);
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });


            }, 1000);
            // When resumed, the service notification is cancelled after 200 ms; otherwise
            // completion is only recorded in dfuCompleted, which the bundle saves.
            if (resumed) {
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.cancel(DfuService.NOTIFICATION_ID);
                }, 200);
            } else {
                // remember the completion while the activity is not resumed
                dfuCompleted = true;
            }
        }

        // Shows the aborted status and cancels the service notification after 200 ms, whether or
        // not the activity is resumed.
        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.i(TAG, "abort: " + deviceAddress);
            textPercentage.setText(R.string._dfu_status_aborted);
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(DfuService.NOTIFICATION_ID);
            }, 200);
        }

        // percent goes straight to the bar and the text; for example, 42 sets the bar to 42 and
        // shows "42 %".
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.i(TAG, "changed: " + deviceAddress);
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);
            textPercentage.setText(String.valueOf(percent) + " %");
        }

        // Field of this listener object, set in onDfuCompleted and checked in onDeviceConnecting.
        boolean isUpdateSucessfully = false;

        // The notification is cancelled when resumed, otherwise the message is kept in dfuError
        // for the bundle.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.i(TAG, "error: " + message + " : " + deviceAddress);
            if (resumed) {
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(DfuService.NOTIFICATION_ID);
                }, 200);
            } else {
                // save the error
                dfuError = message;
            }
            // With Bluetooth off, no dialog is shown and the screen closes through onBackPressed.
            if (!mBluetoothAdapter.isEnabled()) {
                onBackPressed();
                return;
            }
            retry++;
            // displayErrorMsg aborts the controller and shows the failure dialog with the
            // service's message.
            displayErrorMsg(DFU_ERROR.DFU_FAILED, message);


        }

        int retry = 0;
    };


    /**
     * Leaves for SearchDeviceActivity when Bluetooth goes off. STATE_OFF falls through to
     * STATE_TURNING_OFF, so both are handled alike, and other states are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();   //11:'turning on', 12:'bluetooth is on', 10: 'bluetooth is off', 13: 'turning off'
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        showToast(getString(R.string.bluetooth_disable_text));
                        startActivity(new Intent(DfuActivity.this, SearchDeviceActivity.class).putExtra("isDfu", true).putExtra("address", deviceAdress));
                        finish();
                        break;

                }
            }
        }
    };

    /**
     * On an error-level log event during an update relaunched with isUpdating, clears the
     * in-progress flag, shows a toast and closes the screen. Other events are only logged.
     */
    private final DfuLogListener dfuLogListener = new DfuLogListenerAdapter() {
        @Override
        public void onLogEvent(String deviceAddress, int level, String message) {
            Log.i(TAG, deviceAddress + " : " + level + " : " + message);
            // handle logs
            if (level == DfuBaseService.LOG_LEVEL_ERROR && isUpdating) {
                editor.putBoolean("isUpdating", false);
                editor.apply();
                Toast.makeText(DfuActivity.this, "기기와 연결이 실패하였습니다.", Toast.LENGTH_SHORT).show();

                finish();

            }
        }
    };

    /**
     * Posted by startDfu and cancelled by displayErrorMsg and onDestroy; it reports TIME_OUT only
     * if the start callback never came.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isStrted) {
                displayErrorMsg(DFU_ERROR.TIME_OUT);
            }
        }
    };

    /**
     * Delegates with an empty message, as the timeout has no service message.
     */
    private void displayErrorMsg(DFU_ERROR error) {
        displayErrorMsg(error, "");

    }

    /**
     * Cancels the timeout, aborts the transfer, hides every update panel and shows
     * DialogHigherVersionFragment with the error kind and message. It calls abort without a null
     * check, so dfuController must have been set by startDfu.
     */
    private void displayErrorMsg(DFU_ERROR error, String msg) {
        handler.removeCallbacks(retryRunnable);
        dfuController.abort();
        findViewById(R.id.afterUpdateLayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.popupProgress).setVisibility(View.INVISIBLE);
        findViewById(R.id.popUpFrame).setVisibility(View.INVISIBLE);
        findViewById(R.id.textDfuText).setVisibility(View.INVISIBLE);
        FragmentManager manager = getFragmentManager();
        DialogHigherVersionFragment.newInstance(Constants.BLE_DEVICE, true
                , error, msg).show(manager, "higherVersion");
    }

    /**
     * Public entry point that restarts the update: it clears the start flag, resets the popup
     * through setGUI, and calls startDfu, which arms a new timeout.
     */
    public void retry() {
        isStrted = false;
        setGUI();
        startDfu();
    }

    /**
     * Sends the user to the home screen, finishes every activity of the task and then kills the
     * process.
     */
    public void quitApp() {
        Intent a = new Intent(Intent.ACTION_MAIN);
        a.addCategory(Intent.CATEGORY_HOME);
        a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(a);
        ActivityCompat.finishAffinity(DfuActivity.this);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * No-op base, so dfuLogListener overrides only onLogEvent; being static, it holds no reference
     * to the activity.
     */
    private static class DfuLogListenerAdapter implements DfuLogListener {

        @Override
        public void onLogEvent(String deviceAddress, int level, String message) {

        }

    }
}
