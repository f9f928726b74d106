/*
 * Handles three actions. The scheduled update alarm starts an UpdateTask when the network is up.
 * The cancel and download actions from the content notification both dismiss the notification
 * whose id arrives in the "index" extra. That id must match the one UpdateTask passed to notify,
 * or the wrong notification, or none, is removed.
 */
package com.allenix.allenix.appixcontentlibrary.update;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allenix.allenix.appixcontentlibrary.NetworkHelper;

public class UpdateBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATE = "com.allenix.alarms.UPDATE";
    public static String CANCEL_NOTIFICATION = "com.allenix.alarms.CancelNotification";
    public static String START_DOWNLOAD = "com.allenix.alarms.StartDownload";


    @Override
    public void onReceive(final Context context, Intent intent) {

        if(ACTION_UPDATE.equals(intent.getAction())) {
            // Without a network the update is skipped until the next alarm.
            if (NetworkHelper.isNetworkAvailable(context)) {

                UpdateTask task = new UpdateTask(context) {
                    @Override
                    protected void onPostExecute(Boolean success) {
                        // Only a successful result is logged; a failure passes silently.
                        if(success) {
                            Log.i("Update", "Update Successful");
                        }
                    }
                };
                task.execute();
            }
        } else if(CANCEL_NOTIFICATION.equals(intent.getAction())) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing extra falls back to id 0.
            int notificationId = intent.getIntExtra("index", 0);
            notificationManager.cancel(notificationId);
        } else if(START_DOWNLOAD.equals(intent.getAction())) {
            int notificationId = intent.getIntExtra("index", 0);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }
}
