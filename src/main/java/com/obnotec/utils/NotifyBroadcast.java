package com.obnotec.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the scheduled reminder alarm (declared in the manifest). SyncActions cancels that
 * alarm when another user signs in on the device.
 */
public class NotifyBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // No code of the app schedules the alarm any more, so there is nothing to do on it.
    }

    /** Cancels the alarm that targets this receiver, if one is scheduled. */
    public static void cancelScheduledAlarm(Context context) {
        Intent intent = new Intent(context, NotifyBroadcast.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }
}
