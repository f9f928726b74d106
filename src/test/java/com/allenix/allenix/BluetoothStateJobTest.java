/*
 * Starts from a saved beacon event that requires Bluetooth and walks the app's checks. Without
 * location permission the not-authorized dialog shows; Enter then shows the Bluetooth-disabled
 * dialog and starts nothing. After permission is granted, an adapter-off broadcast keeps that
 * dialog up, an adapter-on broadcast closes it, and Enter then opens LuminaireActivity.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

import com.allenix.allenix.ui.LuminaireActivity;
import com.allenix.allenix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

public class BluetoothStateJobTest extends ServedAppTest {

    @Override
    protected File dataFolder() {
        return new File("src/test/resources/servers/outdated");
    }

    @Test
    public void aBeaconEventAsksForLocationAndBluetooth() throws Exception {
        // A beacon event chosen on an earlier run
        AllenixApp.get().getPrefs().put("EventKey", "{\"_id\":\"ble-event\",\"event_name\":\"Beacon Night\","
                + "\"expiry_date_time\":\"2099-01-02T06:00:00Z\",\"ble_required\":true}");
        // The preference is written before launching, so the app finds the saved event while it
        // starts.
        MainActivity main = AppStart.launch().get();
        assertTrue(ContentPackJobTest.isShowing(AllenixApp.get().getString(R.string.bluetooth_not_authorized_title)));
        main.findViewById(R.id.enter_event_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ContentPackJobTest.isShowing(AllenixApp.get().getString(R.string.bluetooth_disabled_title)));
        assertEquals(AllenixApp.get().getString(R.string.bluetooth_action_enable), ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Null means Enter started no activity while Bluetooth was still unavailable.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the state broadcast is sent, and with STATE_OFF the disabled dialog must stay up.
        adapterState(BluetoothAdapter.STATE_OFF);
        assertTrue(ContentPackJobTest.isShowing(AllenixApp.get().getString(R.string.bluetooth_disabled_title)));

        adapterState(BluetoothAdapter.STATE_ON);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // This time Enter must start LuminaireActivity, checked by the class name on the recorded
        // intent.
        main.findViewById(R.id.enter_event_btn).performClick();
        assertEquals(LuminaireActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void adapterState(int state) {
        // The new state goes in EXTRA_STATE as in the system broadcast, and idling delivers it to
        // the app's receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }
}
