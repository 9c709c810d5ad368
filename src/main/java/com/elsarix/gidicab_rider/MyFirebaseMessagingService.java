/*
 * Receives Firebase Cloud Messaging messages for the rider app and turns them into local
 * broadcasts, stored notifications and system notifications. Data payloads go to processMessage,
 * which branches on msg_type: some types only broadcast, others also post a notification through
 * makeNotification, and admin messages are saved in CabDatabase first. makeNotification picks the
 * activity a tap opens from the type and registers a channel per type on Android O and above. The
 * shared counter Constants.NOTIF_COUNT supplies the notification id and request code, and
 * advancing it after each post keeps earlier notifications visible.
 */
package com.elsarix.gidicab_rider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elsarix.gidicab_rider.Database.CabDatabase;
import com.elsarix.gidicab_rider.other.FCMTokenUpdate;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.views.Chat.ChatActivity;
import com.elsarix.gidicab_rider.views.ComplaintChat.ComplaintsChatActivity;
import com.elsarix.gidicab_rider.views.HomeNotifications.NotificationItem;
import com.elsarix.gidicab_rider.views.SplashAndLoginSignup.SplashScreenActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Constants.makeLog("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Constants.makeLog("Message data payload: " + remoteMessage.getData());
            // Data and notification payloads are handled independently, so a message carrying both
            // can lead to two notifications.
            processMessage(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Constants.makeLog("Message Notification Body: " + remoteMessage.getNotification().getBody());
            // A notification payload has no type or trip data, so it gets the plain splash target;
            // the app name is the title, not the payload's own title.
            makeNotification("", getString(R.string.app_name), remoteMessage.getNotification().getBody(), "simple_notification", "10006");
        }

    }

    @Override
    public void onNewToken(String token) {
        Constants.makeLog("Refreshed token: " + token);
        // The token and this service go to FCMTokenUpdate; the object is not kept after
        // construction.
        FCMTokenUpdate fcmTokenUpdate = new FCMTokenUpdate(token, this, null);
    }

    private void processMessage(Map<String, String> map) {
        String msgType = map.get("msg_type");

        // A missing msg_type ends handling here; an empty or unrecognised one falls through every
        // branch below and does nothing.
        if (msgType == null)
            return;

        PreferenceManager pm = new PreferenceManager(this);

        if(!msgType.equalsIgnoreCase("")) {
            if(msgType.equalsIgnoreCase("admin_notification")) {
                String msg = map.get("message");
                String time = map.get("time");
                makeNotification("", getString(R.string.app_name), msg, msgType, "10001");

                // The broadcast goes out only after the row is inserted, so a receiver that
                // reloads the stored list sees the new entry.
                Intent local = new Intent("notificationintent.?.");
                CabDatabase myDB = new CabDatabase(this);
                // convert_date reformats a time in yyyy-MM-dd HH:mm:ss; any other time is stored
                // as it came.
                myDB.insertNotification(new NotificationItem(time, msg, true));
                sendBroadcast(local);
                return;
            }

            if(msgType.equalsIgnoreCase("request_accept")) {

                Intent intent = new Intent("ride_accept_gcm?.");
                intent.putExtra("trip_id", map.get("trip_id"));
                intent.putExtra("rating", map.get("rating"));
                intent.putExtra("profile_pic", map.get("profileImage"));
                // Missing name keys are joined as the text null: firstName A without lastName
                // gives "A null".
                intent.putExtra("full_name", map.get("firstName") + " " + map.get("lastName"));
                intent.putExtra("mobile", map.get("mobileNumber"));
                intent.putExtra("mail", map.get("mail"));
                intent.putExtra("latitude", map.get("latitude"));
                intent.putExtra("longitude", map.get("longitude"));
                intent.putExtra("cab_type", map.get("cabType"));
                intent.putExtra("cab_number", map.get("cabNumber"));
                intent.putExtra("to_address", map.get("to_address"));
                intent.putExtra("from_address", map.get("from_address"));
                intent.putExtra("cab_model", map.get("cab_model"));
                intent.setPackage(getPackageName());
                // An accepted ride is only broadcast; no notification is posted for it.
                sendBroadcast(intent);
                return;
            }

            if (msgType.equalsIgnoreCase("future_trip_begin")) {

                String trip_id = map.get("trip_id");
                String message = map.get("message");

                // With no logged-in user, neither the broadcast nor the notification is sent.
                if (!pm.isUserLogged()) {
                    return;
                }

                Intent local = new Intent("gcm_recieved_intenet.?.");
                local.putExtra("msg_type", msgType);
                local.putExtra("trip_id", trip_id);
                local.setPackage(getPackageName());
                sendBroadcast(local);

                makeNotification(trip_id, getString(R.string.app_name), message, msgType, "10002");
                return;
            }
            if (msgType.equalsIgnoreCase("trip_conversation")) {

                String trip_id = map.get("trip_id");
                String message = map.get("message");

                Intent intent = new Intent("chat.gidicab");
                intent.putExtra("trip_id", trip_id);
                intent.putExtra("message", map.get("message"));
                intent.putExtra("time", map.get("time"));
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

                // A tap on this notification opens ChatActivity with the trip id under the key
                // tripId.
                makeNotification(trip_id, getString(R.string.app_name), message, msgType, "10003");
                return;
            }
            if(msgType.equalsIgnoreCase("coupon_notify")) {

                String message = map.get("message");

                makeNotification("", getString(R.string.app_name), message, msgType, "10004");
                return;
            }

            if(msgType.equalsIgnoreCase("help_chat")) {
                Intent intent = new Intent("com.elsarix.gidicab.support_message");
                // This broadcast carries no extras, and thread_id travels to makeNotification
                // through its trip_id parameter.
                this.sendBroadcast(intent);

                makeNotification(map.get("thread_id"), getString(R.string.app_name), map.get("message"), msgType, "10005");
                return;
            }
        }
    }


    private void makeNotification(String trip_id, String title, String message, String msgType, String channelId) {
        // Each message type passes its own channel id, and the type string also serves as the
        // channel's visible name.
        String NOTIFICATION_CHANNEL_ID = createNotificationChannel(channelId, msgType, "rider notifications");

        // The splash screen is the default target; the branches swap the intent and extras per
        // type, and any type not listed keeps the plain splash intent.
        Intent notificationIntent = new Intent(this, SplashScreenActivity.class);
        if(msgType.equalsIgnoreCase("future_trips")) {
            notificationIntent.putExtra("trip_id", trip_id);
        } else
        if(msgType.equalsIgnoreCase("begin_booked_trip")) {
            notificationIntent = new Intent(this, SplashScreenActivity.class);
            notificationIntent.putExtra("trip_id", trip_id);
        } else if(msgType.equalsIgnoreCase("future_trip_begin")) {
            notificationIntent = new Intent(this, SplashScreenActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else if(msgType.equalsIgnoreCase("trip_conversation")) {
            notificationIntent = new Intent(this, ChatActivity.class);
            // This activity gets the id under tripId, while the splash branches use trip_id.
            notificationIntent.putExtra("tripId", trip_id);
        } else if(msgType.equalsIgnoreCase("help_chat")) {
            notificationIntent = new Intent(this, ComplaintsChatActivity.class);
            notificationIntent.putExtra("thread_id", trip_id);
        }

        // Applied to whichever intent was chosen above.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A distinct request code per post keeps each notification's PendingIntent and extras;
        // FLAG_UPDATE_CURRENT would overwrite extras only if a code recurred.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Constants.NOTIF_COUNT + 1001, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Priority takes effect below Android O; from O on, the channel's default importance
            // governs instead.
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(Utilities.getNotificationIcon())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .build();

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            // Counter 0 gives id 1001, then the counter becomes 1 and the next post uses 1002, so
            // notifications stack rather than replace each other. The counter advances only inside
            // this branch.
            notificationManager.notify(Constants.NOTIF_COUNT + 1001, notification);
            Constants.makeLog("nottttttt....." + Constants.NOTIF_COUNT);
            Constants.NOTIF_COUNT++;
        }
    }

    private String createNotificationChannel(String channel_id, CharSequence name, String description) {
        // Channels exist only from Android O; on older versions the empty id returned below is
        // ignored by the builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            NotificationChannel notificationChannel = new NotificationChannel(channel_id,
                    name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(description);
            notificationChannel.setShowBadge(true);
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists makes no duplicate, so later messages of
            // the same type reuse it.
            notificationManager.createNotificationChannel(notificationChannel);
            return channel_id;
        } else {
            return "";
        }
    }
}
