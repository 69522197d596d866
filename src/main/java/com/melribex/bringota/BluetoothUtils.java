/*
 * Static helpers for the app's Bluetooth work: converting between hex strings and bytes, adding or
 * removing separators in MAC addresses, building version strings, and locating GATT services and
 * characteristics. The GATT lookups share one path: findGattService picks the first service whose
 * UUID matches Constants.SERVICE_STRING, then characteristics in it are filtered by UUID through
 * matchUUIDs, which compares case-insensitively. The address and version converters and
 * byteArrayToHexString log their input and output through Util.Log. getDfuNameFromAddress derives
 * a name by decrementing the address's last byte, the opposite shift to
 * BleModel.getDfuAddressWithoutDfuMode.
 */
package com.melribex.bringota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothUtils {
    /**
     * Each pair of hex digits becomes one byte, so "0A1F" gives {0x0A, 0x1F}; an odd-length string
     * throws StringIndexOutOfBoundsException when reading past its last character.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        String oristring = "";
        // The signed and unsigned decimal strings built here are only written to the log, not
        // returned.
        for (byte byt : bytes) oristring += Integer.toString(byt);

        String decistring = "";
        for (byte byt : bytes) decistring += Integer.toString(0xff & byt);

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF treats the byte as unsigned, so (byte)0xAB gives 171 and prints as
            // "ab" instead of a negative value.
            int v = b & 0xFF;
            // Pads values below 16 to two digits, so {0x05, 0xAB} yields "05ab" in lowercase.
            if (v < 16) {
                sb.append("0").append(Integer.toHexString(v));
            } else {
                sb.append(Integer.toHexString(v));
            }
        }
        String hexstring = sb.toString();

        Util.Log("BLUETOOTH_UTILS", "Original String :" + oristring);
        Util.Log("BLUETOOTH_UTILS", "CONVERTED STRING (Decimal) :" + decistring);
        Util.Log("BLUETOOTH_UTILS", "CONVERTED STRING (Hex) :" + hexstring);

        return hexstring;
    }

    public static String addressDeformatter(String address) {
        Util.Log("BLUETOOTH_UTILS", "Original Address: " + address);
        String newAddress = "";
        int twoCharCounter = 0;
        // Drops every third character whatever it is: "AA:BB:CC" gives "AABBCC", while input
        // without separators loses real digits, as "AABBCC" gives "AABC".
        for (int index = 0; index < address.length(); index++) {
            if (twoCharCounter == 2) {
                twoCharCounter = 0;
            } else {
                newAddress += address.charAt(index);
                twoCharCounter++;
            }
        }
        Util.Log("BLUETOOTH_UTILS", "Deformatted Address: " + newAddress);

        return newAddress;
    }

    public static String addressFormatter(String address, int type) {
        Util.Log("BLUETOOTH_UTILS", "Original Address: " + address);
        String newAddress = "";
        int twoCharCounter = 0;
        for (int index = 0; index < address.length(); index++) {
            // A separator goes in only before a third character, so "AABBCC" with type 0 gives
            // "AA:BB:CC" with no trailing colon, type 1 gives "AA-BB-CC", and any other type
            // returns the digits unchanged.
            if (twoCharCounter == 2) {
                // insert ':' or '-' depending on type
                if (type == 0) {
                    newAddress += ':';
                } else if (type == 1) {
                    newAddress += '-';
                }
                twoCharCounter = 0;
            }
            newAddress += address.charAt(index);
            twoCharCounter++;
        }
        Util.Log("BLUETOOTH_UTILS", "Formatted Address: " + newAddress);

        return newAddress;
    }

    public static String versionChecker(String MAJOR, String MINOR) {
        String version = "0.0";
        // Short fields are read as numbers: ("2","5") gives "2.05" and ("02","15") gives "2.15";
        // longer fields are joined raw, as ("123","4") gives "123.4". A non-numeric or empty field
        // of up to two characters throws NumberFormatException to the caller.
        if (MAJOR.length() <= 2 && MINOR.length() <= 2) {
            if (Integer.parseInt(MINOR) < 10) {
                version = Integer.toString(Integer.parseInt(MAJOR)) + ".0" + Integer.parseInt(MINOR);
            } else {
                version = Integer.toString(Integer.parseInt(MAJOR)) + "." + MINOR;
            }
        } else {
            version = MAJOR + "." + MINOR;
        }

        Util.Log("BLUETOOTH_UTILS", "MAJOR: " + MAJOR + " MINOR: " + MINOR + " version: " + version);
        return version;
    }

    public static List<BluetoothGattCharacteristic> findBLECharacteristics(BluetoothGatt gatt) {
        List<BluetoothGattCharacteristic> chars = new ArrayList<BluetoothGattCharacteristic>();

        // getServices holds only what service discovery on this connection has found; if no
        // service matches, the result is an empty list.
        BluetoothGattService gattService = findGattService(gatt.getServices());
        if (gattService == null) {
            return chars;
        }

        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

        // Collects every characteristic of the first matching service whose UUID equals
        // Constants.CHARACTERISTIC_UUID; other services are never searched.
        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
            if (isMatchingCharacteristic(characteristic)) {
                chars.add(characteristic);
            }
        }
        return chars;
    }

    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String CHARACTERISTIC_ID) {
        BluetoothGattService gattService = findGattService(gatt.getServices());
        if (gattService == null) {
            return null;
        }

        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
        // Returns the first characteristic in the matched service whose UUID string equals
        // CHARACTERISTIC_ID ignoring case, or null if none does.
        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
            if (matchCharacteristic(characteristic, CHARACTERISTIC_ID)) {
                return characteristic;
            }
        }
        return null;
    }

    private static boolean matchCharacteristic(BluetoothGattCharacteristic characteristic, String CHARACTERISTIC_ID) {
        if(characteristic == null) {
            return false;
        }
        UUID uuid = characteristic.getUuid();
        return matchUUIDs(uuid.toString(), CHARACTERISTIC_ID);
    }

    private static BluetoothGattService findGattService(List<BluetoothGattService> gattServices) {
        // Only the first service whose UUID matches is used, even if several do.
        for(BluetoothGattService bgs: gattServices){
            if(matchServiceUUIDString(bgs.getUuid().toString())){
                return bgs;
            }
        }
        return null;
    }

    private static boolean matchServiceUUIDString(String serviceUUIDString) {
        return matchUUIDs(serviceUUIDString, Constants.SERVICE_STRING);
    }

    private static boolean isMatchingCharacteristic(BluetoothGattCharacteristic characteristic) {
        if(characteristic == null) {
            return false;
        }
        UUID uuid = characteristic.getUuid();
        return matchCharacteristicUUID(uuid.toString());
    }

    private static boolean matchCharacteristicUUID(String uuid) {
        return matchUUIDs(uuid, Constants.CHARACTERISTIC_UUID);
    }

    /**
     * UUID.toString gives lowercase hex, so the case-insensitive compare accepts constants or
     * arguments in either case; with no matches given it returns false.
     */
    private static boolean matchUUIDs(String uuid, String... matches) {
        for (String match : matches) {
            if (uuid.equalsIgnoreCase(match)) {
                return true;
            }
        }
        return false;
    }

    public static String getDfuNameFromAddress(String deviceAddress) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(deviceAddress.substring(0, deviceAddress.lastIndexOf(":") + 1));
            // Subtracts one from the hex last byte: "AA:BB:CC:DD:EE:10" ends in "0F"; "00" gives
            // -1, whose hex "ffffffff" is cut to its last two digits, "ff".
            String macLastByteAdded = Integer.toHexString(Integer.parseInt(deviceAddress.substring(deviceAddress.lastIndexOf(":") + 1), 16) - 1);
            if (macLastByteAdded.length() > 2) {
                macLastByteAdded = macLastByteAdded.substring(macLastByteAdded.length()-2);
            } else if (macLastByteAdded.length() == 1) {
                macLastByteAdded = "0" + macLastByteAdded;
            }
            sb.append(macLastByteAdded);
            String macAdd = sb.toString().toUpperCase(Locale.ROOT);
            String dfuName = "";
            // Strips the colons, leaving twelve hex digits for a full six-byte address.
            for (int i = 0; i < macAdd.length(); i++) {
                if (macAdd.charAt(i) != ':') {
                    dfuName += macAdd.charAt(i);
                }
            }
            // A full address keeps all but its first four digits behind a "BR_" prefix, so
            // "AABBCCDDEE0F" becomes "BR_CCDDEE0F"; shorter results are returned without the
            // prefix.
            return dfuName.length() >= 12 ? "BR_" + dfuName.substring(4, dfuName.length()) : dfuName;
        } catch (Exception e) {
            // On a null or malformed address the stack trace is printed and the original address
            // is returned.
            e.printStackTrace();
        }

        return deviceAddress;
    }

}
