/*
 * Robolectric tests of the helper conversions used by the screens: BleModel version text, DFU
 * detection, DFU address and equality; hex and byte conversions in three helpers; byte-to-int
 * decoding; address and version formatting; DFU names derived from addresses; and lookups of the
 * service and characteristic on a shadow GATT before and after service discovery.
 */
package com.melribex.bringota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melribex.bringota.ble.HexString;
import com.melribex.bringota.bleservice.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/** The hex, address and version conversions and the GATT lookups that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Fixes the minor version to "00" and the signal strength to -50, so each test varies only
     * name, address and major version.
     */
    private static BleModel model(String name, String address, String major) {
        return new BleModel(name, address, major, "00", -50);
    }

    @Test
    public void bleModelVersionDfuModeAndDfuAddress() {
        // The major version text is split before its last two digits: "205" gives "2.05" and
        // "1210" gives "12.10". A null major gives an empty string.
        assertEquals("2.05", model("BR_A", "AA:BB:CC:DD:EE:01", "205").getVersion());
        assertEquals("12.10", model("BR_A", "AA:BB:CC:DD:EE:01", "1210").getVersion());
        assertEquals("", model("BR_A", "AA:BB:CC:DD:EE:01", null).getVersion());

        // A lowercase "br_" name containing DFU still counts as DFU mode, and a null name is
        // treated as not DFU rather than failing.
        assertTrue(model("br_DFU", "AA:BB:CC:DD:EE:01", null).isDfu());
        assertFalse(model(null, "AA:BB:CC:DD:EE:01", null).isDfu());

        // The DFU address upper-cases the input and adds one to the last byte: 0f gives 10 and 09
        // gives 0A. FF wraps to 00 without carrying into EE. A device already in DFU mode, and a
        // last byte that is not hex such as ZZ, come back unchanged.
        assertEquals("AA:BB:CC:DD:EE:10", model("BR_A", "aa:bb:cc:dd:ee:0f", "205").getDfuAddressWithoutDfuMode());
        assertEquals("AA:BB:CC:DD:EE:0A", model("BR_A", "AA:BB:CC:DD:EE:09", "205").getDfuAddressWithoutDfuMode());
        assertEquals("AA:BB:CC:DD:EE:00", model("BR_A", "AA:BB:CC:DD:EE:FF", "205").getDfuAddressWithoutDfuMode());
        assertEquals("AA:BB:CC:DD:EE:0F", model("DfuTarg", "AA:BB:CC:DD:EE:0F", null).getDfuAddressWithoutDfuMode());
        assertEquals("AA:BB:CC:DD:EE:ZZ", model("BR_A", "AA:BB:CC:DD:EE:ZZ", "205").getDfuAddressWithoutDfuMode());

        // Equality depends only on the address: different names and versions with the same address
        // are equal, and a HashSet of both keeps one entry.
        assertEquals(model("BR_A", "AA:BB:CC:DD:EE:01", "205"), model("BR_B", "AA:BB:CC:DD:EE:01", "300"));
        assertEquals(1, new HashSet<>(Arrays.asList(model("BR_A", "AA:BB:CC:DD:EE:01", "205"), model("BR_B", "AA:BB:CC:DD:EE:01", "300"))).size());
    }

    @Test
    public void hexAndByteConversions() {
        // Two hex characters make one byte. byteArrayToHexString writes lower case and
        // BleService.bytesToHex writes upper case, so the same bytes give "0aff" and "0AFF".
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, BluetoothUtils.hexStringToByteArray("0aff"));
        assertEquals("0aff", BluetoothUtils.byteArrayToHexString(new byte[]{10, -1}));
        assertEquals("0AFF", BleService.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("BRINGNT_DFUREADY", new String(HexString.hexToBytes("4252494e474e545f4446555245414459")));
        assertEquals("EE", HexString.bytesToHex(new byte[]{(byte) 0xEE}));

        BleService service = new BleService(RuntimeEnvironment.getApplication());
        // The four bytes are read big-endian: 0,0,1,2 gives 1*256+2 = 258. FF 00 00 01 sets the
        // sign bit and gives 0xFF000001, which as an int is -16777215.
        assertEquals(258, service.byteArrayToInt(new byte[]{0, 0, 1, 2}));
        assertEquals(-16777215, service.byteArrayToInt(new byte[]{(byte) 0xFF, 0, 0, 1}));
    }

    @Test
    public void addressAndVersionFormats() {
        // The deformatter strips colons. In the formatter, mode 0 inserts colons, mode 1 dashes,
        // and mode 2 leaves the string as is.
        assertEquals("AABBCC", BluetoothUtils.addressDeformatter("AA:BB:CC"));
        assertEquals("AA:BB:CC", BluetoothUtils.addressFormatter("AABBCC", 0));
        assertEquals("AA-BB-CC", BluetoothUtils.addressFormatter("AABBCC", 1));
        assertEquals("AABBCC", BluetoothUtils.addressFormatter("AABBCC", 2));

        // The major part drops leading zeros and the minor part is padded to two digits, so "02"
        // and "5" give "2.05", while "102" and "10" give "102.10".
        assertEquals("2.05", BluetoothUtils.versionChecker("02", "5"));
        assertEquals("2.10", BluetoothUtils.versionChecker("2", "10"));
        assertEquals("102.10", BluetoothUtils.versionChecker("102", "10"));

        // The DFU name is BR_ plus the last three bytes with the last byte lowered by one: 10
        // becomes 0F and 00 wraps to FF. A string that is not an address comes back unchanged.
        assertEquals("BR_CCDDEE0F", BluetoothUtils.getDfuNameFromAddress("AA:BB:CC:DD:EE:10"));
        assertEquals("BR_CCDDEEFF", BluetoothUtils.getDfuNameFromAddress("AA:BB:CC:DD:EE:00"));
        assertEquals("no address", BluetoothUtils.getDfuNameFromAddress("no address"));
    }

    @Test
    public void gattServiceAndCharacteristicLookup() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"));
        // Before discovery, the single lookup gives null and the list lookup gives an empty list
        // rather than failing.
        assertNull(BluetoothUtils.findCharacteristic(gatt, Constants.CHARACTERISTIC_UUID));
        assertEquals(Collections.emptyList(), BluetoothUtils.findBLECharacteristics(gatt));

        // This other service also holds CHARACTERISTIC_UUID, so the list lookup must take only the
        // service with SERVICE_STRING and ignore matches elsewhere.
        BluetoothGattService other = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        other.addCharacteristic(characteristic(Constants.CHARACTERISTIC_UUID));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Constants.SERVICE_STRING), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = characteristic(Constants.CHARACTERISTIC_UUID);
        BluetoothGattCharacteristic notify = characteristic("68f73106-185e-4aa9-b932-aa23d6ed45fb");
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(other);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();

        // Only the write characteristic comes back, not notify, although both sit in the matching
        // service.
        assertEquals(Collections.singletonList(write), BluetoothUtils.findBLECharacteristics(gatt));
        // An upper-case UUID string still finds the characteristic created from lower case, so the
        // match ignores case. An unknown UUID gives null.
        assertEquals(notify, BluetoothUtils.findCharacteristic(gatt, "68F73106-185E-4AA9-B932-AA23D6ED45FB"));
        assertNull(BluetoothUtils.findCharacteristic(gatt, UUID.randomUUID().toString()));
    }

    /**
     * Every test characteristic has the write property and permission; the lookups above
     * distinguish them only by UUID.
     */
    private static BluetoothGattCharacteristic characteristic(String uuid) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }
}
