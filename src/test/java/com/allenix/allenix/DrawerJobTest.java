/*
 * Drives each item in the main screen's navigation drawer through
 * MainActivity.onNavigationItemSelected. The local event list is emptied first, so the only event
 * in the drawer is the server's "Demo Light Show", at menu id 0. In turn the test selects that
 * event, opens feedback as a web view intent, opens settings and checks the version and the
 * missing admin category, and returns. Last it cuts the server and the network, so that Find
 * Events shows "No Internet" and the event is dropped from the drawer.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;

import androidx.preference.PreferenceFragmentCompat;

import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

public class DrawerJobTest extends ServedAppTest {

    @Test
    public void drawerItemsFindEventsSelectEventsGiveFeedbackAndOpenSettings() throws Exception {
        // With no bundled local events stored, menu item 0 can only be the event the served
        // content offers.
        AllenixManager.getInstance().getEventManager().storeLocalEvents(new ArrayList<Event>());
        MainActivity main = AppStart.launch().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(AppStart.waitFor(() -> menu.findItem(0) != null));
        assertEquals("Demo Light Show", menu.findItem(0).getTitle().toString());

        // Clearing the active event first proves that selecting the drawer item is what makes
        // "demo-event" active again.
        AllenixManager.getInstance().getEventManager().selectEvent(null);
        main.onNavigationItemSelected(menu.findItem(0));
        assertEquals("demo-event", AllenixManager.getInstance().getEventManager().getActiveEvent().id);

        main.onNavigationItemSelected(menu.findItem(R.id.nav_feedback));
        Intent feedback = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        // Only the scheme is checked, so feedback must open an https address.
        assertTrue(feedback.getData().toString().startsWith("https://"));

        main.onNavigationItemSelected(menu.findItem(R.id.nav_settings));
        // The settings fragment is put in place through a posted transaction, so the looper is
        // idled before it is looked up.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("2.8.6 Build 2080600",
                settings.findPreference(main.getString(R.string.pref_key_version)).getSummary().toString());
        assertNull("admin category only in admin builds",
                settings.findPreference(main.getString(R.string.pref_key_admin_category)));
        // Popping the back stack and idling takes settings off, so the drawer's last item acts on
        // the main screen.
        main.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();

        mServer.stop();
        // With no active network, the connectivity check finds none, and Find Events takes its "No
        // Internet" branch.
        Shadows.shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        main.onNavigationItemSelected(menu.findItem(R.id.nav_find_events));
        assertTrue(AppStart.waitFor(() -> ContentPackJobTest.isShowing("No Internet")));
        assertNull("a gone event leaves the drawer", menu.findItem(0));
        // Three items remain once the event item is gone.
        assertEquals(3, menu.size());
    }
}
