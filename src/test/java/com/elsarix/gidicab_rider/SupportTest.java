/*
 * Tests the rider's help for a past trip and the support thread chat against the test server from
 * AppTestBase. Each test signs in and creates a past trip with HistoryTest.pastTrip. Several also
 * seed server state by posting straight to endpoints, then drive the screens with taps and waits.
 * Some tests then repoint Config.SERVER to an address where requests fail, to check the error
 * toasts, dialogs and spinners. Taps on reloading or emptied lists are checked only by the test
 * going on afterwards.
 */
package com.elsarix.gidicab_rider;

import static com.elsarix.gidicab_rider.HistoryTest.tap;
import static com.elsarix.gidicab_rider.HistoryTest.dialog;
import static com.elsarix.gidicab_rider.HistoryTest.page;
import static com.elsarix.gidicab_rider.HistoryTest.pastTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.ComplaintChat.ComplaintsChatActivity;
import com.elsarix.gidicab_rider.views.RideHistory.RideDetailActivity;
import com.elsarix.gidicab_rider.views.SupportMessages.SupportMessagesActivity;
import com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.Help.HelpFragment;
import com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.PastFragment;
import com.elsarix.gidicab_rider.views.YourTrips.YourTripsActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 27 and 28: help with a past trip, support threads and their chat. */
public class SupportTest extends AppTestBase {

    /**
     * Rows are found by their text, so this must match the issue's text exactly as the help list,
     * the chat title and the thread list show it.
     */
    private static final String LEFT_ITEM = "I left an item in the cab";

    /** The trip's details as the past trips list opens them. */
    private RideDetailActivity details(PreferenceManager rider) throws Exception {
        // Takes the first row of the first page of ten, so it relies on the wanted trip being at
        // index 0 of the rider's history.
        JSONObject row = post("/android/Passenger/triphistory", "appkey", rider.getAppKey(true), "userid", rider.getUserId(),
                "offset", "0", "limit", "10").getJSONArray("data").getJSONObject(0);
        // Passes the row's direction and the whole row as JSON, the two extras RideDetailActivity
        // reads here.
        return launch(RideDetailActivity.class, new Intent()
                .putExtra("directions", row.getString("direction")).putExtra("data_json", row.toString()));
    }

    private String startThread(PreferenceManager rider, String trip) throws Exception {
        // The returned thread_id is the one the help list is later expected to reopen instead of
        // starting a new thread.
        return post("/android/Passenger/start_new_support_thread", "appkey", rider.getAppKey(true), "user_id", rider.getUserId(),
                "trip_id", trip, "message_id", "2").getString("thread_id");
    }

    // ---- job 27

    @Test
    public void helpWithAPastTripStartsAThreadOrSendsAMessage() throws Exception {
        PreferenceManager rider = signIn();
        String trip = pastTrip(this, rider);
        drawer(R.string.nav_my_trips);
        YourTripsActivity trips = next(YourTripsActivity.class);
        RecyclerView list = page(trips, PastFragment.class).findViewById(R.id.recyclerView);
        // The past trips list fills asynchronously, so the row is waited for before it is tapped.
        waitFor(() -> row(list, trip) != null);
        tap(row(list, trip));
        RideDetailActivity detail = next(RideDetailActivity.class);
        View help = page(detail, HelpFragment.class);
        RecyclerView issues = help.findViewById(R.id.helpRV);
        // Five help issues are expected; waiting on the child count makes sure the rows exist
        // before row() searches them.
        waitFor(() -> issues.getChildCount() == 5);

        // With no thread yet for this issue, the tap asks for confirmation in a dialog, and OK
        // opens a new chat.
        tap(row(issues, LEFT_ITEM));
        tap(find(dialog(), detail.getString(R.string.ok)));
        ComplaintsChatActivity chat = next(ComplaintsChatActivity.class);
        // The chat's title comes back from the server, so it is waited for rather than read at
        // once.
        waitFor(() -> text(chat, R.id.titleTv).equals(LEFT_ITEM));
        assertNotNull(row(chat.findViewById(R.id.chatRcv), LEFT_ITEM));

        // The custom message path sends free text without opening a chat; success is seen only
        // through the toast and the server's thread list.
        tap(help.findViewById(R.id.customMessageBT));
        View alert = dialog();
        ((EditText) alert.findViewById(R.id.messageET)).setText("The driver was late");
        tap(alert.findViewById(R.id.sendBT));
        waitForToast(detail.getString(R.string.message_has_been_sent_successfully));
        JSONObject threads = post("/android/Passenger/get_help_threads", "appkey", rider.getAppKey(true), "user_id", rider.getUserId());
        // Reads the server's first help thread, so it relies on the new message being at index 0.
        assertEquals("The driver was late", threads.getJSONArray("data").getJSONObject(0).getString("message"));
    }

    @Test
    public void helpReopensAThreadAndRejectsAnEmptyMessage() throws Exception {
        PreferenceManager rider = signIn();
        String thread = startThread(rider, pastTrip(this, rider));
        RideDetailActivity detail = details(rider);
        RecyclerView issues = page(detail, HelpFragment.class).findViewById(R.id.helpRV);
        waitFor(() -> issues.getChildCount() == 5);
        tap(row(issues, LEFT_ITEM));
        // A thread already exists for this trip and issue, so the tap goes straight to the chat
        // with that thread_id and is_new false, with no dialog.
        Intent chat = nextIntent(ComplaintsChatActivity.class);
        assertEquals(thread, chat.getStringExtra("thread_id"));
        assertFalse(chat.getBooleanExtra("is_new", false));

        tap(page(detail, HelpFragment.class).findViewById(R.id.customMessageBT));
        EditText message = dialog().findViewById(R.id.messageET);
        tap(dialog().findViewById(R.id.sendBT));
        // Sending with the message box untouched sets an error on the field instead of posting.
        assertEquals(detail.getString(R.string.message_is_empty), message.getError().toString());

        // A row tapped while the list reloads on the screen's return does nothing.
        ActivityController<RideDetailActivity> screen = Robolectric.buildActivity(RideDetailActivity.class, detail.getIntent()).setup();
        RecyclerView reloaded = page(screen.get(), HelpFragment.class).findViewById(R.id.helpRV);
        waitFor(() -> reloaded.getChildCount() == 5);
        screen.pause().resume();
        long end = System.currentTimeMillis() + 15000;
        // Runs main-looper tasks one at a time until the adapter has updates pending, so the
        // following tap lands mid-reload; the 15 second limit stops the loop if that state never
        // comes.
        while (!reloaded.hasPendingAdapterUpdates() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        tap(reloaded.getChildAt(0));

        // Repoints the app to an address where requests fail, as the expected network error toast
        // shows, so opening the details again reports the failure.
        Config.SERVER = "http://127.0.0.1:1";
        details(rider);
        waitForToast("Network error occurred.");
    }

    // ---- job 28

    @Test
    public void supportThreadChatTakesMessagesAndReplies() throws Exception {
        PreferenceManager rider = signIn();
        String thread = startThread(rider, pastTrip(this, rider));
        // Registers a device token, so the server queues its pushes for this rider under that name
        // and takePushes can read them back.
        post("/android/Passenger/updategcmid", "appkey", rider.getAppKey(true), "userid", rider.getUserId(), "gcm_id", "device-9");
        drawer(R.string.nav_support_messages);
        SupportMessagesActivity support = next(SupportMessagesActivity.class);
        RecyclerView threads = support.findViewById(R.id.supportRcv);
        // Only the thread started above exists, so the list must settle at exactly one row.
        waitFor(() -> threads.getChildCount() == 1);
        tap(row(threads, LEFT_ITEM));

        ComplaintsChatActivity chat = next(ComplaintsChatActivity.class);
        RecyclerView messages = chat.findViewById(R.id.chatRcv);
        waitFor(() -> "Status: open".equals(text(chat, R.id.statusTv)));
        type(chat, R.id.messageEt, "It is a black phone");
        tap(find(chat.getWindow().getDecorView(), chat.getString(R.string.label_send)));
        waitFor(() -> row(messages, "It is a black phone") != null);
        // A message just sent shows the relative time label on its row.
        assertNotNull(find(row(messages, "It is a black phone"), "Just now"));
        // The input box is cleared after a successful send.
        assertEquals("", text(chat, R.id.messageEt));

        // The reply only reaches the open chat through a push, so each queued push is handed to
        // the messaging service as a RemoteMessage, as delivery would do.
        server.supportReply(thread, "We have found your phone");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (Map<String, String> data : server.takePushes("device-9")) {
            service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").setData(data).build());
        }
        waitFor(() -> row(messages, "We have found your phone") != null);

        // The rider taps the notification.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The newest notification is used, and its content intent must open the chat, which then
        // loads the reply again on its own.
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        Intent tap = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
        assertEquals(ComplaintsChatActivity.class.getName(), tap.getComponent().getClassName());
        ComplaintsChatActivity reopened = launch(ComplaintsChatActivity.class, tap);
        waitFor(() -> row(reopened.findViewById(R.id.chatRcv), "We have found your phone") != null);
    }

    @Test
    public void threadsArePagedAndReloadedAfterAChat() throws Exception {
        PreferenceManager rider = signIn();
        String trip = pastTrip(this, rider);
        // With no threads yet, the support list shows its error view instead of rows.
        SupportMessagesActivity empty = launch(SupportMessagesActivity.class, new Intent());
        waitFor(() -> empty.findViewById(R.id.errorTV).getVisibility() == View.VISIBLE);

        // Eleven reports give eleven threads, one more than a page of ten, so the list shows ten
        // first and needs one further page for the eleventh.
        for (int i = 1; i <= 11; i++) {
            post("/android/Passenger/send_incident_report", "appkey", rider.getAppKey(true), "user_id", rider.getUserId(),
                    "trip_id", trip, "message", "Report " + i);
        }
        SupportMessagesActivity support = launch(SupportMessagesActivity.class, new Intent());
        RecyclerView threads = support.findViewById(R.id.supportRcv);
        // Counts get_help_threads requests as they are queued; the listener is added after the
        // screen's first load, so that load is not counted.
        AtomicInteger pages = new AtomicInteger();
        CustomVolleyRequest.requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("get_help_threads")) {
                pages.incrementAndGet();
            }
        });
        for (int round = 0; round < 2; round++) {
            waitFor(() -> threads.getAdapter().getItemCount() == 10);
            // Scrolling on at the last row while its page loads asks for that page once.
            threads.scrollBy(0, 10000);
            threads.scrollBy(0, -50);
            threads.scrollBy(0, 50);
            threads.scrollToPosition(9);
            waitFor(() -> threads.getAdapter().getItemCount() == 11);
            // The last, eleventh row is Report 1, so the oldest report is listed last.
            threads.scrollToPosition(10);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(row(threads, "Report 1"));
            // Back from a thread's chat, the list starts again from its first page.
            tap(row(threads, "Report 1"));
            // Returns from the chat with RESULT_CANCELED; the list reloads from its first page,
            // which is why the next round waits for ten rows again.
            shadowOf(support).receiveResult(shadowOf(support).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            // A row tapped before the emptied list is laid out again does nothing.
            threads.getChildAt(0).performClick();
        }
        // The next page once per round and the reload after each chat.
        assertEquals(4, pages.get());

        // A next page that fails to load is asked for again on the next scroll.
        waitFor(() -> threads.getAdapter().getItemCount() == 10);
        // With the path failing, the scroll's page request fails and an error dialog shows; busy()
        // being false means the screen is not left in a loading state.
        server.setFailingPath("/android/Passenger/get_help_threads");
        threads.scrollBy(0, 10000);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(DrawerTest.busy(support));
        server.setFailingPath(null);
        // After the failure is cleared, a fresh scroll asks for the page again and the eleventh
        // row arrives.
        threads.scrollBy(0, -50);
        threads.scrollBy(0, 50);
        waitFor(() -> threads.getAdapter().getItemCount() == 11);
    }

    @Test
    public void blankMessageIsIgnoredAndAFailedLoadShowsAnAlert() throws Exception {
        PreferenceManager rider = signIn();
        String thread = startThread(rider, pastTrip(this, rider));
        ComplaintsChatActivity chat = launch(ComplaintsChatActivity.class, new Intent().putExtra("thread_id", thread));
        RecyclerView messages = chat.findViewById(R.id.chatRcv);
        // A newly started thread has one message, so the chat settles at one row.
        waitFor(() -> messages.getChildCount() == 1);
        type(chat, R.id.messageEt, "   ");
        tap(find(chat.getWindow().getDecorView(), chat.getString(R.string.label_send)));
        // The blank message was not sent: the server still holds exactly one chat message and no
        // error dialog appeared.
        assertEquals(1, post("/android/Passenger/get_thread_chats", "appkey", rider.getAppKey(true), "user_id", rider.getUserId(),
                "thread_id", thread).getJSONArray("data").length());
        assertNull(ShadowDialog.getLatestDialog());

        // Repoints the app to an address where requests fail, so loading the thread shows the
        // network error dialog.
        Config.SERVER = "http://127.0.0.1:1";
        ComplaintsChatActivity failed = launch(ComplaintsChatActivity.class, new Intent().putExtra("thread_id", thread));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(find(dialog(), "Network error occurred."));
        // The screen is not left under a spinner that takes every touch.
        assertFalse(failed.findViewById(R.id.loadingIV).isShown());

        // A new thread that cannot be started says why.
        Dialog loadFailed = ShadowDialog.getLatestDialog();
        // Starting a new thread goes to the same failing address; a dialog different from the
        // earlier one proves the failure is reported again.
        launch(ComplaintsChatActivity.class, new Intent().putExtra("is_new", true).putExtra("message_id", "1")
                .putExtra("trip_id", server.lastTripId()));
        waitFor(() -> ShadowDialog.getLatestDialog() != loadFailed);
        assertNotNull(find(dialog(), "Network error occurred."));
    }
}
