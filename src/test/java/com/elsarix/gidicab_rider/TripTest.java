/*
 * Drives the rider app's home screen through one booked trip against the test server that
 * AppTestBase provides. bookTrip posts a booking straight to the server and can have a driver
 * accept it, deliverPushes replays the server's queued pushes into MyFirebaseMessagingService, and
 * follow opens home and waits for its first poll. Each test then moves the trip on the server side
 * with driverStatus, driverCancel or driverChat, and waits for the screen, a notification or the
 * next started activity to react. started pops Robolectric's queue of started activities, so each
 * call reads one start, in the order they happened.
 */
package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.Chat.ChatActivity;
import com.elsarix.gidicab_rider.views.EndTripPaymentOption.EndTripPaymentOption;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.LocationPicker.LocationPickerActivity;
import com.elsarix.gidicab_rider.views.RideCompleted.RideCompleteActivity;
import com.elsarix.gidicab_rider.views.RideRequest.RequestingActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Following an accepted trip on the home screen: polling through every status, a driver's cancel,
 * the rider's cancel, a new destination, chat, calls and the running fare.
 */
public class TripTest extends AppTestBase {

    /**
     * Token given to the rider in bookTrip; deliverPushes takes the pushes queued under this same
     * token, so both must use it.
     */
    static final String DEVICE = "device-token-1";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The rider (signed in here if not yet) books a trip from Allen Avenue to Maryland Mall, paying by the given methods. */
    static String bookTrip(AppTestBase t, boolean accept, String... pay) throws Exception {
        // Signs in only while the server has no user for MOBILE, so a second booking in one test
        // reuses the stored session instead of signing in again.
        PreferenceManager pm = t.server.user(MOBILE) == null ? t.signIn() : new PreferenceManager(app());
        // Set after sign-in so that pushes for this rider are queued under DEVICE, where
        // deliverPushes looks for them.
        t.server.user(MOBILE).deviceToken = DEVICE;
        // Stored locally with the same values sent below as from_latitude and from_longitude.
        pm.setPickupLatLong("6.6018", "3.3515");
        // Copied into an ArrayList because List.of is immutable and payment flags are appended
        // next; entries alternate key, value.
        List<String> params = new ArrayList<>(List.of("appkey", pm.getAppKey(true), "userid", pm.getUserId(), "cabtype", "1",
                "from_latitude", "6.6018", "from_longitude", "3.3515", "to_latitude", "6.5710", "to_longitude", "3.3673"));
        // Each method becomes a key with value "1": pay = {"cash"} appends "cash", "1", and with
        // no methods nothing is appended.
        for (String method : pay) {
            params.add(method);
            params.add("1");
        }
        // The server answers with data.trip_id, the id that driverStatus, driverCancel and
        // driverChat take.
        String trip = t.post("/android/Passenger/bookjourney", params.toArray(new String[0])).getJSONObject("data").getString("trip_id");
        // With accept false the trip stays unaccepted, so a test can accept it later while home is
        // already open.
        if (accept) {
            t.server.driverAccept(trip);
        }
        return trip;
    }

    /** Home following the accepted trip, once its first poll has filled in the driver card. */
    static HomeActivity follow(AppTestBase t) {
        HomeActivity home = t.openHome();
        // The name check makes sure the card holds the poll's data, not just that its layout is
        // visible.
        t.waitFor(() -> shown(home, R.id.driverLayout) && t.text(home, R.id.driverNameTV).length() > 0);
        return home;
    }

    /** Hands the pushes queued for this device to the app's push service, as FCM would. */
    static List<Map<String, String>> deliverPushes(AppTestBase t) {
        List<Map<String, String>> pushes = t.server.takePushes(DEVICE);
        // Each push's data map is wrapped in a RemoteMessage and handed to a freshly set-up
        // service, in queue order.
        for (Map<String, String> data : pushes) {
            Robolectric.setupService(MyFirebaseMessagingService.class)
                    .onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").setData(data).build());
        }
        // Returned so tests can read payload fields such as firstName, lastName or mobileNumber.
        return pushes;
    }

    static Intent started() {
        // Returns null when no start is pending.
        return shadowOf(app()).getNextStartedActivity();
    }

    static boolean shown(Activity activity, int id) {
        // Throws if the id is not in the activity's layout, since findViewById then returns null.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String textOf(Notification notification) {
        // Throws a NullPointerException when the notification carries no text extra.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static LatLng markerAt(HomeActivity home, String name) {
        // read fetches the activity's field by name; a null marker means it is not placed yet,
        // which lets waitFor poll for it.
        Marker marker = read(home, name);
        return marker == null ? null : marker.getPosition();
    }

    @Test
    public void followsAnAcceptedTripToItsEnd() throws Exception {
        String trip = bookTrip(this, true, "cash");
        // The driver's acceptance is the first queued push and carries the names shown on the
        // card.
        Map<String, String> accepted = deliverPushes(this).get(0);
        String driver = accepted.get("firstName") + " " + accepted.get("lastName");
        HomeActivity home = follow(this);
        assertEquals(driver, text(home, R.id.driverNameTV));
        assertTrue(text(home, R.id.driverArriveDetailsTV).startsWith(driver + " will be with you in"));
        assertTrue(shown(home, R.id.cancelTripLL));
        assertFalse(shown(home, R.id.placePickerLayout));
        LatLng carAt = markerAt(home, "driverMarker");
        // The marker must leave the spot the first poll gave it, showing later polls move it.
        waitFor(() -> !carAt.equals(markerAt(home, "driverMarker")));

        server.driverStatus(trip, "WAITING");
        waitFor(() -> shown(home, R.id.driverArrivedLayout));
        // The arrival notification is expected to be the first one posted in this test.
        assertEquals(home.getString(R.string.cab_has_been_arrived), textOf(notifications().get(0)));

        server.driverStatus(trip, "RUNNING");
        // Both the live-billing label and the change-destination button show once RUNNING is seen.
        waitFor(() -> shown(home, R.id.liveBillingTV) && shown(home, R.id.changedestBlackBT));
        assertEquals("You are riding with " + driver, text(home, R.id.driverArriveDetailsTV));
        assertEquals(new LatLng(6.5710, 3.3673), markerAt(home, "destinationMarker"));

        server.driverStatus(trip, "STOPPED");
        // STOPPED makes home start the payment screen with the trip id and its fares.
        Intent payIntent = nextIntent(EndTripPaymentOption.class);
        assertEquals(trip, payIntent.getStringExtra("trip_id"));
        EndTripPaymentOption pay = open(EndTripPaymentOption.class, payIntent);
        waitFor(() -> shown(pay, R.id.cashPaymentLayout));
        // Pays in cash exactly the total_charge taken from the fares extra.
        String total = new JSONObject(payIntent.getStringExtra("trip_fares")).getString("total_charge");
        type(pay, R.id.cashET, total);
        pay.onClickPay(null);
        waitFor(pay::isFinishing);
        // Hands the payment screen's result back to home, which then tells the rider to pay the
        // naira sign plus that total to the driver.
        returnResult(home, payIntent, pay);
        assertTrue(shown(home, R.id.transactionAlert));
        waitFor(() -> text(home, R.id.transactionAlert).equals(home.getString(R.string.Kindly_pay_s_to_driver, "\u20A6" + total)));

        server.driverStatus(trip, "COMPLETED");
        assertEquals(trip, nextIntent(RideCompleteActivity.class).getStringExtra("trip_id"));
        assertEquals(home.getString(R.string.trip_completed), textOf(notifications().get(0)));
    }

    @Test
    public void recoversTheTripOnAcceptanceAndRestartAndReRequestsWhenTheDriverCancels() throws Exception {
        String trip = bookTrip(this, false, "cash");
        HomeActivity idle = openHome();
        // The nearby-cabs timer shows home is idle with no trip before the driver accepts.
        waitFor(() -> read(idle, "timerNearByCabs") != null);
        server.driverAccept(trip);
        deliverPushes(this);
        waitFor(() -> shown(idle, R.id.driverLayout) && text(idle, R.id.driverNameTV).length() > 0);
        // The accepted trip id is stored, which lets a fresh home screen pick the trip up again
        // after closeAll.
        assertEquals(trip, new PreferenceManager(idle).getLastTripId());

        closeAll();
        // After closeAll, follow opens a new home that must find the trip from stored state alone.
        HomeActivity home = follow(this);
        click(home, R.id.chatLL);
        // Chat is left open so the test can check it is closed when the driver cancels.
        ChatActivity chat = open(ChatActivity.class);
        server.driverCancel(trip);
        // A driver cancel makes the app re-request: a new trip id, the rerequest flag, and a
        // server status of REQUESTED.
        Intent again = nextIntent(RequestingActivity.class);
        String newTrip = again.getStringExtra("trip_id");
        assertNotEquals(trip, newTrip);
        assertTrue(again.getBooleanExtra("rerequest", false));
        assertEquals("REQUESTED", server.tripStatus(newTrip));
        assertTrue(chat.isFinishing());
        assertTrue(shown(home, R.id.placePickerLayout));
        assertFalse(shown(home, R.id.driverLayout));
        // The stored id is cleared to an empty string, so a restart does not follow the cancelled
        // trip.
        assertEquals("", new PreferenceManager(home).getLastTripId());
    }

    @Test
    public void cancelsAnAcceptedTripAndAnnouncesTheNextTripsDriver() throws Exception {
        String trip = bookTrip(this, true, "cash");
        HomeActivity home = follow(this);
        server.driverStatus(trip, "WAITING");
        waitFor(() -> shown(home, R.id.driverArrivedLayout));
        click(home, R.id.cancelTripLL);
        assertEquals(home.getString(R.string.cancel_trip_sure), dialogText(R.id.message_text_view));
        tapInDialog(R.id.button_ok);
        waitFor(() -> shown(home, R.id.placePickerLayout));
        assertEquals("RIDER_CANCELLED", server.tripStatus(trip));
        assertFalse(shown(home, R.id.driverLayout) || shown(home, R.id.driverArrivedLayout));
        assertEquals("", new PreferenceManager(home).getLastTripId());
        // The timer returning shows home went back to polling for nearby cabs.
        waitFor(() -> read(home, "timerNearByCabs") != null);

        // Books again with the same session while home stays open; home must pick up the new trip
        // from its push.
        String next = bookTrip(this, true, "cash");
        deliverPushes(this);
        waitFor(() -> shown(home, R.id.driverLayout));
        server.driverStatus(next, "WAITING");
        waitFor(() -> shown(home, R.id.driverArrivedLayout));
    }

    @Test
    public void aRefusedCancelKeepsFollowingTheTrip() throws Exception {
        String trip = bookTrip(this, true, "cash");
        HomeActivity home = follow(this);
        click(home, R.id.cancelTripLL);
        // The ride starts between opening and confirming the dialog, so the server refuses the
        // cancel and the trip is still followed to STOPPED.
        server.driverStatus(trip, "RUNNING");
        tapInDialog(R.id.button_ok);
        waitFor(() -> "This trip can no longer be cancelled".equals(dialogText(R.id.message_text_view)));
        server.driverStatus(trip, "STOPPED");
        nextIntent(EndTripPaymentOption.class);
    }

    @Test
    public void aCancelThatFailsOnTheNetworkKeepsFollowingTheTrip() throws Exception {
        String trip = bookTrip(this, true, "cash");
        HomeActivity home = follow(this);
        // Every tripcancel request fails; once the progress clears, polling must go on and still
        // see WAITING.
        server.setFailingPath("/android/Passenger/tripcancel");
        click(home, R.id.cancelTripLL);
        tapInDialog(R.id.button_ok);
        waitFor(() -> !DrawerTest.busy(home));
        server.driverStatus(trip, "WAITING");
        waitFor(() -> shown(home, R.id.driverArrivedLayout));
    }

    /** The rider picks the saved work place in the picker that the change-destination button opens. */
    private void pickWorkAsDestination(HomeActivity home) {
        click(home, R.id.changedestBlackBT);
        Intent pickIntent = nextIntent(LocationPickerActivity.class);
        // The picker is told it was opened for a destination change.
        assertTrue(pickIntent.getBooleanExtra("is_from_dest_change", false));
        LocationPickerActivity picker = open(LocationPickerActivity.class, pickIntent);
        click(picker, R.id.workTV);
        returnResult(home, pickIntent, picker);
    }

    @Test
    public void changesTheDestinationDuringTheRide() throws Exception {
        String trip = bookTrip(this, true, "cash");
        // Saves a work place so the picker offers it; its coordinates are where the destination
        // marker must move.
        post("/android/Passenger/add_saved_place", "appkey", new PreferenceManager(app()).getAppKey(true), "user_id", server.user(MOBILE).id,
                "type", "work", "address", "Eko Hotel, Victoria Island", "latitude", "6.4261", "longitude", "3.4262");
        HomeActivity home = follow(this);
        server.driverStatus(trip, "RUNNING");
        // Waits for the destination marker to exist so its move can be seen.
        waitFor(() -> shown(home, R.id.changedestBlackBT) && markerAt(home, "destinationMarker") != null);

        pickWorkAsDestination(home);
        waitFor(() -> home.getString(R.string.destination_changed).equals(dialogText(R.id.title_text_view)));
        assertTrue(dialogText(R.id.message_text_view).contains("Eko Hotel, Victoria Island"));
        waitFor(() -> new LatLng(6.4261, 3.4262).equals(markerAt(home, "destinationMarker")));

        server.driverStatus(trip, "STOPPED");
        // After STOPPED the same pick is refused with a dialog.
        pickWorkAsDestination(home);
        waitFor(() -> "The destination can no longer be changed".equals(dialogText(R.id.message_text_view)));
    }

    @Test
    public void chatsWithTheDriverUntilTheRideStarts() throws Exception {
        String trip = bookTrip(this, true, "cash");
        HomeActivity home = follow(this);
        server.driverChat(trip, "I am at the gate");
        deliverPushes(this);
        // An incoming chat push while chat is closed shows an unread count on home.
        waitFor(() -> shown(home, R.id.newMsgCountTV));
        assertEquals("1", text(home, R.id.newMsgCountTV));

        click(home, R.id.chatLL);
        Intent chatIntent = nextIntent(ChatActivity.class);
        assertEquals(text(home, R.id.driverNameTV), chatIntent.getStringExtra("driver_name"));
        // Opening chat clears the count.
        assertFalse(shown(home, R.id.newMsgCountTV));
        ChatActivity chat = open(ChatActivity.class, chatIntent);
        RecyclerView messages = chat.findViewById(R.id.chatRecyclerView);
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        assertEquals("I am at the gate", rowText(messages, 0, R.id.receivedTextTV));

        // Sending empty text is refused with a toast and adds no row.
        click(chat, R.id.sendBtn);
        assertEquals(chat.getString(R.string.plz_enter_something), lastToast());
        type(chat, R.id.chatET, "Coming out now");
        click(chat, R.id.sendBtn);
        waitFor(() -> messages.getAdapter().getItemCount() == 2);
        assertEquals("Coming out now", rowText(messages, 1, R.id.sendTextTV));

        server.driverChat(trip, "Okay");
        deliverPushes(this);
        waitFor(() -> messages.getAdapter().getItemCount() == 3);
        assertEquals("Okay", rowText(messages, 2, R.id.receivedTextTV));
        // While chat is open, new messages go to the list and the home count stays hidden.
        assertFalse(shown(home, R.id.newMsgCountTV));

        server.driverStatus(trip, "RUNNING");
        // RUNNING closes the chat screen.
        waitFor(chat::isFinishing);
    }

    @Test
    public void callsTheDriverOrSupportOnceCallsAreAllowed() throws Exception {
        bookTrip(this, true, "cash");
        String driverMobile = deliverPushes(this).get(0).get("mobileNumber");
        HomeActivity home = follow(this);
        click(home, R.id.callLL);
        // With CALL_PHONE not granted, tapping call requests it with code 9000.
        assertEquals(9000, shadowOf(home).getLastRequestedPermission().requestCode);
        // Discards the next started intent, so the following started reads the one the dialog
        // launches.
        started();
        // Reports a denial directly; home answers with a dialog whose positive button opens this
        // app's details in settings.
        home.onRequestPermissionsResult(9000, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + home.getPackageName(), settings.getDataString());

        // Once granted, call dials the driver's mobileNumber from the acceptance push without
        // asking again.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(home, R.id.callLL);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + driverMobile, call.getDataString());
        click(home, R.id.sosBT);
        assertEquals("tel:767", started().getDataString());
        // Opening past trips from the drawer mid-ride is refused with a toast.
        home.onNavItemClick(R.string.nav_your_trips);
        assertEquals(home.getString(R.string.please_complete_ride), lastToast());
    }

    @Test
    public void showsTheRunningFareOnlyWhileRiding() throws Exception {
        String trip = bookTrip(this, true, "cash");
        HomeActivity home = follow(this);
        server.driverStatus(trip, "RUNNING");
        waitFor(() -> shown(home, R.id.liveBillingTV));
        click(home, R.id.liveBillingTV);
        waitFor(() -> shown(home, R.id.liveBillingAlert));
        // Distance in km with three decimals, a newline, then a naira amount, e.g. "2.500
        // km\n₦1,200.50".
        assertTrue(text(home, R.id.liveBillAlertTV).matches("\\d+\\.\\d{3} km\\n\u20A6[\\d,.]+"));

        server.driverStatus(trip, "STOPPED");
        // After STOPPED the label gives only a toast.
        click(home, R.id.liveBillingTV);
        waitForToast("Live billing starts when your trip starts");
    }
}
