/*
 * Runs a timed Bluetooth LE scan and reports the results as in-process local broadcasts. scanStart
 * starts a low-power scan whose callback fills two collections: an address-to-device map holding
 * every result, and a ScanModel list holding only devices whose names match a prefix or substring,
 * each with the strongest RSSI seen. After scanTime a Handler runs stopBleScan, which stops the
 * scan and either broadcasts an empty "scanComplete" or hands off to scanComplete. scanComplete
 * drops weak entries, turns two bytes of each advertisement into major and minor strings,
 * broadcasts one "bleFound" per device and then a final "scanComplete".
 */
package com.melribex.bringota.bleservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melribex.bringota.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class BleService {
    private final int RSSI_PERIOD_MILLS = 100;
    private final String TAG = "MainService";
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    private ScanSettings scanSettings;
    /**
     * Maps a value 0 to 15 to its uppercase hex digit, for bytesToHex.
     */
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Set right after startScan and cleared at the end of stopBleScan, so a second scanStart
     * during a scan does nothing.
     */
    private boolean isScanning = false;
    private Context mContext;
    /**
     * Keyed by address, so repeated reports of one device collapse into one entry; startBleScan
     * replaces it with a new map for each scan.
     */
    private Map<String, BluetoothDevice> scanResults;
    /**
     * Filtered entries in first-seen order; scanComplete walks this list, not the map.
     */
    private List<ScanModel> scanResultList;

    /**
     * Delay in milliseconds before the posted stop runs.
     */
    private int scanTime = 6 * 1000;
    private int scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
    private android.bluetooth.le.ScanCallback scanCallback;

    private Runnable bleScanStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopBleScan();
        }
    };

    public BleService(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    /**
     * getBluetoothLeScanner returns null while Bluetooth is off, so bleScanner can still be null
     * after this call.
     */
    public void setBluetooth() {
        this.bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        this.bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        this.scanSettings = new ScanSettings.Builder().setScanMode(this.scanMode).build();
    }

    public void scanStart() {
        this.startBleScan();
    }

    private void startBleScan() {
        if (this.isScanning) {
            // a scan is already running; avoid starting a second one
            return;
        }

        if (this.bleScanner == null) {
            this.setBluetooth();
        }

        // If Bluetooth is off the method returns quietly: no scan, no stop posted and no
        // broadcast.
        if (this.bleScanner != null) {
            // The same map and list objects go to the callback, so scanComplete reads exactly what
            // the callback wrote.
            scanResults = new HashMap<>();
            scanResultList = new ArrayList<>();
            // A report delay of 0 makes each result arrive through onScanResult as it is heard
            // rather than in batches.
            no.nordicsemi.android.support.v18.scanner.ScanSettings scanSettings = new no.nordicsemi.android.support.v18.scanner.ScanSettings.Builder()
                    .setScanMode(no.nordicsemi.android.support.v18.scanner.ScanSettings.SCAN_MODE_LOW_POWER)
                    .setReportDelay(0L).build();

            nordicBLEScanCallback = new NordicBLEScanCallback(scanResults, scanResultList);

            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

                // A null filter list reports every advertising device; name filtering happens in
                // the callback.
                scanner.startScan(null, scanSettings, nordicBLEScanCallback);
                this.isScanning = true;

                // stop the scan after [scanTime milliseconds]
                new Handler().postDelayed(bleScanStopRunnable, this.scanTime);

        }
    }

    public boolean isScanning() {
        return this.isScanning;
    }

    /**
     * Stops the compat scan started with nordicBLEScanCallback, broadcasts the outcome and clears
     * isScanning.
     */
    private void stopBleScan() {
        // The platform scanner is stopped only when the adapter is enabled and scanCallback is
        // set.
        if (bleScanner != null) {
            if (bluetoothAdapter.isEnabled()) {
                if (scanCallback != null) {
                    bleScanner.stopScan(scanCallback);
                }
            }
        }
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.stopScan(nordicBLEScanCallback);
        Util.Log("RESEARCH","======SCANSTOP-=====");
        // The flag turns true on any result, whatever the device name, so false means nothing at
        // all was heard.
        if(isScanCallbackEverCalled==false){
            Util.Log("RESEARCH","======scanEMPTY2-=====");
            Intent intent = new Intent("scanComplete");
            intent.putExtra("isEmpty",true);
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);
        }
        else {
            scanComplete();
        }
        // A new scan can start only once this is cleared.
        isScanning = false;

        if (scanCallback != null) {
            scanCallback = null;
        }
    }

    /**
     * Two hex characters per byte, high nibble first; for example {0x0F, 0xA0} gives "0FA0".
     */
    public static String bytesToHex(byte[] bytes){
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking drops sign extension, so byte -1 becomes 255 and indexes HEX_ARRAY
            // correctly.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads the first four bytes as a big-endian int and throws ArrayIndexOutOfBoundsException if
     * fewer exist; for example {0x00, 0x00, 0x01, 0x02} gives 258, and b[0] needs no mask because
     * shifting by 24 leaves only its own bits.
     */
    public int byteArrayToInt(byte[] b)
    {
        return   (b[0] << 24)
                + ((b[1] & 0xFF) << 16)
                + ((b[2] & 0xFF) << 8)
                + (b[3] & 0xFF);
    }


    private void scanComplete() {
        Util.Log("RESEARCH","======scancsacomdpetlet-=====");
        // The map holds every device heard but the list only matching names, so a non-empty map
        // with an empty list skips this branch and sends just the final "scanComplete" without
        // isEmpty.
        if (scanResults.isEmpty()) {
            Util.Log("RESEARCH","======scanEMPTY-=====");
            Intent intent = new Intent("scanComplete");
            intent.putExtra("isEmpty",true);
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);
            return;
        }
        int size = scanResults.size();
        String name = "";
        String major = "00";
        String minor = "00";
        for (ScanModel scanModel: scanResultList) {
            Util.Log(TAG, " "+scanModel.getScanResult().getDevice().getAddress() + " : " + scanModel.getRssi());
            ScanResult result = scanModel.getScanResult();

            name = result.getDevice().getName();

            int rssi = scanModel.getRssi();

            // The RSSI is the strongest one recorded; -60 passes and -61 is skipped.
            if (rssi < -60) {
                continue;
            }

            byte[] bytes = result.getScanRecord().getBytes();

            System.out.println("BYEJUEN name : " + result.getDevice().getName());
            System.out.println("BYEJUEN address : " + result.getDevice().getAddress());
            System.out.println("BYEJUEN bytesToHex : " + bytesToHex(bytes));

            // Records carrying manufacturer id 76 are tried first, then id 89, then any other
            // record longer than 8 bytes; a record goes to only one branch.
            byte[] bytesIos = result.getScanRecord().getManufacturerSpecificData(76);

            byte[] bytesAndroid = result.getScanRecord().getManufacturerSpecificData(89);

            if (bytesIos != null) {

                // The length check keeps bytes[22] and bytes[23] in range; shorter records with id
                // 76 data send nothing and do not fall through to another branch.
                if(bytes.length>26) {

                    // ByteBuffer reads big-endian, so bytes[22] is the high byte.
                    byte[] maj = new byte[] {bytes[22], bytes[23]};

                    System.out.println("BYEJUEN MAJOR bytesToHex : " + bytesToHex(maj));
                    System.out.println("BYEJUEN MAJOR bytesToInt : " + ByteBuffer.wrap(maj).getShort());
                    // The value is decoded as an unsigned 16-bit number.
                    major = String.valueOf(ByteBuffer.wrap(maj).getShort() & 0xFFFF);

                    // minor becomes the last two digits of major; for example 0x1234 gives major
                    // "4660" and minor "60".
                    List<Character> majors = new ArrayList<>();
                    List<Character> minors = new ArrayList<>();
                    if (major.length() > 2) {
                        // Walking backwards collects the last two characters into minors in
                        // reverse order; the loop below restores their order.
                        for (int j = major.length() - 1; j >= 0; j--) {
                            if (j >= major.length() - 2) {
                                minors.add(major.charAt(j));
                            } else {
                                majors.add(major.charAt(j));
                            }
                        }

                        // the leading digits are collected but the full value is sent as major
                        String majorPrefix = "";
                        for (int j = majors.size() - 1; j >= 0; j--) {
                            majorPrefix += majors.get(j);
                        }

                        minor = "";
                        for (int j = minors.size() - 1; j >= 0; j--) {
                            minor += minors.get(j);
                        }
                    }else if (major.length() == 2) {
                        // Two digits are used as they are; for example 0x002A gives "42" for both
                        // major and minor.
                        minor = major;
                    } else if (major.length() == 1) {
                        // A single digit is padded to two; for example 7 gives minor "07".
                        minor = "0" + major;
                    } else {
                        minor = "00";
                    }

                    Intent intent = new Intent("bleFound");
                    // BluetoothDevice is Parcelable, which is what lets the whole device travel as
                    // an extra.
                    intent.putExtra("name", result.getDevice().getName());
                    intent.putExtra("address", result.getDevice().getAddress());
                    intent.putExtra("major", major);
                    intent.putExtra("minor", minor);
                    intent.putExtra("bleDevice", result.getDevice());
                    LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);
                }

            } else if (bytesAndroid != null) {
                // The check keeps bytes[7] and bytes[8] in range.
                if (bytes.length > 8) {

                    byte[] minM = new byte[] {bytes[7], bytes[8]};

                    System.out.println("BYEJUEN MAJOR bytesToHex : " + bytesToHex(minM));
                    System.out.println("BYEJUEN MAJOR bytesToInt : " + ByteBuffer.wrap(minM).getShort());
                    // Here major is hex, not decimal, of the unsigned 16-bit value; for example
                    // 0xFF01 gives "ff01".
                    major = Integer.toHexString(ByteBuffer.wrap(minM).getShort() & 0xFFFF);

                    // Same split as the decimal branch but on hex digits; for example 0x0A05 gives
                    // major "a05" and minor "05", and 0x0005 gives "5" and "05".
                    List<Character> majors = new ArrayList<>();
                    List<Character> minors = new ArrayList<>();
                    if (major.length() > 2) {
                        for (int j = major.length() - 1; j >= 0; j--) {
                            if (j >= major.length() - 2) {
                                minors.add(major.charAt(j));
                            } else {
                                majors.add(major.charAt(j));
                            }
                        }

                        // the leading digits are collected but the full value is sent as major
                        String majorPrefix = "";
                        for (int j = majors.size() - 1; j >= 0; j--) {
                            majorPrefix += majors.get(j);
                        }

                        minor = "";
                        for (int j = minors.size() - 1; j >= 0; j--) {
                            minor += minors.get(j);
                        }
                    } else if (major.length() == 2) {
                        minor = major;
                    } else if (major.length() == 1) {
                        minor = "0" + major;
                    } else {
                        minor = "00";
                    }

                    Intent intent = new Intent("bleFound");
                    intent.putExtra("name", result.getDevice().getName());
                    intent.putExtra("address", result.getDevice().getAddress());
                    intent.putExtra("major", major);
                    intent.putExtra("minor", minor);
                    intent.putExtra("bleDevice", result.getDevice());
                    LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);

                }
            }else if (bytes.length > 8){

                byte[] minM = new byte[] {bytes[7], bytes[8]};

                System.out.println("BYEJUEN MAJOR bytesToHex : " + bytesToHex(minM));
                System.out.println("BYEJUEN MAJOR bytesToInt : " + ByteBuffer.wrap(minM).getShort());
                major = Integer.toHexString(ByteBuffer.wrap(minM).getShort() & 0xFFFF);

                List<Character> majors = new ArrayList<>();
                List<Character> minors = new ArrayList<>();
                if (major.length() > 2) {
                    for (int j = major.length() - 1; j >= 0; j--) {
                        if (j >= major.length() - 2) {
                            minors.add(major.charAt(j));
                        } else {
                            majors.add(major.charAt(j));
                        }
                    }

                    // the leading digits are collected but the full value is sent as major
                    String majorPrefix = "";
                    for (int j = majors.size() - 1; j >= 0; j--) {
                        majorPrefix += majors.get(j);
                    }

                    minor = "";
                    for (int j = minors.size() - 1; j >= 0; j--) {
                        minor += minors.get(j);
                    }
                } else if (major.length() == 2) {
                    minor = major;
                } else if (major.length() == 1) {
                    minor = "0" + major;
                } else {
                    minor = "00";
                }

                Intent intent = new Intent("bleFound");
                intent.putExtra("name", result.getDevice().getName());
                intent.putExtra("address", result.getDevice().getAddress());
                intent.putExtra("major", major);
                intent.putExtra("minor", minor);
                intent.putExtra("bleDevice", result.getDevice());
                LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);

            }
        }

        // Sent even when every entry was filtered out, so receivers get a completion after any
        // "bleFound" broadcasts.
        Intent intent = new Intent("scanComplete");
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);
        return;
    }

    /**
     * Assigned in startBleScan and read in stopBleScan; stopBleScan only runs from the stop posted
     * by startBleScan, which follows the assignment.
     */
    NordicBLEScanCallback nordicBLEScanCallback;
    /**
     * Set by either callback on any single result and read by stopBleScan to pick the empty
     * broadcast.
     */
    private boolean isScanCallbackEverCalled = false;
    /**
     * No-op callback; never registered with the scanner.
     */
    private final no.nordicsemi.android.support.v18.scanner.ScanCallback nordicscanCallback =
            new no.nordicsemi.android.support.v18.scanner.ScanCallback() {
                @Override
                public void onScanResult(int callbackType, no.nordicsemi.android.support.v18.scanner.ScanResult result) {
                    super.onScanResult(callbackType, result);
                }

                @Override
                public void onBatchScanResults(List<no.nordicsemi.android.support.v18.scanner.ScanResult> results) {
                    super.onBatchScanResults(results);
                }
            };


    /**
     * Writes into the map and list handed in by startBleScan, so results reach scanComplete
     * without being copied.
     */
    public class NordicBLEScanCallback extends no.nordicsemi.android.support.v18.scanner.ScanCallback {
        private Map<String, BluetoothDevice> cb_scan_results;
        private List<ScanModel> cb_scans;

        public NordicBLEScanCallback(Map<String, BluetoothDevice> results, List<ScanModel> scans) {
            cb_scan_results = results;
            cb_scans = scans;
        }

        @Override
        public void onScanResult(int callbackType, no.nordicsemi.android.support.v18.scanner.ScanResult result) {
            System.out.println("JOJOJOJOJOJ"+result.getDevice().getName());
            if ((result.getDevice().getName() != null) && result.getDevice().getName().startsWith("BR_")) {
                System.out.println("JOJOJOJOJOJ "+result.getDevice().getName());
            }
            // The lower-cased name must start with "br_" or contain "dfu"; for example "BR_01" and
            // "MyDfuTag" match, while "Br01" does not.
            if ((result.getDevice().getName() != null) && ((result.getDevice().getName().toLowerCase(Locale.ROOT).startsWith("br_")) || (result.getDevice().getName().toLowerCase(Locale.ROOT).contains("dfu")))) {
                boolean isDeviceAdded = false;
                String address = result.getDevice().getAddress();
                // Looks up by address and keeps the stronger RSSI; -70 then -55 stores -55, while
                // -55 then -70 keeps -55.
                for (ScanModel scanned : cb_scans) {
                    if (scanned.getScanResult().getDevice().getAddress().equals(address)) {
                        if (result.getRssi() > scanned.getRssi()) {
                            scanned.setRssi(result.getRssi());
                        }
                        isDeviceAdded = true;
                    }
                }

                if (!isDeviceAdded) {
                    ScanModel scanModel = new ScanModel();
                    scanModel.setScanResult(result);
                    scanModel.setRssi(result.getRssi());
                    cb_scans.add(scanModel);
                }
                Util.Log(TAG,"KKKEE " +result.getDevice().getAddress() + " : " + result.getRssi());
            }

            // Set before the map update and regardless of the name filter.
            if (!isScanCallbackEverCalled) {
                isScanCallbackEverCalled = true;
            }

            // Every result, matching or not, goes into the address map.
            addScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<no.nordicsemi.android.support.v18.scanner.ScanResult> results) {
            for (no.nordicsemi.android.support.v18.scanner.ScanResult result: results) {
                addScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {}

        private void addScanResult(no.nordicsemi.android.support.v18.scanner.ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String deviceAddress = device.getAddress();
            cb_scan_results.put(deviceAddress, device);

        }
    }

    /**
     * Uses the same name filter, RSSI tracking and address map as NordicBLEScanCallback, but on
     * the platform android.bluetooth.le.ScanResult type.
     */
    public class BLEScanCallback extends ScanCallback {
        private Map<String, BluetoothDevice> cb_scan_results;
        private List<ScanModel> cb_scans;

        public BLEScanCallback(Map<String, BluetoothDevice> results, List<ScanModel> scans) {
            cb_scan_results = results;
            cb_scans = scans;
        }

        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result){
            System.out.println("JOJOJOJOJOJ " + result.getDevice().getName());
            if ((result.getDevice().getName() != null) && result.getDevice().getName().startsWith("BR_")) {
                System.out.println("JOJOJOJOJOJ " + result.getDevice().getName());
            }
            if ((result.getDevice().getName() != null) && ((result.getDevice().getName().toLowerCase(Locale.ROOT).startsWith("br_")) || (result.getDevice().getName().toLowerCase(Locale.ROOT).contains("dfu")))) {
                boolean isDeviceAdded = false;

                String address = result.getDevice().getAddress();
                for (ScanModel scanned : cb_scans) {
                    if (scanned.getScanResult().getDevice().getAddress().equals(address)) {
                        if (result.getRssi() > scanned.getRssi()) {
                            scanned.setRssi(result.getRssi());
                        }
                        isDeviceAdded = true;
                    }
                }

                if (!isDeviceAdded) {
                    ScanModel scanModel = new ScanModel();
                    scanModel.setRssi(result.getRssi());
                    cb_scans.add(scanModel);
                }
                Util.Log(TAG," " + result.getDevice().getAddress() + " : " + result.getRssi());
            }

            if (!isScanCallbackEverCalled){
                isScanCallbackEverCalled = true;
            }

            addScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            for (android.bluetooth.le.ScanResult result: results) {
                addScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {}

        private void addScanResult(android.bluetooth.le.ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String deviceAddress = device.getAddress();
            cb_scan_results.put(deviceAddress, device);
        }
    }

}
