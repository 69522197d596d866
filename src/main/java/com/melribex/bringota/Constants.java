/*
 * Holds app-wide mutable static values: the GATT service and characteristic UUID strings that
 * BluetoothUtils matches against, plus file, version and device fields shared between screens.
 */
package com.melribex.bringota;

public class Constants {

    public static String SERVICE_STRING = "68f73101-185e-4aa9-b932-aa23d6ed45fb";
    public static String CHARACTERISTIC_UUID = "68f73102-185e-4aa9-b932-aa23d6ed45fb";

    public static String DEVICE_ADRESS = "";
    public static String APP_CURRENT_VERSION_FILE_NAME = "NO_FILE";
    public static String APP_ABS_PATH_FOR_CURRENT_FILE = "NO_PATH";
    public static float APP_CURRENT_VERSION = -0.0f;
    public static boolean APP_HAS_FILE;
    public static BleModel BLE_DEVICE;

}
