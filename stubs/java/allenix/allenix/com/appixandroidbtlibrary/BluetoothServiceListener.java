/*
 * Replacement for the maker's Bluetooth library (allenix.allenix.com.appixandroidbtlibrary),
 * which no package registry serves: what AndroidBTManager reports to the app.
 */
package allenix.allenix.com.appixandroidbtlibrary;

public interface BluetoothServiceListener {

    void onMessageReceived(byte[] bytes, int rssi, boolean system);

    void onBluetoothDisabled();

    void onBluetoothNotSupported();
}
