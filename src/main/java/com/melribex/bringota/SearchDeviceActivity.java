/*
 * Scans for Bluetooth LE devices through BleService and lists them in a RecyclerView. Results
 * arrive as local broadcasts handled by bleReceiver, which merges them into myDataSet, the list
 * shared with DeviceListAdapter. updateSearchingUI then picks the panel to show from the list
 * size, the service's scanning flag and showSearchView. onResume registers receivers, may restore
 * a list kept on BOTAApplication, and starts a scan after 300 ms. scanLeDevice refuses to scan
 * without network, permissions or location services. A DFU-mode device whose address matches one
 * saved in shared preferences as mid-update opens DfuActivity or a confirmation dialog.
 */
package com.melribex.bringota;

import android.Manifest;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.melribex.bringota.app.BOTAApplication;
import com.melribex.bringota.bleservice.BleService;
import com.melribex.bringota.dailog.DialogDfuConfrimFragment;
import com.melribex.bringota.databinding.ActivitySearchDeviceBinding;
import com.melribex.bringota.dfu.ConnectivityChangeReceiver;
import com.melribex.bringota.dfu.DfuActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchDeviceActivity extends AppCompatActivity implements ConnectivityChangeReceiver.OnConnectivityChangedListener {


    /**
     * Request code for the enable-Bluetooth prompt, which is started both from mReceiver and from
     * onResume.
     */
    private final static int REQUEST_ENABLE_BLE = 1;
    /**
     * Set in onCreate and read later by mReceiver and onResume, so both rely on onCreate having
     * found an adapter.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    List<BluetoothDevice> mBluetoothDevice;
    DeviceListAdapter deviceAdapter;

    ActivitySearchDeviceBinding binding;

    /**
     * Shares the value 1 with REQUEST_ENABLE_BLE; permission results and activity results come
     * back through different callbacks, so the two do not collide.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;


    /**
     * The same list object is given to deviceAdapter; when onResume restores a saved list it
     * reassigns this field and hands that list to the adapter too, so both keep pointing at one
     * list.
     */
    private ArrayList<BleModel> myDataSet = new ArrayList<>();

    /**
     * Read only by filterResult, which copies entries from here into myDataSet.
     */
    private HashMap<String, BleModel> rawDevices = new HashMap<>();


    /**
     * Gates the third branch of updateSearchingUI. It is set false after a restore so the
     * searching panel does not cover the restored list while a scan runs, and set true again on
     * "scanComplete".
     */
    private boolean showSearchView = true;


    /**
     * Calls back into onConnectivityChanged, which keeps isConnected current for scanLeDevice.
     */
    private ConnectivityChangeReceiver connectivityChangeReceiver;


    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Entries are matched by address, ignoring case. A known device is refreshed in
                // place; an unknown one is appended. Both paths pass -0.0F as the signal value.
                case "bleFound":
                    String name = intent.getStringExtra("name");
                    String address = intent.getStringExtra("address");
                    String major = intent.getStringExtra("major");
                    String minor = intent.getStringExtra("minor");
                    boolean isExists = false;
                    for (int i = 0; i < myDataSet.size(); i++) {
                        if (myDataSet.get(i).deviceAddress.equalsIgnoreCase(address)) {
                            myDataSet.get(i).refreshData(name, address, major, minor, -0.0F);
                            isExists = true;
                            break;
                        }
                    }
                    if (!isExists) {
                        BleModel bm = new BleModel(name, address, major, minor, -0.0F);
                        myDataSet.add(bm);

                        // Only a newly added DFU-mode entry runs the resume check, so repeated
                        // advertisements from the same device do not reopen the dialog or
                        // DfuActivity.
                        if (bm.isDfu()) {
                            handleLastUpdateDfu(bm);
                        }

                    }


                    break;

                case "scanComplete":
                    showSearchView = true;
                    boolean isEmpty = intent.getBooleanExtra("isEmpty", false);
                    // An empty scan returns early, skipping the pruning below and the trailing
                    // updateSearchingUI call.
                    if (isEmpty) {
                        updateSearchingUI();
                        return;
                    }

                    // remove the normal-mode entry of every device that is in dfu mode

                    ArrayList<BleModel> dfuModels = new ArrayList<>();
                    for (BleModel bleModel : myDataSet) {
                        if (bleModel.isDfu()) {
                            dfuModels.add(bleModel);
                        }
                    }

                    // For each DFU entry, drop the first normal entry whose
                    // getDfuAddressWithoutDfuMode() equals the DFU entry's address. Example: the
                    // DFU entry has address X and a normal entry maps to X, so the normal entry is
                    // removed and only the DFU entry is listed.
                    for (BleModel bleModel : dfuModels) {
                        for (BleModel model : myDataSet) {
                            if (!model.isDfu()) {

                                if (model.getDfuAddressWithoutDfuMode().equalsIgnoreCase(bleModel.deviceAddress)) {
                                    myDataSet.remove(model);

                                    // Leaving the inner loop right after remove is required:
                                    // continuing the for-each over the modified list would throw
                                    // ConcurrentModificationException.
                                    break;
                                }

                            }
                        }
                    }


                    updateSearchingUI();
                    break;

            }
            // Runs after every action, including the registered actions that match no case. For
            // "scanComplete" with results it runs a second time.
            updateSearchingUI();
        }


    };

    /**
     * Set from the start intent or onNewIntent. handleLastUpdateDfu reads it and resets it when it
     * opens DfuActivity.
     */
    boolean isFromDfu;

    /**
     * When the adapter reports STATE_OFF, asks the user to re-enable Bluetooth. If the system
     * prompt cannot be started, it shows a toast and opens the Bluetooth settings screen instead.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    if (!mBluetoothAdapter.isEnabled()) {

                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        try {
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLE);
                        } catch (Exception e) {
                            Toast.makeText(SearchDeviceActivity.this, getString(R.string.bluetooth_disable_text), Toast.LENGTH_SHORT).show();
                            Intent intent1 = new Intent();
                            intent1.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(intent1);

                        }
                    }
                }
            }
        }
    };


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only ever sets the flag; a later intent without the extra keeps the earlier value.
        if (intent.getBooleanExtra("isDfu", false)) {
            isFromDfu = true;
        }
    }

    /**
     * Starts true so a scan may begin before the first connectivity broadcast arrives.
     */
    private boolean isConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivitySearchDeviceBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // A new search screen opened from DfuActivity gets "isDfu" in its start intent.
        isFromDfu = getIntent().getBooleanExtra("isDfu", false);

        binding.recyclerDeviceList.setVisibility(View.VISIBLE);


        connectivityChangeReceiver = new ConnectivityChangeReceiver(this);

        ShowGif();
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        binding.recyclerDeviceList.setLayoutManager(manager);

        // The adapter also receives this activity, not just the application context.
        deviceAdapter = new DeviceListAdapter(getApplicationContext(), this);
        deviceAdapter.setData(myDataSet);

        binding.recyclerDeviceList.setAdapter(deviceAdapter);

        binding.layToolbar.imgBack.setOnClickListener(v -> onBackPressed());


        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            // Finishing here returns before any receiver is registered, which is why onDestroy
            // wraps its unregister of mReceiver in a try.
            Toast.makeText(this, "no ble support", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Manual rescan: checks permissions, refreshes the panels, then scans after 2 s. Unlike
        // onResume's delayed scan, the callback does not check whether the screen is still
        // resumed.
        binding.btnRescane.setOnClickListener(view -> {
            if (checkPermission()) {
                updateSearchingUI();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(true);
                    }
                }, 2000);
            }

        });


        // mReceiver stays registered for the activity's whole life and is released in onDestroy.
        // On API 33 and above it is marked not exported.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED);

        } else {
            registerReceiver(mReceiver, filter);
        }


        IntentFilter filter_conn = new IntentFilter();
        filter_conn.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectivityChangeReceiver, filter_conn, RECEIVER_NOT_EXPORTED);

        } else {
            registerReceiver(connectivityChangeReceiver, filter_conn);
        }


        // bleService must exist before updateSearchingUI runs, because that method dereferences it
        // without a null check.
        bleService = new BleService(this);
        bleService.setBluetooth();

    }

    /**
     * Returns true only when every permission needed for this API level is held. Otherwise it
     * shows an explanation dialog and returns false at once. On dismissal it either opens the
     * app's settings page, when the system says a rationale applies, or requests the permissions.
     * API 31 and up needs scan, connect and both location permissions; API 23–30 needs the two
     * location permissions; lower levels pass without checks.
     */
    private boolean checkPermission() {

        // check permission for api 31
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(SearchDeviceActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(SearchDeviceActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(SearchDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(SearchDeviceActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.location_permission_title);
                builder.setMessage(R.string.location_permission_desc);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(dialog -> {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(SearchDeviceActivity.this, Manifest.permission.BLUETOOTH_SCAN) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(SearchDeviceActivity.this, Manifest.permission.BLUETOOTH_CONNECT) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(SearchDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        SearchDeviceActivity.this.startActivity(intent);

                    } else {
                        SearchDeviceActivity.this.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
                // The dialog acts only after this has returned, so the caller has already given
                // up. Scanning must be retried by the user or after a permission result.
                return false;
            }
        } else {
            // check permission for android 6 < 12
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(SearchDeviceActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        ||
                        ContextCompat.checkSelfPermission(SearchDeviceActivity.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.location_permission_title);
                    builder.setMessage(R.string.location_permission_desc);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(dialog -> {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(SearchDeviceActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            SearchDeviceActivity.this.startActivity(intent);
                        } else {
                            SearchDeviceActivity.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSION_REQUEST_COARSE_LOCATION);
                        }
                    });
                    builder.show();
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Glide loads the animated drawable circle-cropped into the searching image.
     */
    public void ShowGif() {
        // loading connecting gif
        Glide.with(this).load(R.drawable.connecting).circleCrop().into(binding.searchingImg);

    }

    private BleService bleService;

    /**
     * Reports false until bleService has been created.
     */
    public boolean isSearching() {
        if (bleService != null) {
            return bleService.isScanning();
        }
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();

        mBluetoothDevice = new ArrayList<>();

        IntentFilter filter_conn = new IntentFilter();
        filter_conn.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectivityChangeReceiver, filter_conn, RECEIVER_NOT_EXPORTED);

        } else {
            registerReceiver(connectivityChangeReceiver, filter_conn);
        }


        // The local results receiver is added here and removed in onPause, so scan results are
        // handled only while the screen is resumed.
        registerReceiver();
        // Asks the user to turn Bluetooth on when it is off.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            try {
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLE);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.bluetooth_disable_text), Toast.LENGTH_SHORT).show();
                Intent intent1 = new Intent();
                intent1.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent1);
            }
            // Returning skips the restore and the scan; both wait for the next onResume after
            // Bluetooth is on.
            return;
        }


        // A one-shot restore of the list kept on the application object. The flag is left for
        // scanLeDevice, which keeps the restored list for this scan and clears the flag.
        if (BOTAApplication.application.isRestoreData && BOTAApplication.application.deviceListAdapter != null) {
            // Adopts the application's saved list as myDataSet and clears beaconMajor on each
            // entry. showSearchView is set false so the restored rows stay visible during the
            // coming scan.
            myDataSet = BOTAApplication.application.deviceListAdapter.dataList;
            for (BleModel model : myDataSet) {
                model.beaconMajor = null;
            }
            deviceAdapter.setData(BOTAApplication.application.deviceListAdapter.dataList);
            binding.recyclerDeviceList.setAdapter(deviceAdapter);
            updateSearchingUI();
            showSearchView = false;

        } else {
            // Without a pending restore, the list starts empty on each resume.
            myDataSet.clear();
        }


        // The 300 ms delay lets the receivers and UI settle before scanning; a screen left in the
        // meantime does not scan.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    scanLeDevice(true);
                }
            }
        }, 300);
    }


    /**
     * Any denied entry re-runs checkPermission, which shows the dialog again. A full grant does
     * nothing further, so the user must start the scan. An empty grantResults array, as from a
     * cancelled request, counts as granted because the loop never runs.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                boolean isPermissionGranted = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        isPermissionGranted = false;
                        break;
                    }
                }

                if (!isPermissionGranted) {
                    checkPermission();
                }

                break;
            }
        }

    }


    /**
     * Unregisters both the local results receiver and the connectivity receiver that onResume
     * registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (bleReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(bleReceiver);
        }

        if (connectivityChangeReceiver != null) {
            unregisterReceiver(connectivityChangeReceiver);
        }

    }

    /**
     * Checks network, then permissions, then location services. Each failure refreshes the panels
     * and returns without scanning. When a restore is pending, the restored list is kept and the
     * flag is consumed; otherwise the list is emptied before the scan.
     */
    private void scanLeDevice(boolean enable) {
        if (!isConnected) {
            Toast.makeText(this, getString(R.string.no_internet_desc), Toast.LENGTH_LONG).show();
            updateSearchingUI();
            return;
        }
        if (!checkPermission()) {
            updateSearchingUI();
            return;
        }

        if (!isLocationEnabled(this)) {
            Toast.makeText(this, R.string.location_enabled_error, Toast.LENGTH_LONG).show();
            updateSearchingUI();
            return;
        }


        if (!BOTAApplication.application.isRestoreData) {
            myDataSet.clear();
        } else {
            BOTAApplication.application.isRestoreData = false;
        }


        // Refreshing right after starting lets the searching panel appear, provided the service
        // already reports it is scanning and showSearchView is true.
        bleService.scanStart();
        updateSearchingUI();
    }

    /**
     * Uses the preferences file named after the package, with keys "isUpdating" and
     * "deviceAddress". On a case-insensitive address match (saved "AA:BB" and scanned "aa:bb"
     * match), it publishes the address in Constants.DEVICE_ADRESS. It then opens DfuActivity when
     * the screen came from DFU, otherwise a confirmation dialog.
     */
    private void handleLastUpdateDfu(BleModel model) {
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (sharedPreferences.getBoolean("isUpdating", false)) {
            System.out.println("Last dfu device " + sharedPreferences.getString("deviceAddress", ""));
            System.out.println("scan dfu device " + model.deviceAddress);
            if (sharedPreferences.getString("deviceAddress", "").equalsIgnoreCase(model.deviceAddress)) {
                Constants.DEVICE_ADRESS = sharedPreferences.getString("deviceAddress", "");

                if (isFromDfu) {
                    isFromDfu = false;
                    Intent i = new Intent(SearchDeviceActivity.this, DfuActivity.class);
                    startActivity(i);
                } else {
                    FragmentManager fm = getFragmentManager();
                    DialogDfuConfrimFragment dialogFragment = DialogDfuConfrimFragment.newInstance(model);
                    dialogFragment.show(fm, "dfuConfirm");
                }

            } else {
                // Clears the whole preferences file synchronously, not just the two keys. Later
                // DFU devices are then ignored until "isUpdating" is written again.
                editor.clear().commit();
            }
        }
    }


    /**
     * Three cases. If the list has rows and no scan is running, the list and the toolbar rescan
     * text are shown and its listener is reinstalled. If the list is empty and no scan is running,
     * the scan-again panel is shown. During a scan the searching panel appears only if
     * showSearchView is true; otherwise nothing changes, so a restored list of, say, 3 rows stays
     * visible.
     */
    private void updateSearchingUI() {
        if (myDataSet.size() > 0 && !bleService.isScanning()) {
            binding.searchingLayout.setVisibility(View.GONE);
            binding.linearScanAgain.setVisibility(View.GONE);
            binding.recyclerDeviceList.setVisibility(View.VISIBLE);
            binding.recyclerDeviceList.getAdapter().notifyDataSetChanged();
            binding.layToolbar.reScanTextview.setVisibility(View.VISIBLE);
            binding.layToolbar.reScanTextview.setClickable(true);
            // This toolbar rescan starts immediately, without the 2 s delay of the rescan button.
            binding.layToolbar.reScanTextview.setOnClickListener(view -> {
                if (checkPermission()) {
                    updateSearchingUI();
                    scanLeDevice(true);
                }
            });
        } else if (myDataSet.size() == 0 && !bleService.isScanning()) {
            binding.searchingLayout.setVisibility(View.GONE);
            binding.linearScanAgain.setVisibility(View.VISIBLE);
            binding.recyclerDeviceList.setVisibility(View.GONE);
            binding.layToolbar.reScanTextview.setClickable(false);
        } else if (showSearchView) {
            binding.searchingLayout.setVisibility(View.VISIBLE);
            binding.linearScanAgain.setVisibility(View.GONE);
            binding.recyclerDeviceList.setVisibility(View.GONE);
            binding.layToolbar.reScanTextview.setClickable(false);
        }
    }


    /**
     * Releases the receivers and the pending toolbar callback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mReceiver != null) {
            // not registered when the device has no Bluetooth adapter
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
            }
        }

        if (bleReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(bleReceiver);
        }

        if (connectivityChangeReceiver != null) {
            try {
                unregisterReceiver(connectivityChangeReceiver);
            } catch (Exception e) {
            }
        }


        // Cancels a pending waitNextTimeoutRunnable so it cannot touch the toolbar after the
        // screen is destroyed.
        binding.layToolbar.reScanTextview.removeCallbacks(waitNextTimeoutRunnable);
    }


    private boolean isLocationEnabled(Context context) {
        return LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * Rebuilds myDataSet from rawDevices, keeping only entries with RSSI of -60 or higher (-55 is
     * kept, -72 is dropped). It runs the DFU resume check for each kept DFU entry. HashMap
     * iteration order is unspecified, so row order can differ between calls.
     */
    private void filterResult() {
        myDataSet.clear();
        for (String key : rawDevices.keySet()) {
            BleModel model = rawDevices.get(key);
            if (model.RSSI >= -60) {
                if (model.isDfu()) {
                    handleLastUpdateDfu(model);
                }
                myDataSet.add(model);
            }
        }
        updateSearchingUI();
    }


    /**
     * Registers six actions, but bleReceiver handles only "bleFound" and "scanComplete"; the
     * others only trigger its final updateSearchingUI.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("bleFound");
        filter.addAction("scanComplete");
        filter.addAction("randomString");
        filter.addAction("serialString");
        filter.addAction("registerStatus");
        filter.addAction("timeout");
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .registerReceiver(bleReceiver, filter);
    }

    /**
     * Stores the latest connectivity state for scanLeDevice's network check.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        System.out.println("net connected:" + isConnected);
        this.isConnected = isConnected;
    }


    /**
     * Hides the toolbar rescan text and shows it again 8 s later. updateSearchingUI can make it
     * visible sooner if it reaches its first branch.
     */
    public void waitNextScanUntilTimeOut() {
        binding.layToolbar.reScanTextview.setVisibility(View.GONE);
        binding.layToolbar.reScanTextview.postDelayed(waitNextTimeoutRunnable, 8000);
    }


    Runnable waitNextTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            binding.layToolbar.reScanTextview.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Starts the launcher before finishing, so the user lands on the home screen. It then finishes
     * every activity in this task affinity and kills the process.
     */
    public void quitApp() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        ActivityCompat.finishAffinity(this);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
