/*
 * An IntentService that turns each incoming GCM intent into a system notification. onHandleIntent
 * runs on the service's worker thread and reads the "message" extra. It posts that text under a
 * fixed notification ID that opens LoginActivity when tapped. It then releases the wake lock taken
 * by GcmBroadcastReceiver.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class GcmIntentService extends IntentService {

    private static final String senderId = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "omom GcmIntentService";
    private final int NOTIFICATION_ID = 1000;

    public GcmIntentService() {
        // This string serves only as the name of the service's worker thread.
        super(senderId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Received message");

        Bundle extras = intent.getExtras();
        String message = extras.getString("message");
        sendNotification(message);
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, LoginActivity.class);

        // FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 0 and refreshes its
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only the default sound is enabled. The message appears both as the content text and as
        // the expanded big-text body.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setVibrate(new long[]{0, 0})
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        // Every message uses the same ID, so a new notification replaces the previous one instead
        // of stacking.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
