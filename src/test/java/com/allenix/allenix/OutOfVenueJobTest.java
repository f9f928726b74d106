/*
 * Checks that light-show commands pushed over a socket reach the entered event. It runs a stub
 * content server and a stub push server around each test. Once the app has subscribed to the
 * "demo-event" channel, the test triggers "command" events and counts the UpdateLayers calls
 * logged by UnityPlayer through unityCommands. Leaving the event with Back must close the socket,
 * and resuming MainActivity must open exactly one again.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertTrue;

import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.ui.LuminaireActivity;
import com.allenix.allenix.ui.MainActivity;
import com.allenix.stubs.ContentServer;
import com.allenix.stubs.PusherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OutOfVenueJobTest {

    /**
     * These two messages repeat LightShowJobTest's values, so this class doesn't depend on that
     * one.
     */
    static final String HEARTBEAT = "BA115001100040478000000000000000";
    static final String COLOUR_SCENE = "BA115001120100102030000000000000";

    private final ContentServer mContentServer = new ContentServer(ContentServer.DEFAULT_DATA);
    private final PusherServer mPusherServer = new PusherServer(PusherServer.DEFAULT_PORT);

    @Before
    public void startServers() throws Exception {
        mContentServer.start(ContentServer.DEFAULT_PORT);
        mPusherServer.start();
    }

    @After
    public void stopServers() throws Exception {
        mContentServer.stop();
        mPusherServer.stop();
    }

    @Test
    public void commandEventsReachTheLightShow() throws Exception {
        AllenixManager.getInstance().getEventManager().storeLocalEvents(new ArrayList<Event>());
        ActivityController<MainActivity> main = AppStart.launch();
        // The subscription shows the app has connected and joined the event's channel before
        // anything is triggered.
        assertTrue(AppStart.waitFor(() -> mPusherServer.getSubscribedChannels().contains("demo-event")));

        ActivityController<LuminaireActivity> luminaire = AppStart.enter(main.get());
        // The subscription is checked again after entering the event, because entering may set up
        // its own subscription before triggers can be delivered.
        assertTrue(AppStart.waitFor(() -> mPusherServer.getSubscribedChannels().contains("demo-event")));
        ShadowLog.clear();
        // The messages field is a JSON array here: the heartbeat first, so that the scene after it
        // is in sync and gives one UpdateLayers.
        mPusherServer.trigger("demo-event", "command",
                "{\"messages\":[\"" + HEARTBEAT + "\",\"" + COLOUR_SCENE + "\"]}");
        assertTrue(AppStart.waitFor(() -> unityCommands("UpdateLayers") == 1));

        // Here messages is a single string, not an array, so both forms must be accepted. The
        // replace changes the scene text, so it counts as a new scene and makes the second
        // command.
        mPusherServer.trigger("demo-event", "command", "{\"messages\":\"" + COLOUR_SCENE.replace("0102", "0201") + "\"}");
        assertTrue(AppStart.waitFor(() -> unityCommands("UpdateLayers") == 2));

        // Back from the guide leaves the event: the socket closes, and opens again on return.
        luminaire.get().findViewById(R.id.back).performClick();
        assertTrue(AppStart.waitFor(() -> mPusherServer.getConnections().isEmpty()));
        main.resume();
        // Exactly one connection shows that returning reconnects once and does not leave a
        // duplicate socket.
        assertTrue(AppStart.waitFor(() -> mPusherServer.getConnections().size() == 1));
    }

    /**
     * Counts log lines under the UnityPlayer tag that begin with "Canvas.", the method name and
     * "(". For example "Canvas.UpdateLayers({...})" counts for "UpdateLayers", but a call to a
     * longer name that starts with it does not. Callers clear ShadowLog first so the count covers
     * only their own step.
     */
    static long unityCommands(String method) {
        return ShadowLog.getLogsForTag("UnityPlayer").stream()
                .filter(log -> log.msg.startsWith("Canvas." + method + "(")).count();
    }
}
