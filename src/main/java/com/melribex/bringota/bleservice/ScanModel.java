/*
 * Pairs one compat scan result with the strongest RSSI seen for that device; the scan callback
 * raises rssi whenever a later report of the same address is stronger.
 */
package com.melribex.bringota.bleservice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ScanModel {
    public int rssi;
    public ScanResult scanResult;
    public int getRssi() {
        return rssi;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }
}
