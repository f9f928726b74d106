/*
 * Checks the minimum-version gate against served data from the outdated folder. Sending
 * MainActivity to the background and bringing it back must start ErrorActivity, with an
 * out-of-date message and the version-error flag set. Then a passed check is recorded. A new
 * validation a few seconds later must start no activity, because a recent pass is not checked
 * again within the hour.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.ui.ErrorActivity;
import com.allenix.allenix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class MinVersionJobTest extends ServedAppTest {

    /**
     * Points the served app at the outdated data, which asks for a higher minimum version than the
     * app has.
     */
    @Override
    protected File dataFolder() {
        return new File("src/test/resources/servers/outdated");
    }

    @Test
    public void aHigherMinimumVersionOpensTheErrorScreen() throws Exception {
        ActivityController<MainActivity> main = AppStart.launch();
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        main.pause().stop();
        // One second of idle looper time between stop and restart lets the background state
        // settle, so the restart counts as coming back to the front.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.restart().start().resume();

        assertTrue(AppStart.waitFor(() -> application.peekNextStartedActivity() != null));
        // getNextStartedActivity takes the intent off the queue, so the later peek only sees
        // activities started after this one.
        Intent error = application.getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertTrue(error.getStringExtra("message").contains("out of date"));
        assertTrue(error.getBooleanExtra("isVersionError", false));

        // A passed check is not repeated within the hour (3600 s, not 3600 ms).
        AllenixManager.getInstance().onMinVersionCheckResult("2.8.6", false);
        // Thread.sleep waits in real time, not looper time. 4000 ms is more than 3600 ms but far
        // less than 3600 s, so only an hour-based interval still skips the check.
        Thread.sleep(4000);
        AllenixManager.getInstance().validateVersion(false, false);
        assertFalse(AppStart.waitFor(() -> application.peekNextStartedActivity() != null));
    }
}
