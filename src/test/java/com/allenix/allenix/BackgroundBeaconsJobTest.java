/*
 * Drives BeaconMessageReceiver through the Nearby subscription PendingIntent registered once
 * MainActivity is paused and stopped. It sends that intent extras shaped like iBeacon sightings
 * and checks the notifications posted for each major and minor: the welcome notice and its snooze,
 * an ignored unknown beacon, a notice suppressed by the snooze, and a safety notice that still
 * posts.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.allenix.allenix.ui.MainActivity;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessagesClient;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

public class BackgroundBeaconsJobTest extends ServedAppTest {

    @Test
    public void beaconsFoundInTheBackgroundPostTheirNotifications() throws Exception {
        ActivityController<MainActivity> main = AppStart.launch();
        Context context = main.get();
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The subscription is read only after stopping, so the app must have registered it by
        // then; idling a second lets delayed posts run.
        main.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // get(0) takes the first registered subscription and assumes there is one.
        PendingIntent subscription = Nearby.getMessagesClient(context).getPendingIntents().get(0);

        found(context, subscription, 3, 1);
        Notification welcome = notifications.getNotification(0);
        assertEquals("Beaconex Event Near!!", title(welcome));
        assertEquals("Snooze", welcome.actions[0].title.toString());
        // Sending the Snooze action's intent must clear the welcome notification and keep later
        // welcome sightings silent, as the next two checks show.
        welcome.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());
        found(context, subscription, 3, 1);
        assertEquals("welcome snoozed for the day", 0, notifications.size());

        // Major 3 with minor 9 is not a configured beacon, so getIBeaconForId returns null and
        // nothing is posted.
        found(context, subscription, 3, 9);
        assertEquals("unknown beacons are ignored", 0, notifications.size());
        found(context, subscription, 2, 1);
        assertEquals("other notices follow the snooze", 0, notifications.size());
        // Major 1 is the beacon treated here as the safety one, and it posts even during the
        // snooze.
        found(context, subscription, 1, 7);
        assertEquals("safety notices are not snoozed", "MISSING PERSON!!", title(notifications.getNotification(0)));
        assertEquals("Snooze", notifications.getNotification(0).actions[0].title.toString());
    }

    private static void found(Context context, PendingIntent subscription, int major, int minor) throws Exception {
        // The extras carry the proximity UUID, major and minor under the MessagesClient keys;
        // major and minor go in as short values.
        subscription.send(context, 0, new Intent()
                .putExtra(MessagesClient.EXTRA_PROXIMITY_UUID, "EF80F185-54E5-44DF-9B8F-F7201A6B3AB5")
                .putExtra(MessagesClient.EXTRA_MAJOR, (short) major)
                .putExtra(MessagesClient.EXTRA_MINOR, (short) minor));
        ShadowLooper.idleMainLooper();
    }

    private static String title(Notification notification) {
        // The title is read from the notification extras, where Notification.Builder stores it.
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
