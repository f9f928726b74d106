/*
 * Base for tests that run the app against a local content server, which is started before and
 * stopped after every test. It also gives helpers that inject beacon packets and count the Unity
 * calls the app logs.
 */
package com.allenix.allenix;

import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.ui.MainActivity;
import com.allenix.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Job tests that need the content server: it serves dataFolder() on the port server_url names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServedAppTest {

    /**
     * A new server is made for each test; subclasses may use it between startServer and
     * stopServer.
     */
    protected ContentServer mServer;

    /**
     * Override this to serve another folder.
     */
    protected File dataFolder() {
        return ContentServer.DEFAULT_DATA;
    }

    @Before
    public void startServer() throws Exception {
        mServer = new ContentServer(dataFolder());
        mServer.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        // Stopping frees the fixed port for the next test's server.
        mServer.stop();
    }

    /**
     * Starts the app with the server's events alone (no bundled local event), and waits until the
     * single offered event is selected and its content pack is loaded.
     */
    protected ActivityController<MainActivity> launchWithEventContent() throws Exception {
        // Saved before launch so that only the server's event can be offered.
        AllenixManager.getInstance().getEventManager().storeLocalEvents(new ArrayList<Event>());
        ActivityController<MainActivity> main = AppStart.launch();
        AppStart.waitFor(() -> DataManager.getInstance().getColors().size() > 0);
        return main;
    }

    protected static void inject(String... packets) {
        for (String packet : packets) {
            AllenixManager.getInstance().injectOutOfVenueAllenixBeaconPacket(packet);
        }
    }

    /**
     * Counts UnityPlayer log lines that start with Canvas.<method>(, so a call is seen only if it
     * is logged under that tag.
     */
    protected static long unityCommands(String method) {
        return ShadowLog.getLogsForTag("UnityPlayer").stream()
                .filter(log -> log.msg.startsWith("Canvas." + method + "(")).count();
    }

    /**
     * Returns the latest matching log line, or null when there is none.
     */
    protected static String lastUnityCommand(String method) {
        String last = null;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (log.msg.startsWith("Canvas." + method + "(")) {
                last = log.msg;
            }
        }
        return last;
    }
}
