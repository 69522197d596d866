package com.melribex.bringota.ble;

import com.melribex.bringota.BluetoothUtils;
import com.melribex.bringota.bleservice.BleService;

/**
 * Hex text to bytes and back, for the GATT commands and replies; bytesToHex gives upper case.
 */
public class HexString {

    public static byte[] hexToBytes(String hex) {
        return BluetoothUtils.hexStringToByteArray(hex);
    }

    public static String bytesToHex(byte[] bytes) {
        return BleService.bytesToHex(bytes);
    }
}
