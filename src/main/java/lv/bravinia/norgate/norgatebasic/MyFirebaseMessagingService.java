/*
 * Turns incoming Firebase data messages into system notifications about new service jobs.
 * onMessageReceived builds the text from the client_name, doc_nr and work_start fields and calls
 * showJob. showJob posts an auto-cancelling notification that opens MainActivity. Notification
 * payloads are only logged. Each notification id comes from the current time in seconds and is
 * kept apart from earlier ids recorded in notifyIds.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService  {

    /**
     * Records the ids issued by this service object; the list lasts only as long as that object.
     */
    ArrayList<Integer> notifyIds = new ArrayList<Integer>() {
    };

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.v("TAGGINGO", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("TAGGINGO", "Message data payload: " + remoteMessage.getData());

            // Missing keys become the text "null" through string concatenation. Example:
            // client_name "A", doc_nr "12" and no work_start give "A #12 null".
            showJob(getResources().getString(R.string.new_service_job), remoteMessage.getData().get("client_name") + " #" + remoteMessage.getData().get("doc_nr") + " " + remoteMessage.getData().get("work_start"));
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.v("TAGGINGO", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }


    public void showJob(String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(true)
                // defaults
                .setDefaults(Notification.DEFAULT_ALL)
                // when
                .setWhen(System.currentTimeMillis())
                // icon
                .setSmallIcon(R.drawable.trader_icon)
                // ticker
                .setTicker(title)
                // title
                .setContentTitle(title)
                // text
                .setContentText(text)
                // info
                .setContentInfo("INFO");

        // Get an instance of the Notification manager
        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = null;
        resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("key", "clicked");

        // Tapping the notification opens MainActivity through a plain intent that carries no
        // extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this,
                0, new Intent(this, MainActivity.class),
                0);
        builder.setContentIntent(resultPendingIntent);

        // Notification id from the current time, bumped past earlier ids on collision.
        int notifyID = (int)(new Date().getTime()/1000L % Integer.MAX_VALUE);
        if(notifyIds.indexOf(notifyID) > -1) {
            notifyID = Collections.max(notifyIds) + 1;
        }
        notifyIds.add(notifyID);
        // A distinct id makes each job its own notification; reusing an id would replace the
        // earlier one.
        mNotificationManager.notify(notifyID, builder.build());
    }
}
