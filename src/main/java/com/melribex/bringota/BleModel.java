/*
 * Holds one scanned Bluetooth device's name, address, beacon major and minor strings and signal
 * strength, with helpers that derive display and DFU data from them. Identity rests on the address
 * alone, so equality and hashing ignore name, beacon and RSSI changes. refreshData overwrites
 * every field except bluetoothDevice. getVersion turns the major number into a dotted version
 * string, isDfu checks the name, and getDfuAddressWithoutDfuMode shifts the address's last byte up
 * by one.
 */
package com.melribex.bringota;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;
import java.util.Objects;

public class BleModel {

    public String deviceName;
    public String deviceAddress;
    public String beaconMajor;
    public String beaconMinor;
    public float RSSI;
    /**
     * Never set by the constructor or refreshData; it stays null until code assigns it directly.
     */
    public BluetoothDevice bluetoothDevice;

    public BleModel(String deviceName, String deviceAddress, String beaconMajor, String beaconMinor, float RSSI) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.beaconMajor = beaconMajor;
        this.beaconMinor = beaconMinor;
        this.RSSI = RSSI;
    }

    public void refreshData(String deviceName, String deviceAddress, String beaconMajor, String beaconMinor, float RSSI) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.beaconMajor = beaconMajor;
        this.beaconMinor = beaconMinor;
        this.RSSI = RSSI;
    }


    /**
     * Equality uses only deviceAddress, so two scans of one device with different names or RSSI
     * compare equal; a null address equals only another null address.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BleModel bleModel = (BleModel) o;
        return Objects.equals(deviceAddress, bleModel.deviceAddress);
    }


    /**
     * Hashes the same single field that equals compares, keeping the two consistent for hash-based
     * collections.
     */
    @Override
    public int hashCode() {
        return Objects.hash(deviceAddress);
    }

    public String getVersion() {
        String version = "";
        try {
            // The major encodes the version as hundreds and remainder: 203 gives "2.03", 215 gives
            // "2.15", 5 gives "0.05"; a null or non-numeric major is caught and yields the empty
            // string.
            int temp = Integer.parseInt(this.beaconMajor);
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            sb.append(temp / 100);
            sb.append(".");

            String minor = temp % 100 + "";
            // Pads a one-digit remainder so 203 reads 2.03 rather than 2.3.
            if (minor.length() == 1) {
                sb.append("0");
            }
            sb.append(minor);

            version = sb.toString();
        } catch (Exception e){

        }

        return version;
    }

    public boolean isDfu(){
        // The match ignores case, so "MyDFU" and "dfu_boot" both count; a null name is never DFU.
        return deviceName != null && deviceName.toLowerCase(Locale.ROOT).contains("dfu");
    }

    public String getDfuAddressWithoutDfuMode(){
        // Only non-DFU models get the shifted address; DFU models and any parse failure return
        // deviceAddress unchanged.
        if (!isDfu()){
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(deviceAddress.substring(0, deviceAddress.lastIndexOf(":") + 1));
                // Parses the part after the last colon as hex and adds one: "AA:BB:CC:DD:EE:0F"
                // becomes "AA:BB:CC:DD:EE:10", and "09" becomes "0A" after padding and
                // upper-casing.
                String macLastByteAdded = Integer.toHexString(Integer.parseInt(deviceAddress.substring(deviceAddress.lastIndexOf(":") + 1), 16) + 1);
                // keep only the last byte when incrementing wraps past 0xff
                if (macLastByteAdded.length() == 3) {
                    // For example FF plus one gives "100", which becomes "00".
                    macLastByteAdded = macLastByteAdded.substring(1);
                } else if (macLastByteAdded.length() == 1) {
                    macLastByteAdded = "0" + macLastByteAdded;
                }
                sb.append(macLastByteAdded);
                return sb.toString().toUpperCase(Locale.ROOT);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return deviceAddress;
    }

    /**
     * Returns true for every model, so the hasValidData checks in the adapter never exclude a
     * device.
     */
    public boolean hasValidData() {
        return true;
    }

}
