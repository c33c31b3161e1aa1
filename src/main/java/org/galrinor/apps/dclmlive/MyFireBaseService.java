/*
 * Handles incoming Firebase Cloud Messaging messages by logging their sender and any data payload.
 * A message that carries a notification part also sets the "upd_avail" flag and stores its title
 * and body in shared preferences. It is then shown as a high-importance notification that opens
 * StartActivity. A data-only message is only logged.
 */
package org.galrinor.apps.dclmlive;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFireBaseService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Recreated from the application context on each message before it is used.
     */
    ClassUtils cls;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        cls = new ClassUtils(getApplicationContext());
        ClassUtils.showLogger("From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            ClassUtils.showLogger("Message data payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            ClassUtils.showLogger("Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The stored message is "title : body", or empty when the title is null; for example,
            // title "Update" with body "New talk" is stored as "Update : New talk".
            cls.saveBoolSharedPref("upd_avail",true);
            String t = remoteMessage.getNotification().getTitle();
            cls.saveStrSharedPref("dclmghs_upd_survey_msg",(t == null)?"":t+" : "+remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
        }

    }
    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title,String messageBody) {
        // CLEAR_TOP reuses a StartActivity already on the back stack and closes any activities
        // above it, instead of stacking another copy.
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_ONE_SHOT, the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.BigTextStyle bstyle = new NotificationCompat.BigTextStyle();

        // Sets the title in the expanded layout
        bstyle.setBigContentTitle(title);

        // Moves the message body into the expanded layout
        bstyle.bigText(messageBody);

        // The summary line under the expanded text shows the app name.
        bstyle.setSummaryText(getApplicationContext().getString(R.string.app_name));
        String channelId = "channel-dclmlive";
        String channelName = "DCLM-LIVE Channel";
        // The channel ID must match the channel created below; on Android 8 and later, a
        // notification posted to a channel that does not exist is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setStyle(bstyle)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating a channel that already exists leaves its
        // settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            try {
                notificationManager.createNotificationChannel(channel);
            }catch (Exception ex){ex.printStackTrace();}
        }
        // The fixed ID 0 means each new message replaces the previous notification rather than
        // adding another one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

    }
}
