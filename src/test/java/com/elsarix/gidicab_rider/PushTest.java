/*
 * Drives the rider app's push handling end to end under Robolectric. The fake server queues pushes
 * for the signed-in device, and TripTest.deliverPushes hands them to the messaging service. Each
 * test then inspects the broadcasts sent, the notifications posted and the rows stored in
 * CabDatabase. A notification tap is checked through the intent saved in its PendingIntent rather
 * than by firing it, and some screens are then opened with that intent. The home screen's
 * notification list keeps the referral code in row 0 and stored notices after it, newest first, so
 * notice rows are offset by one.
 */
package com.elsarix.gidicab_rider;

import static com.elsarix.gidicab_rider.TripTest.DEVICE;
import static com.elsarix.gidicab_rider.TripTest.app;
import static com.elsarix.gidicab_rider.TripTest.deliverPushes;
import static com.elsarix.gidicab_rider.TripTest.notifications;
import static com.elsarix.gidicab_rider.TripTest.rowText;
import static com.elsarix.gidicab_rider.TripTest.shown;
import static com.elsarix.gidicab_rider.TripTest.started;
import static com.elsarix.gidicab_rider.TripTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.Database.CabDatabase;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.Chat.ChatActivity;
import com.elsarix.gidicab_rider.views.ComplaintChat.ComplaintsChatActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.HomeNotifications.NotificationItem;
import com.elsarix.gidicab_rider.views.SplashAndLoginSignup.SplashScreenActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Push messages, the notification panel on the home screen and sharing the referral code.
 */
public class PushTest extends AppTestBase {

    /** The screen a tap on the notification opens. */
    private static Intent tapOf(Notification notification) {
        // Robolectric keeps the intent a PendingIntent was built from, so reading it launches
        // nothing and shows the target class, flags and extras exactly as the service set them.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Scans every broadcast Robolectric has recorded since the last clear and returns the first
     * with exactly this action, or null when none matches; callers assert on that null directly.
     */
    private static Intent broadcast(String action) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void routesEachPushToItsBroadcastNotificationOrStore() throws Exception {
        // The booking itself yields one push, the trip acceptance whose id is checked on the
        // ride_accept_gcm?. broadcast; the other four are queued below.
        String trip = TripTest.bookTrip(this, true, "cash");
        server.driverChat(trip, "I am outside");
        server.couponNotify(MOBILE, "RAIN50", "", 50);
        server.adminNotify(MOBILE, "Fares are lower this weekend");
        PreferenceManager pm = new PreferenceManager(app());
        // Opens a support thread through the same server call the app uses, so that supportReply
        // has a thread to answer and the tap's thread_id extra can be matched against it.
        String thread = post("/android/Passenger/start_new_support_thread", "appkey", pm.getAppKey(true), "user_id", pm.getUserId(),
                "trip_id", trip, "message_id", "1").getString("thread_id");
        server.supportReply(thread, "We are looking into it");
        assertEquals(5, deliverPushes(this).size());

        assertEquals(trip, broadcast("ride_accept_gcm?.").getStringExtra("trip_id"));
        assertEquals("I am outside", broadcast("chat.gidicab").getStringExtra("message"));
        // The coupon and support pushes are checked here only for having sent their broadcasts.
        assertTrue(broadcast("notificationintent.?.") != null && broadcast("com.elsarix.gidicab.support_message") != null);
        // Admin messages are also stored, and the newest stored notice comes back at index 0.
        assertEquals("Fares are lower this weekend", new CabDatabase(app()).getNotifications().get(0).content);

        List<Notification> shown = new ArrayList<>(notifications());
        // There are four notifications for five pushes, because the trip acceptance only
        // broadcasts; a notification for it would fail the text checks in the loop.
        assertEquals(4, shown.size());
        for (Notification notification : shown) {
            Intent tap = tapOf(notification);
            String text = textOf(notification);
            if (text.equals("I am outside")) {
                assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
                // Opening the chat with the tap intent shows the intent carries enough to load the
                // conversation: the one driver message must appear.
                ChatActivity chat = open(ChatActivity.class, tap);
                RecyclerView messages = chat.findViewById(R.id.chatRecyclerView);
                waitFor(() -> messages.getAdapter().getItemCount() == 1);
            } else if (text.equals("We are looking into it")) {
                assertEquals(ComplaintsChatActivity.class.getName(), tap.getComponent().getClassName());
                assertEquals(thread, tap.getStringExtra("thread_id"));
            } else {
                // Coupon text is matched by its prefix only, and both coupon and admin taps open
                // the splash screen.
                assertTrue(text, text.startsWith("New coupon RAIN50") || text.equals("Fares are lower this weekend"));
                assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
            }
        }

        // The gcm.n.e flag makes RemoteMessage treat this bundle as a notification message with
        // body gcm.n.body, with no data keys for the service to route on.
        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.body", "Welcome aboard");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(payload));
        // It follows the four notifications above, so it sits at index 4.
        assertEquals("Welcome aboard", textOf(notifications().get(4)));
        assertEquals("10006", notifications().get(4).getChannelId());

        // A chat of the next trip opens that trip's chat.
        server.driverCancel(trip);
        String second = TripTest.bookTrip(this, true, "cash");
        server.driverChat(second, "On my way");
        deliverPushes(this);
        // Chat taps carry the trip under the tripId extra, while the acceptance broadcast uses
        // trip_id.
        assertEquals(second, tapOf(notifications().get(notifications().size() - 1)).getStringExtra("tripId"));
    }

    @Test
    public void followsAScheduledTripWhenItBegins() throws Exception {
        PreferenceManager pm = signIn();
        server.user(MOBILE).deviceToken = DEVICE;
        // One hour ahead, in the yyyy-MM-dd HH:mm form sent as the futurebooking datetime.
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 3600000));
        // The scheduled trip is booked straight through the API, so the home screen opens with no
        // trip under way.
        String trip = post("/android/Passenger/futurebooking", "appkey", pm.getAppKey(true), "userid", pm.getUserId(), "cabtype", "2",
                "from_latitude", "6.6018", "from_longitude", "3.3515", "to_latitude", "6.5710", "to_longitude", "3.3673",
                "cash", "1", "datetime", later).getJSONObject("data").getString("trip_id");
        HomeActivity home = openHome();
        // Waits for the home screen's timerNearByCabs field to be set, so the begin push reaches a
        // screen that has finished starting.
        waitFor(() -> read(home, "timerNearByCabs") != null);
        server.beginFutureTrip(trip);
        // The begin push's data map is kept so the very same push can be replayed after sign-out.
        Map<String, String> begun = deliverPushes(this).get(0);
        // The push alone must switch the open home screen to the driver panel with a driver name
        // filled in.
        waitFor(() -> shown(home, R.id.driverLayout) && text(home, R.id.driverNameTV).length() > 0);
        Intent tap = tapOf(notifications().get(0));
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens the splash screen, and FLAG_ACTIVITY_NEW_TASK must be set on it.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With the session cleared and the broadcast log emptied, replaying the push must send no
        // gcm_recieved_intenet.?. broadcast and post nothing new, so one notification remains.
        pm.clearSession();
        shadowOf(app()).clearBroadcastIntents();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").setData(begun).build());
        assertNull(broadcast("gcm_recieved_intenet.?."));
        assertEquals(1, notifications().size());
    }

    @Test
    public void listsStoredNoticesNewestFirstAndMarksThemRead() throws Exception {
        signIn();
        server.user(MOBILE).deviceToken = DEVICE;
        server.adminNotify(MOBILE, "First notice");
        server.adminNotify(MOBILE, "Second notice");
        deliverPushes(this);
        HomeActivity home = openHome();
        // The badge counts the two unread notices stored before the screen opened.
        assertEquals("2", text(home, R.id.notificationCountTV));
        server.adminNotify(MOBILE, "Third notice");
        deliverPushes(this);
        // A notice that arrives while home is open raises the badge without the screen being
        // reopened.
        waitFor(() -> text(home, R.id.notificationCountTV).equals("3"));

        click(home, R.id.notificationHeader);
        RecyclerView list = home.findViewById(R.id.notificationRV);
        assertTrue(shown(home, R.id.notificationRV));
        assertFalse(shown(home, R.id.notificationCountTV));
        // Four rows: the referral row at 0 and three notices newest first, so Third notice is row
        // 1 and First notice row 3.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Third notice", rowText(list, 1, R.id.notoficationTV));
        assertEquals("First notice", rowText(list, 3, R.id.notoficationTV));
        // Opening the panel also marks every stored notice as read in the database.
        for (NotificationItem item : new CabDatabase(home).getNotifications()) {
            assertFalse(item.isNew);
        }
        waitFor(() -> read(home, "timerNearByCabs") != null);
        // With the panel open, back closes the panel instead of finishing the activity, so both
        // conditions must be false.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shown(home, R.id.notificationRV) || home.isFinishing());

        // a notice whose time comes in another format, or with none, is kept with the time as it came
        server.adminNotify(MOBILE, "Fourth notice");
        server.adminNotify(MOBILE, "Fifth notice");
        // The queued pushes are taken from the server and edited before being handed straight to
        // the service, instead of going through deliverPushes.
        List<Map<String, String>> pushes = server.takePushes(DEVICE);
        // Fourth notice gets a bare clock time and Fifth notice none at all.
        pushes.get(0).put("time", "14:30");
        pushes.get(1).remove("time");
        for (Map<String, String> push : pushes) {
            Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").setData(push).build());
        }
        // Fifth notice, which came with no time, still lists first.
        assertEquals("Fifth notice", new CabDatabase(home).getNotifications().get(0).content);
        assertEquals("14:30", new CabDatabase(home).getNotifications().get(1).date_time);
    }

    @Test
    public void sharesTheReferralCodeWithTheStoredOrDefaultMessage() throws Exception {
        PreferenceManager pm = signIn();
        HomeActivity home = openHome();
        click(home, R.id.notificationHeader);
        RecyclerView list = home.findViewById(R.id.notificationRV);
        // The referral row shows the code saved in preferences at sign-in.
        String code = pm.getReferrelCode();
        assertEquals(code, rowText(list, 0, R.id.referCodeTV));

        // The share tap starts a chooser whose wrapped ACTION_SEND intent carries the stored share
        // message.
        Intent chooser = share(list);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share your referral code, " + code, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(pm.getReferalCodeShareMessage(), send.getStringExtra(Intent.EXTRA_TEXT));
        // That code is the same one the server holds for this rider.
        assertEquals(server.user(MOBILE).referralCode, code);

        // With the stored share message removed, the app falls back to a default text that ends
        // with the code.
        app().getSharedPreferences("infiniteCabPassengerPreference", 0).edit()
                .remove("pref_ref_code_share_message?").commit();
        String text = share(list).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.endsWith("referral code " + code));

        // With an empty stored code the tap starts nothing, so share returns null.
        app().getSharedPreferences("infiniteCabPassengerPreference", 0).edit()
                .putString("referral_code", "").commit();
        assertNull(share(list));
    }

    /** Taps the share icon of the referral row; returns what the app started, if anything. */
    private static Intent share(RecyclerView list) {
        // Row 0 is the referral row, which holds the share icon.
        row(list, 0).findViewById(R.id.shareIV).performClick();
        return started();
    }
}
