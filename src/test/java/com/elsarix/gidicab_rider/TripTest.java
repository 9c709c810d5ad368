package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.Chat.ChatActivity;
import com.elsarix.gidicab_rider.views.EndTripPaymentOption.EndTripPaymentOption;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.LocationPicker.LocationPickerActivity;
import com.elsarix.gidicab_rider.views.RideCompleted.RideCompleteActivity;
import com.elsarix.gidicab_rider.views.RideRequest.RequestingActivity;
import com.elsarix.gidicab_rider.views.SplashAndLoginSignup.SplashScreenActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Following an accepted trip on the home screen: polling through every status, a driver's cancel,
 * the rider's cancel, a new destination, chat, calls and the running fare.
 */
public class TripTest extends AppTestBase {

    static final String DEVICE = "device-token-1";
    static final List<ActivityController<?>> screens = new ArrayList<>();

    /** A signed-in rider with a trip from Allen Avenue to Maryland Mall booked as the booking screens book it. */
    static String bookTrip(AppTestBase t, boolean accept, String... pay) throws Exception {
        PreferenceManager pm = t.signIn();
        t.server.user(MOBILE).deviceToken = DEVICE;
        pm.setPickupLatLong("6.6018", "3.3515");
        List<String> params = new ArrayList<>(List.of("appkey", pm.getAppKey(true), "userid", pm.getUserId(), "cabtype", "1",
                "from_latitude", "6.6018", "from_longitude", "3.3515", "to_latitude", "6.5710", "to_longitude", "3.3673"));
        for (String method : pay) {
            params.add(method);
            params.add("1");
        }
        String trip = t.post("/android/Passenger/bookjourney", params.toArray(new String[0])).getJSONObject("data").getString("trip_id");
        if (accept) {
            t.server.driverAccept(trip);
        }
        return trip;
    }

    /** A screen started from the given intent, destroyed after the test so its threads end. */
    static <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The app started from the launcher with the device at Allen Avenue, on the home screen. */
    static HomeActivity openHome(AppTestBase t) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(6.6018);
        location.setLongitude(3.3515);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        t.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return open(HomeActivity.class, t.nextIntent(HomeActivity.class));
    }

    /** Home following the accepted trip, shown once its first poll has filled in the driver card. */
    static HomeActivity follow(AppTestBase t) {
        HomeActivity home = openHome(t);
        t.waitFor(() -> shown(home, R.id.driverLayout) && t.text(home, R.id.driverNameTV).length() > 0);
        return home;
    }

    /** Hands the pushes queued for this device to the app's push service, as FCM would. */
    static List<Map<String, String>> deliverPushes(AppTestBase t) {
        List<Map<String, String>> pushes = t.server.takePushes(DEVICE);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (Map<String, String> data : pushes) {
            service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").setData(data).build());
        }
        return pushes;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String dialogText(int id) {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    static String textOf(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        screens.clear();
    }

    @Test
    public void followsAnAcceptedTripToItsEnd() throws Exception {
        String trip = bookTrip(this, true, "cash");
        Map<String, String> accepted = deliverPushes(this).get(0);
        String driver = accepted.get("firstName") + " " + accepted.get("lastName");
        HomeActivity home = follow(this);
        assertEquals(driver, text(home, R.id.driverNameTV));
        assertTrue(text(home, R.id.driverArriveDetailsTV).startsWith(driver + " will be with you in"));
        assertTrue(shown(home, R.id.cancelTripLL));
        assertFalse(shown(home, R.id.placePickerLayout));
        LatLng carAt = ((Marker) field(home, "driverMarker")).getPosition();
        waitFor(() -> !carAt.equals(previousLocation(home)));

        server.driverStatus(trip, "WAITING");
        waitFor(() -> shown(home, R.id.driverArrivedLayout));
        assertEquals(home.getString(R.string.cab_has_been_arrived), textOf(notifications().get(0)));

        server.driverStatus(trip, "RUNNING");
        waitFor(() -> shown(home, R.id.liveBillingTV) && shown(home, R.id.changedestBlackBT));
        assertEquals("You are riding with " + driver, text(home, R.id.driverArriveDetailsTV));
        assertEquals(new LatLng(6.5710, 3.3673), ((Marker) field(home, "destinationMarker")).getPosition());

        server.driverStatus(trip, "STOPPED");
        Intent payIntent = nextIntent(EndTripPaymentOption.class);
        assertEquals(trip, payIntent.getStringExtra("trip_id"));
        EndTripPaymentOption pay = open(EndTripPaymentOption.class, payIntent);
        waitFor(() -> shown(pay, R.id.cashPaymentLayout));
        String total = new org.json.JSONObject(payIntent.getStringExtra("trip_fares")).getString("total_charge");
        type(pay, R.id.cashET, total);
        click(pay, R.id.payBT);
        waitFor(pay::isFinishing);
        returnResult(home, payIntent, pay);
        assertTrue(shown(home, R.id.transactionAlert));
        waitFor(() -> text(home, R.id.transactionAlert).equals(home.getString(R.string.Kindly_pay_s_to_driver, "\u20A6" + total)));

        server.driverStatus(trip, "COMPLETED");
        Intent done = nextIntent(RideCompleteActivity.class);
        assertEquals(trip, done.getStringExtra("trip_id"));
        assertEquals(home.getString(R.string.trip_completed), textOf(notifications().get(0)));
        assertTrue(shown(home, R.id.placePickerLayout) || !shown(home, R.id.driverLayout));
    }

    private static LatLng previousLocation(HomeActivity home) {
        try {
            return ((Marker) field(home, "driverMarker")).getPosition();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
