/*
 * Registers a daily content update. On API 21 and later it is a periodic JobScheduler job run by
 * UpdateSchedulerService; before that it is an inexact repeating alarm that sends ACTION_UPDATE to
 * UpdateBroadcastReceiver. Calling setUpdateSchedule again replaces the earlier schedule, because
 * the job id and the PendingIntent stay the same.
 */
package com.allenix.allenix.appixcontentlibrary.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class UpdateManager {

    private Context context;
    /**
     * 24 hours in milliseconds: 1000*60*60*24 = 86,400,000.
     */
    private static int UPDATE_INTERVAL = (1000*60*60*24);
    /**
     * Fixed job id; scheduling a job with an existing id replaces that job instead of adding a
     * second one.
     */
    private static int UPDATE_ID = 27209;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void setUpdateSchedule() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setJobScheduler();
        } else {
            setUpdateAlarm();
        }
    }

    private void setJobScheduler() {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(UPDATE_ID, new ComponentName(context, UpdateSchedulerService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(UPDATE_INTERVAL);

            jobScheduler.schedule(builder.build());
    }

    private void setUpdateAlarm() {
        Intent updateIntent = new Intent(context, UpdateBroadcastReceiver.class);
        updateIntent.setAction(UpdateBroadcastReceiver.ACTION_UPDATE);

        // From Android 12 every PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // set there; older versions get no flags.
        final int immutable = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;

        PendingIntent updateSchedulePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, immutable);
        AlarmManager updateScheduleAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendarNow = Calendar.getInstance();
        // The first alarm fires about five hours after scheduling, then roughly once a day.
        calendarNow.add(Calendar.HOUR, 5);
        long triggerAtTime = calendarNow.getTimeInMillis();

        Log.e("Set", "Set update alarm");
        // RTC does not wake a sleeping device, so a due alarm waits until the device wakes;
        // inexact timing lets the system batch it with other alarms.
        updateScheduleAlarm.setInexactRepeating(AlarmManager.RTC, triggerAtTime, AlarmManager.INTERVAL_DAY, updateSchedulePendingIntent);
    }
}
