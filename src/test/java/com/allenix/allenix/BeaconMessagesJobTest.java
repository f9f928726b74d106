/*
 * Grants location, turns Bluetooth on and enters an event, then pushes hand-built advertisements
 * into every registered BLE scan callback. It counts UpdateLayers commands and reads the active
 * scan's mode to check that only packets with the app's beacon key get through, that a repeated
 * packet is dropped, and that the standby heartbeat moves the scan from low latency to low power.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class BeaconMessagesJobTest extends ServedAppTest {

    static final String STANDBY_HEARTBEAT = "BA115001100040478000010000000000";
    static final String OTHER_BRAND_SCENE = "BA116001120100102030000000000000";

    @Test
    public void scannedPacketsWithTheBeaconKeyReachTheLightShowOnce() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppStart.enter(launchWithEventContent().get());
        // Clears what entering the event logged, so the command counts below start from these
        // scans.
        ShadowLog.clear();

        scan(LightShowJobTest.HEARTBEAT);
        // After the first heartbeat the scan is in low-latency mode; the standby heartbeat at the
        // end must switch it to low power.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanMode());
        scan(OTHER_BRAND_SCENE);
        assertEquals("another beacon key is not ours", 0, unityCommands("UpdateLayers"));
        scan(LightShowJobTest.COLOUR_SCENE);
        scan(LightShowJobTest.COLOUR_SCENE);
        assertEquals("a repeated packet is dropped", 1, unityCommands("UpdateLayers"));

        scan(STANDBY_HEARTBEAT);
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanMode());
    }

    private static ShadowBluetoothLeScanner scanner() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        return Shadows.shadowOf(scanner);
    }

    private static int scanMode() {
        return scanner().getActiveScans().get(0).scanSettings().getScanMode();
    }

    /**
     * A manufacturer-data advertisement carrying the 16-byte message at bytes 13-28.
     */
    static void scan(String message) {
        byte[] bytes = new byte[31];
        // Bytes 0-2 are a flags AD structure of length 2 and type 1.
        bytes[0] = 2;
        bytes[1] = 1;
        bytes[2] = 6;
        // A manufacturer-data structure follows, type 0xFF, whose length 27 covers bytes 4-30;
        // bytes 5-12 and 29-30 stay zero.
        bytes[3] = 27;
        bytes[4] = (byte) 0xFF;
        for (int i = 0; i < 16; i++) {
            bytes[13 + i] = (byte) Integer.parseInt(message.substring(2 * i, 2 * i + 2), 16);
        }
        // A fixed device address, RSSI -60 and timestamp 0; parseFromBytes builds the ScanRecord
        // from the raw advertisement bytes.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(bytes), -60, 0);
        // The app's callbacks are called directly, as a real scan would call them, then the looper
        // is idled so the posted handling finishes before any assertion.
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        ShadowLooper.idleMainLooper();
    }
}
