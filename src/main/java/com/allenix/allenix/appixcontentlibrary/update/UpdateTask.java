/*
 * AsyncTask whose background step reports success, with callers overriding onPostExecute to react
 * to the result. It also posts a notification offering to download a new content package. That
 * notification carries Cancel and Download actions whose broadcasts go to UpdateBroadcastReceiver
 * with the same index used as the notification id, so the receiver can dismiss exactly that
 * notification.
 */
package com.allenix.allenix.appixcontentlibrary.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.allenix.allenix.appixcontentlibrary.R;

public class UpdateTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Channel id for these notifications from Android 8 on; creating an existing channel again
     * keeps the user's settings for it.
     */
    private static final String CHANNEL_ID = "content_updates";

    private Context context;

    public UpdateTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return true;
    }

    public void startDownloadNotification(Package contentPackage, int index) {
        int flag;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // FLAG_ONE_SHOT lets each action fire only once; Android 12 also requires a mutability
            // flag.
            flag = PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_ONE_SHOT;
        }

        Intent cancelNotification = new Intent(UpdateBroadcastReceiver.CANCEL_NOTIFICATION).setClass(context, UpdateBroadcastReceiver.class);
        cancelNotification.putExtra("index", index);
        cancelNotification.putExtra("content_package", contentPackage);

        // Request codes offset by index keep the PendingIntents of different notifications apart,
        // so their extras are not overwritten; index 2 gives 12347 here and 12378 for the download
        // action.
        PendingIntent cancelNotificationPendingIntent = PendingIntent.getBroadcast(context, 12345 + index, cancelNotification, flag);

        Intent startDownload = new Intent(UpdateBroadcastReceiver.START_DOWNLOAD).setClass(context, UpdateBroadcastReceiver.class);
        startDownload.putExtra("content_package", contentPackage);
        startDownload.putExtra("index", index);

        PendingIntent pendingStartDownloadIntent = PendingIntent.getBroadcast(context, 12376 + index, startDownload, flag);

        // PRIORITY_HIGH controls heads-up display before channels existed; from Android 8 the
        // channel importance decides instead.
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setContentTitle("New Package: " + contentPackage.getName())
                .setContentText("Do you want to download new content for this event?")
                .setSmallIcon(R.drawable.icon)
                .addAction(0, "Cancel", cancelNotificationPendingIntent)
                .addAction(0, "Download", pendingStartDownloadIntent)
                .setPriority(Notification.PRIORITY_HIGH);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            notificationBuilder.setVibrate(new long[0]); //empty vibration pattern above KitKat
        }
        // From Android 8 a notification without a channel is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            notificationBuilder.setChannelId(CHANNEL_ID);
        }
        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an index that is already shown replaces that notification.
        notificationManager.notify(index, notification);
    }
}
