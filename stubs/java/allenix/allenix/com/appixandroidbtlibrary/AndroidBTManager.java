/*
 * Replacement for the maker's Bluetooth library (allenix.allenix.com.appixandroidbtlibrary),
 * which no package registry serves, written over Android's own BluetoothLeScanner. A scan result
 * whose advertisement bytes 13-28, as hex, start with btConfig.beaconKey goes to the listener;
 * admin builds report their packets as system packets.
 */
package allenix.allenix.com.appixandroidbtlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

public class AndroidBTManager {

    private static final String LOG_TAG = AndroidBTManager.class.getSimpleName();
    private static final int MESSAGE_START = 13;
    private static final int MESSAGE_END = 29;

    public static class BTConfig {
        public String beaconKey;
        public String uuid;
        public boolean admin;
        public int duration;
        public int minuteDuration;
    }

    public BTConfig btConfig = new BTConfig();

    private BluetoothServiceListener mListener;
    private int mScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
    private boolean mScanning;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() == null || mListener == null) {
                return;
            }
            byte[] bytes = result.getScanRecord().getBytes();
            if (bytes == null || bytes.length < MESSAGE_END) {
                return;
            }
            String message = bytesToHexString(Arrays.copyOfRange(bytes, MESSAGE_START, MESSAGE_END));
            if (btConfig.beaconKey != null && message.startsWith(btConfig.beaconKey.toUpperCase(Locale.US))) {
                mListener.onMessageReceived(bytes, result.getRssi(), btConfig.admin);
            }
        }
    };

    public AndroidBTManager(Context context) {
    }

    public void setMessageListener(BluetoothServiceListener listener) {
        mListener = listener;
    }

    public void checkBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            mListener.onBluetoothNotSupported();
        } else if (!adapter.isEnabled()) {
            mListener.onBluetoothDisabled();
        }
    }

    public void start() {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(mScanMode).build();
        scanner.startScan(null, settings, mScanCallback);
        mScanning = true;
        Log.d(LOG_TAG, "Scanning, mode " + mScanMode);
    }

    public void stop() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null && mScanning) {
            scanner.stopScan(mScanCallback);
        }
        mScanning = false;
    }

    public void setLowPowerMode() {
        setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
    }

    public void setLowLatencyMode() {
        setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
    }

    private void setScanMode(int scanMode) {
        if (mScanMode != scanMode) {
            mScanMode = scanMode;
            if (mScanning) {
                stop();
                start();
            }
        }
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
