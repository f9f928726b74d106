/*
 * Covers the background update path for content. It checks that UpdateManager schedules a daily
 * job aimed at UpdateSchedulerService, and that running that job finishes without asking for a
 * reschedule. It also checks that the "new package" notification posted by UpdateTask sits on a
 * real channel. Its Download action must go to UpdateBroadcastReceiver and clear the notification.
 * Everything uses the Robolectric application context, with no served app or activity.
 */
package com.allenix.allenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.allenix.allenix.appixcontentlibrary.update.Package;
import com.allenix.allenix.appixcontentlibrary.update.UpdateBroadcastReceiver;
import com.allenix.allenix.appixcontentlibrary.update.UpdateManager;
import com.allenix.allenix.appixcontentlibrary.update.UpdateSchedulerService;
import com.allenix.allenix.appixcontentlibrary.update.UpdateTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdatesJobTest {

    @Test
    public void aDailyJobRunsTheUpdateTaskAndItsNotificationActionsDismissIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new UpdateManager(context).setUpdateSchedule();
        // Only the first pending job is checked, so this expects setUpdateSchedule to have put the
        // update job in first.
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(UpdateSchedulerService.class.getName(), job.getService().getClassName());
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, in the millisecond unit JobInfo uses.
        assertEquals(24 * 60 * 60 * 1000L, job.getIntervalMillis());

        UpdateSchedulerService service = Robolectric.buildService(UpdateSchedulerService.class).create().get();
        // By the JobService contract, true means the work goes on after this call returns, so the
        // test then waits for jobFinished rather than asserting at once.
        assertTrue(service.onStartJob(null));
        assertTrue(AppStart.waitFor(() -> Shadows.shadowOf(service).getIsJobFinished()));
        // The reschedule flag is the second argument of jobFinished, so false here means the task
        // reported success.
        assertFalse("the task succeeded", Shadows.shadowOf(service).getIsRescheduleNeeded());

        // The number 3 is used as the notification id, which is why the notification is looked up
        // under 3 below.
        new UpdateTask(context).startDownloadNotification(new Package("Demo pack"), 3);
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getNotification(3);
        assertEquals("New Package: Demo pack", notification.extras.getString(Notification.EXTRA_TITLE));
        // From Android O on, a notification whose channel is not registered is not shown, so the
        // channel must exist and not only be named.
        assertNotNull("posted on a channel", ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()));
        // The Download action is expected at index 1, so the order of the added actions matters.
        Notification.Action download = notification.actions[1];
        assertEquals("Download", download.title.toString());
        assertEquals(UpdateBroadcastReceiver.class.getName(),
                Shadows.shadowOf(download.actionIntent).getSavedIntent().getComponent().getClassName());
        // Sending the action's intent and then idling the main looper lets the receiver run. It
        // has to remove the notification, which leaves the manager with zero.
        download.actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());
    }
}
