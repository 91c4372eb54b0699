/*
 * Handles a cloud message delivered through a wakeful broadcast. It records the message id and
 * arrival time in the Alerts preferences, then posts a notification that opens the alert screen.
 * Ids and arrival times are kept as two comma-joined lists, newest first, with times in epoch
 * seconds. The wake lock is released after handling, whatever the message type.
 */
package com.tortator.sandag;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tortator.sandag.view.MainActivity;
import com.tortator.sandag.view.PastAlertActivity;

public class GcmIntentService extends IntentService {
    /**
     * One fixed id, so each new alert replaces the notification shown before it.
     */
    public static final int NOTIFICATION_ID = 123123;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Only the plain message type is stored and shown; other types just release the wake lock.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle

            // Check if this is a GCM message
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // This text is shown when the payload has no message extra.
                String message = "Message not available, sorry.";
                if (intent.hasExtra("message"))
                    message = intent.getStringExtra("message");

                String messageId = null;
                if (intent.hasExtra("message_id"))
                    messageId = intent.getStringExtra("message_id");

                SharedPreferences settings = getSharedPreferences("Alerts", MODE_PRIVATE);
                String alertIdsString = settings.getString("alert_ids", "");
                String alertDateString = settings.getString("alert_dates", "");
                String _separator = ",";

                String[] alertIds = alertIdsString.split(",");
                String[] alertDates = alertDateString.split(",");
                SharedPreferences.Editor editor = settings.edit();

                // With fewer than 50 stored ids, the new entry is prepended and the list grows.
                // From 50 on, it goes in front while the oldest slot is dropped, so the count
                // stays the same.
                if (alertIds.length < 50) {

                    // An empty store gets the entry alone, with no leading separator.
                    if(alertIdsString.length() == 0) {
                        alertIdsString = messageId;
                        alertDateString = String.valueOf(System.currentTimeMillis() / 1000L);
                    }
                    else {
                        alertIdsString = messageId + _separator + alertIdsString;
                        alertDateString = String.valueOf(System.currentTimeMillis() / 1000L) + _separator + alertDateString;
                    }

                    editor.putString("alert_ids", alertIdsString);
                    editor.putString("alert_dates", alertDateString);

                } else {

                    // Shift every stored alert down one slot, dropping the oldest
                    for (int i = (alertIds.length - 2); i >= 0; i--) {
                        // Copying runs from the end downward so each value moves before its slot
                        // is overwritten. With 50 ids, index 48 goes to 49 first, so the old index
                        // 49 is the one lost.
                        alertIds[i+1] = alertIds[i];
                        alertDates[i+1] = alertDates[i];
                    }

                    alertIds[0] = messageId;
                    alertDates[0] = String.valueOf(System.currentTimeMillis() / 1000L);

                    alertIdsString = "";
                    alertDateString = "";
                    // Rejoins the arrays with commas and puts no separator before the first
                    // element.
                    for (int i = 0; i < alertIds.length; i++) {
                        if(i == 0) {
                            alertIdsString = alertIds[i];
                            alertDateString = alertDates[i];
                        } else {
                            alertIdsString += _separator + alertIds[i];
                            alertDateString += _separator + alertDates[i];
                        }
                    }

                    editor.putString("alert_ids", alertIdsString);
                    editor.putString("alert_dates", alertDateString);
                }

                // The lists are written synchronously before the notification is posted.
                editor.commit();

                sendNotification(message, messageId);

            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    private void sendNotification(String msg, String messageId) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent homeIntent = new Intent(this, MainActivity.class);
        Intent viewAlertIntent = new Intent(this, PastAlertActivity.class);
        viewAlertIntent.putExtra("message", msg);
        viewAlertIntent.putExtra("message_id", messageId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The back stack is the alert activity's declared parents, then the main screen, then the
        // alert itself, so pressing back from the alert returns through the main screen.
        stackBuilder.addParentStack(PastAlertActivity.class);
        stackBuilder.addNextIntent(homeIntent);
        stackBuilder.addNextIntent(viewAlertIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so the notification opens the latest message.
        PendingIntent alertPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.metalert)
                        .setContentTitle("511 San Diego")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(alertPendingIntent);

        Notification note = mBuilder.build();

        mNotificationManager.notify(NOTIFICATION_ID, note);
    }
}
