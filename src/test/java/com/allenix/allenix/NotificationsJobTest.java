/*
 * Checks how injected event messages reach the user, by app state. While MainActivity is stopped,
 * messages become system notifications, and a stat notification's snooze action both clears it and
 * stops later stat notifications. Once the activity is back in front, an alert shows as a titled
 * dialog with no system notification. An image message opens ImageMessageFragment with the
 * get_ready drawable. Notifications are read through a shadow of the app's NotificationManager.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.allenix.allenix.ui.ImageMessageFragment;
import com.allenix.allenix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

public class NotificationsJobTest extends ServedAppTest {

    static final String GET_READY_NOTIFICATION = "BA1150011E0000800020000000000000";
    static final String DOORS_ALERT = "BA1150011E0001400010000000000000";
    static final String GET_READY_IMAGE = "BA1150011E0000200020000000000000";
    static final String STAT_WITH_NOTIFICATION = "BA1150011C0A00010002005007000001";
    static final String OTHER_STAT_WITH_NOTIFICATION = "BA1150011C0A00010002009009000001";

    @Test
    public void messagesBecomeSystemNotificationsInTheBackgroundAndAlertsInFront() throws Exception {
        ActivityController<MainActivity> main = launchWithEventContent();
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager)
                main.get().getSystemService(Context.NOTIFICATION_SERVICE));

        // Stopping the activity and idling one second puts the app in the background state, where
        // messages go to the notification tray.
        main.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        inject(GET_READY_NOTIFICATION);
        assertEquals("Get ready", title(notifications.getNotification(0)));

        inject(STAT_WITH_NOTIFICATION);
        // The stat's notification is read from id 0 as well, so it takes the place of the "Get
        // ready" one under the same id.
        Notification stat = notifications.getNotification(0);
        assertEquals("Significant strikes landed", title(stat));
        assertEquals("Snooze Event Info", stat.actions[0].title.toString());
        // Sending the snooze intent and idling lets the action run. It removes the notification,
        // so the count drops to zero.
        stat.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());
        inject(OTHER_STAT_WITH_NOTIFICATION);
        assertEquals("snoozed", 0, notifications.size());

        main.restart().start().resume();
        // One second of idling after resuming lets the app count as in front again before the
        // alert is injected.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        inject(DOORS_ALERT);
        // The alert dialog is shown through a delayed post, so 200 ms of looper time is let pass
        // before its title is checked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(ContentPackJobTest.isShowing("Doors are open"));
        assertEquals("no system notification in front", 0, notifications.size());

        inject(GET_READY_IMAGE);
        ShadowLooper.idleMainLooper();
        // findFirst().get() throws NoSuchElementException if no ImageMessageFragment was added,
        // which fails the test.
        DialogFragment image = (DialogFragment) main.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ImageMessageFragment).findFirst().get();
        ImageView picture = image.getDialog().findViewById(R.id.message_iv);
        assertEquals(R.drawable.get_ready, Shadows.shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    /**
     * Reads the title text that Notification.Builder stores in the extras bundle.
     */
    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
