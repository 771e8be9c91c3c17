/*
 * Shows incoming push messages as system notifications and keeps the newest registration token.
 * onMessageReceived acts only on messages that carry a notification payload and hands their title
 * and body to showNotification; data-only messages post nothing here. showNotification reads the
 * Flutter shared preferences to decide whether tapping the notification opens InicioActivity or
 * does nothing. It then builds the notification on the "mecon_channel" channel, creating that
 * channel first on Android 8 and later.
 */
package com.obnotec.controller.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.obnotec.R;
import com.obnotec.controller.activities.InicioActivity;
import com.obnotec.controller.activities.MeconApplication;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both branches need a notification payload; the first also passes the data map's "router"
        // entry, so a data-only message matches neither branch and is dropped.
        if (!remoteMessage.getData().isEmpty() && remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    remoteMessage.getData().get("router"));
        } else if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    null);
        }
    }


    /**
     * Runs when a new registration token is issued; only the latest one is kept in
     * MeconApplication.fcmToken.
     */
    @Override
    public void onNewToken(String mToken) {
        super.onNewToken(mToken);

        MeconApplication.fcmToken = mToken;
    }

    private void showNotification(String title, String body, String router) {
        // Quando logado no Flutter a notificação não tem ação; quando não está logado abre a InicioActivity
        SharedPreferences flutterPrefs = this.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);

        // Only the presence of the key is checked; its value, even an empty one, is never read.
        if (flutterPrefs.contains("flutter.accountToken")) {
            String CHANNEL_ID = "mecon_channel";
            // The vibration pattern reads as delay, on, off, on, off in milliseconds, one second
            // each; on Android 8 and later the channel's settings govern alerts instead of these
            // builder values.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher) // notification icon
                    .setAutoCancel(true)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setOnlyAlertOnce(true)
                    .setContentTitle(title) // title for notification
                    .setContentText(body)// message for notification
                    .setSmallIcon(R.mipmap.ic_launcher);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Android 8 notifications
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_HIGH lets the notification pop up as a heads-up; once a channel
                // exists, calling createNotificationChannel again with the same id does not change
                // its importance.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "mecon",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            // The fixed id 0 makes each new message replace the notification still on screen.
            notificationManager.notify(0, notificationBuilder.build());
        } else {
            Intent i = new Intent(this, InicioActivity.class);
            // With CLEAR_TOP, if InicioActivity is already in the task, the activities above it
            // are finished instead of a new copy being stacked.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is required when targeting Android 12 and later; request code 0 with
            // an equal intent yields the same PendingIntent each time.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);

            String CHANNEL_ID = "mecon_channel";
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher) // notification icon
                    .setAutoCancel(true)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent) // pending intent
                    .setContentTitle(title) // title for notification
                    .setContentText(body)// message for notification
                    .setSmallIcon(R.mipmap.ic_launcher);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Android 8 notifications
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "mecon",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
