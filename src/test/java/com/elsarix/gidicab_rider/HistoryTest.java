/*
 * Checks the trip history screens against the test server: the upcoming and past tabs of the trips
 * screen, a past trip's detail and receipt pages, the booked rides list and the borrowed trips
 * list. Trips are made by posting bookings straight to the server with the signed-in rider's key,
 * then moved on through the server's driver actions. Each test therefore builds its own history
 * before it opens a screen. Failure cases point Config.SERVER at a local port with nothing
 * listening, and server.answerField blanks single fields in answers to cover missing ratings and
 * drop points.
 */
package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.BookedRides.AssignedDriverDetailActivity;
import com.elsarix.gidicab_rider.views.BookedRides.BookedRides;
import com.elsarix.gidicab_rider.views.BorrowedTripHistory.BorrowedTripListActivity;
import com.elsarix.gidicab_rider.views.RideHistory.RideDetailActivity;
import com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.PastFragment;
import com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.recipt.ReciptFragment;
import com.elsarix.gidicab_rider.views.YourTrips.Fragments.UpcomingFragment;
import com.elsarix.gidicab_rider.views.YourTrips.YourTripsActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Jobs 25, 26 and 32: upcoming rides, past trips with their details and receipt, borrowed trips. */
public class HistoryTest extends AppTestBase {

    // ---- helpers, also used by SupportTest

    static void tap(View view) {
        // Fails early on a missing view, then idles the main looper so whatever the click posted
        // has run before the caller checks it.
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View dialog() {
        // ShadowDialog keeps the most recently created dialog; it must still be showing, and its
        // decor view is returned so find can search its texts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** The view of the screen's page of that class. */
    static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        // The first fragment of the given class wins; its view is null if that fragment has not
        // created one yet.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String[] join(String[] a, String... b) {
        // copyOf keeps a's entries and pads with nulls, which arraycopy then fills from b;
        // join({"a","1"}, "b","2") gives {"a","1","b","2"}.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Books a trip with the rider's token (Eko Hotel to University of Lagos, cash); its id. */
    static String book(AppTestBase test, PreferenceManager rider, String path, String... extra) throws Exception {
        // Names and values alternate in one array; the defaults come first and the extra pairs
        // follow, so extra can add fields or repeat ones already set here.
        String[] booking = {"appkey", rider.getAppKey(true), "userid", rider.getUserId(), "cabtype", "1",
                "from_latitude", "6.4261", "from_longitude", "3.4262", "to_latitude", "6.5158", "to_longitude", "3.3897", "cash", "1"};
        return test.post(path, join(booking, extra)).getJSONObject("data").getString("trip_id");
    }

    /** A trip a driver took to its end, paid in cash. */
    static String pastTrip(AppTestBase test, PreferenceManager rider, String... extra) throws Exception {
        String trip = book(test, rider, "/android/Passenger/bookjourney", extra);
        // The server's driver accepts and then completes the trip, which moves it into the rider's
        // past history.
        test.server.driverAccept(trip);
        test.server.driverStatus(trip, "COMPLETED");
        return trip;
    }

    private String laterTrip(PreferenceManager rider, String... extra) throws Exception {
        // 86400000 ms is one day, so the booking is for this time tomorrow, formatted in the
        // default time zone; the datetime pair goes before the caller's extra pairs.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 86400000L));
        return book(this, rider, "/android/Passenger/futurebooking", join(new String[]{"datetime", when}, extra));
    }

    /** A trip whose whole fare the rider borrowed; the fare. */
    private String borrowedTrip(PreferenceManager rider) throws Exception {
        String trip = book(this, rider, "/android/Passenger/bookjourney");
        server.driverAccept(trip);
        // The trip is left stopped with its fares worked out but still unpaid, so a pay method can
        // still be chosen.
        server.driverStatus(trip, "STOPPED");
        String total = post("/android/Passenger/track_trip", "appkey", rider.getAppKey(true), "userid", rider.getUserId(),
                "trip_id", trip).getJSONObject("trip_fares").getString("total_charge");
        // Borrowing the whole total_charge leaves nothing to pay; the total is returned exactly as
        // the server wrote it.
        post("/android/Passenger/select_pay_methods", "appkey", rider.getAppKey(true), "user_id", rider.getUserId(),
                "trip_id", trip, "borrow", total);
        return total;
    }

    private YourTripsActivity yourTrips() {
        return launch(YourTripsActivity.class, new Intent());
    }

    /** Scrolls the list to the row and lays it out, as a fling there would. */
    private static void scrollTo(RecyclerView list, int position) {
        // Idling runs the layout the scroll queued, which binds the rows at the new position.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- job 26

    @Test
    public void pastTripOpensItsDetailsAndReceipt() throws Exception {
        PreferenceManager rider = signIn();
        // The extra rider name and mobile appear later in the third-party dialog of the detail
        // screen.
        String trip = pastTrip(this, rider, "rider_name", "Bola", "rider_mobile", "+2348099999999");
        drawer(R.string.nav_my_trips);
        YourTripsActivity trips = next(YourTripsActivity.class);
        RecyclerView list = page(trips, PastFragment.class).findViewById(R.id.recyclerView);
        waitFor(() -> row(list, trip) != null);
        // The fare and driver data come from the server's own history answer, so the screen is
        // compared with what it was sent.
        JSONObject row = post("/android/Passenger/triphistory", "appkey", rider.getAppKey(true), "userid", rider.getUserId(),
                "offset", "0", "limit", "10").getJSONArray("data").getJSONObject(0);
        String fare = row.getString("total_fare");
        assertNotNull(find(row(list, trip), "\u20A6 " + fare));
        tap(row(list, trip));

        RideDetailActivity detail = next(RideDetailActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(detail, R.id.fromLabel).startsWith("Eko Hotel"));
        assertTrue(text(detail, R.id.toLabel).startsWith("University of Lagos"));
        assertEquals("\u20A6 " + fare, text(detail, R.id.totalFareLabel));
        assertEquals(row.getString("driver_name"), text(detail, R.id.driverNameLabel));
        assertEquals("Mini - " + row.getString("cab_number"), text(detail, R.id.cabTV));
        // The route is drawn and framed on a map that no longer moves.
        assertFalse(detail.mGoogleMap.getUiSettings().isScrollGesturesEnabled());
        // Framing both pins centres the camera near the middle of their latitudes: (6.4261 +
        // 6.5158) / 2 is about 6.471, within 0.01 of 6.47.
        assertEquals(6.47, detail.mGoogleMap.getCameraPosition().target.latitude, 0.01);
        tap(detail.findViewById(R.id.thirdPartyLayout));
        assertNotNull(find(dialog(), "Rider name : Bola\nMobile number : +2348099999999"));

        ((TabLayout) detail.findViewById(R.id.tabLayoutTL)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Laid out again, the map still has the one route and its two pins.
        assertEquals(1, AppTestBase.<List<?>>read(detail.mGoogleMap, "polylines").size());
        assertEquals(2, AppTestBase.<List<?>>read(detail.mGoogleMap, "markers").size());
        View receipt = page(detail, ReciptFragment.class);
        assertEquals("Mini", ((TextView) receipt.findViewById(R.id.cabNameTv)).getText().toString());
        assertTrue(((TextView) receipt.findViewById(R.id.farePerTime)).getText().toString().endsWith("km /0mins"));
        // A cash trip lists a cash payment row and hides the card number.
        assertNotNull(row(receipt.findViewById(R.id.reciptRV), "Paid by cash"));
        assertEquals(View.GONE, receipt.findViewById(R.id.cardNoTV).getVisibility());

        // The close icon finishes the trips screen that sits under the detail screen.
        tap(trips.findViewById(R.id.closeIV));
        assertTrue(trips.isFinishing());
    }

    @Test
    public void pastTripsArePagedAndTheirAbsenceOrFailureShown() throws Exception {
        PreferenceManager rider = signIn();
        YourTripsActivity empty = yourTrips();
        View page = page(empty, PastFragment.class);
        // With no trips at all, the past page shows its error text in place of rows.
        waitFor(() -> page.findViewById(R.id.errorTV).getVisibility() == View.VISIBLE);

        // Ten trips fill exactly the ten rows of the first page.
        for (int i = 0; i < 10; i++) {
            pastTrip(this, rider);
        }
        // An empty last page ends the paging and leaves the list as it is.
        View full = page(yourTrips(), PastFragment.class);
        RecyclerView rows = full.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 10);
        // Reaching row 9 asks for the next page, and it comes back empty.
        scrollTo(rows, 9);
        waitFor(() -> !full.findViewById(R.id.loadingIV).isShown());
        assertEquals(View.GONE, full.findViewById(R.id.errorTV).getVisibility());
        // Scrolling away and back to the last row would start another load if paging had not
        // ended, so the loader must stay hidden.
        scrollTo(rows, 0);
        scrollTo(rows, 9);
        assertFalse(full.findViewById(R.id.loadingIV).isShown());

        // An eleventh trip leaves one row for the second page.
        pastTrip(this, rider);
        View paged = page(yourTrips(), PastFragment.class);
        RecyclerView list = paged.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // A page that fails is asked for again on the next scroll.
        Config.SERVER = "http://127.0.0.1:1";
        scrollTo(list, 9);
        waitFor(() -> !paged.findViewById(R.id.loadingIV).isShown());
        Config.SERVER = server.url();
        // Scrolling away and back to row 9 asks again for the failed page, now from the working
        // server.
        scrollTo(list, 0);
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        // Row 10 is the last; reaching it brings no more rows and the count stays at 11.
        list.scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, list.getAdapter().getItemCount());

        // A fresh screen whose first request fails shows the network error in a dialog.
        Config.SERVER = "http://127.0.0.1:1";
        yourTrips();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(find(dialog(), "Network error occurred."));
    }

    // ---- job 25

    @Test
    public void upcomingRideShowsItsDriverAndPinsAndCanBeCancelled() throws Exception {
        PreferenceManager rider = signIn();
        String trip = laterTrip(rider);
        server.driverAccept(trip);
        drawer(R.string.nav_my_trips);
        YourTripsActivity trips = next(YourTripsActivity.class);
        ((TabLayout) trips.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView list = page(trips, UpcomingFragment.class).findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 1);
        View item = list.getChildAt(0);
        assertTrue(((TextView) item.findViewById(R.id.bookedFrom)).getText().toString().startsWith("Eko Hotel"));

        tap(item.findViewById(R.id.fromLocIV));
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The pickup pin opens a geo: URI for 6.4261,3.4262 with a query after it.
        assertTrue(map.getData().toString().startsWith("geo:6.4261,3.4262?q="));

        tap(item.findViewById(R.id.view_driver_detail));
        AssignedDriverDetailActivity driver = next(AssignedDriverDetailActivity.class);
        // The expected driver comes from the server's bookhistory answer for the rider's first
        // booked ride.
        JSONObject details = post("/android/Passenger/bookhistory", "appkey", rider.getAppKey(true), "userid", rider.getUserId())
                .getJSONArray("data").getJSONObject(0).getJSONObject("driver_details");
        assertEquals(details.getString("first_name") + " " + details.getString("last_name"), text(driver, R.id.name));
        assertEquals(details.getString("cab_number"), text(driver, R.id.cabNoTV));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(find(driver.getWindow().getDecorView(), driver.getString(R.string.label_call_driver)));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + details.getString("mobile1"), call.getDataString());

        // Cancelling asks for confirmation first, and only Yes sends the request.
        tap(item.findViewById(R.id.cancel_trip_button));
        tap(find(dialog(), trips.getString(R.string.yes)));
        waitForToast(trips.getString(R.string.trip_cancelled_successfully));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("RIDER_CANCELLED", server.tripStatus(trip));
        // A tap on the row on its way out does nothing.
        tap(item.findViewById(R.id.view_driver_detail));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void upcomingRidesWithoutDriverPlaceOrMapsAppAndFailedCancel() throws Exception {
        PreferenceManager rider = signIn();
        View page = page(yourTrips(), UpcomingFragment.class);
        waitFor(() -> page.findViewById(R.id.no_trips_text_view).getVisibility() == View.VISIBLE);

        // No driver accepts this ride, and its drop point is sent as 0,0 after the default
        // coordinates.
        String trip = laterTrip(rider, "to_latitude", "0", "to_longitude", "0");
        YourTripsActivity trips = yourTrips();
        RecyclerView list = page(trips, UpcomingFragment.class).findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 1);
        View item = list.getChildAt(0);
        // Without an assigned driver, the driver-detail link is hidden.
        assertEquals(View.GONE, item.findViewById(R.id.view_driver_detail).getVisibility());
        tap(item.findViewById(R.id.toLocIV));
        // A 0,0 drop point counts as no location, so its pin shows a toast and opens no map.
        assertEquals(trips.getString(R.string.location_not_specified), lastToast());
        // checkActivities(true) makes Robolectric throw when no activity resolves a started
        // intent, as on a device with no maps app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(item.findViewById(R.id.fromLocIV));
        assertEquals(trips.getString(R.string.no_map_application_found), lastToast());

        // The ride is cancelled directly on the server first, so the screen's own cancel is
        // refused and the row stays.
        post("/android/Passenger/tripcancel", "appkey", rider.getAppKey(true), "userid", rider.getUserId(), "tripid", trip);
        tap(item.findViewById(R.id.cancel_trip_button));
        tap(find(dialog(), trips.getString(R.string.yes)));
        waitForToast("This trip can no longer be cancelled");
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void tripsOfADriverNotRatedYetAndWithoutADropPoint() throws Exception {
        PreferenceManager rider = signIn();
        pastTrip(this, rider);
        server.driverAccept(laterTrip(rider));
        // answerField blanks these fields in the server's answers, covering a driver not yet rated
        // and a ride without an end latitude.
        server.answerField("/android/Passenger/triphistory", "driver_rating", "");
        server.answerField("/android/Passenger/bookhistory", "rating", "");
        server.answerField("/android/Passenger/bookhistory", "end_latitude", "");
        YourTripsActivity trips = yourTrips();
        RecyclerView past = page(trips, PastFragment.class).findViewById(R.id.recyclerView);
        waitFor(() -> past.getChildCount() == 1);
        tap(past.getChildAt(0));
        RideDetailActivity detail = next(RideDetailActivity.class);
        assertTrue(text(detail, R.id.cabTV).startsWith("Mini - "));

        ((TabLayout) trips.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView upcoming = page(trips, UpcomingFragment.class).findViewById(R.id.recyclerView);
        waitFor(() -> upcoming.getChildCount() == 1);
        tap(upcoming.getChildAt(0).findViewById(R.id.toLocIV));
        assertEquals(trips.getString(R.string.location_not_specified), lastToast());
        tap(upcoming.getChildAt(0).findViewById(R.id.view_driver_detail));
        AssignedDriverDetailActivity driver = next(AssignedDriverDetailActivity.class);
        assertFalse(driver.isFinishing());
        // An empty rating shows as zero stars and does not close the screen.
        assertEquals(0, ((RatingBar) driver.findViewById(R.id.driverRating)).getRating(), 0);
    }

    @Test
    public void bookedRidesListTheRidesWithTheirPins() throws Exception {
        PreferenceManager rider = signIn();
        server.driverAccept(laterTrip(rider));
        // BookedRides lists the same upcoming rides in a screen of its own.
        RecyclerView list = launch(BookedRides.class, new Intent()).findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 1);
        tap(list.getChildAt(0).findViewById(R.id.fromLocIV));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString()
                .startsWith("geo:6.4261,3.4262?q="));
        tap(list.getChildAt(0).findViewById(R.id.view_driver_detail));
        assertFalse(next(AssignedDriverDetailActivity.class).isFinishing());
    }

    // ---- job 32

    @Test
    public void borrowedTripOpensItsDetails() throws Exception {
        PreferenceManager rider = signIn();
        // fare belongs to this first borrowed trip, which the test expects to find paid in the
        // second row.
        String fare = borrowedTrip(rider);
        // The next trip's fare takes in the borrowed one, which is then paid.
        pastTrip(this, rider);
        // The second borrowed trip stays unpaid and is listed first.
        borrowedTrip(rider);
        drawer(R.string.nav_borrowed_trips);
        BorrowedTripListActivity borrowed = next(BorrowedTripListActivity.class);
        RecyclerView list = borrowed.findViewById(R.id.borrowedListRV);
        waitFor(() -> list.getChildCount() == 2);
        TextView unpaid = list.getChildAt(0).findViewById(R.id.amountTV);
        // The unpaid amount is the fare parsed as a float, so a fare of "1500" shows as the naira
        // sign then 1500.0, with no space.
        assertEquals("\u20A6" + Float.parseFloat(fare), unpaid.getText().toString());
        assertEquals(Color.RED, unpaid.getCurrentTextColor());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.statusTV).getVisibility());
        assertEquals("Paid", ((TextView) list.getChildAt(1).findViewById(R.id.statusTV)).getText().toString());
        // The paid row opens the first borrowed trip, whose detail shows the fare string as the
        // server sent it.
        tap(list.getChildAt(1));
        RideDetailActivity detail = next(RideDetailActivity.class);
        assertEquals("\u20A6 " + fare, text(detail, R.id.totalFareLabel));

        // Scrolling a longer list, only the unpaid amount is in red.
        for (int i = 0; i < 8; i++) {
            pastTrip(this, rider);
            borrowedTrip(rider);
        }
        RecyclerView longer = launch(BorrowedTripListActivity.class, new Intent()).findViewById(R.id.borrowedListRV);
        waitFor(() -> longer.getChildCount() > 0);
        // Twenty steps of 50 pixels; after each one, every visible row's amount colour must match
        // its paid status, so a rebound row never keeps the colour of the row it showed before.
        for (int step = 0; step < 20; step++) {
            longer.scrollBy(0, 50);
            for (int i = 0; i < longer.getChildCount(); i++) {
                boolean paid = longer.getChildAt(i).findViewById(R.id.statusTV).getVisibility() == View.VISIBLE;
                assertEquals(paid ? Color.BLACK : Color.RED, ((TextView) longer.getChildAt(i).findViewById(R.id.amountTV)).getCurrentTextColor());
            }
        }
    }

    @Test
    public void borrowedTripsAbsentOrFailing() throws Exception {
        signIn();
        BorrowedTripListActivity borrowed = launch(BorrowedTripListActivity.class, new Intent());
        // An empty list shows its no-data text and no error dialog.
        waitFor(() -> borrowed.findViewById(R.id.nodataTV).getVisibility() == View.VISIBLE);
        assertNull(ShadowDialog.getLatestDialog());

        // The dead address makes the first load fail, which shows the network error dialog.
        Config.SERVER = "http://127.0.0.1:1";
        launch(BorrowedTripListActivity.class, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(find(dialog(), "Network error occurred."));
    }
}
