/*
 * Tests the end of a trip: splitting the fare on the payment screen, the receipt with its rating
 * and tip dialogs, and the problem page of a cancelled trip. Trips are booked with
 * TripTest.bookTrip and then pushed to a status on the test server. Screens are opened with the
 * intents the home screen would build. Amounts are checked both on screen and in the server's
 * stored wallet and trip status. One test saves and restores the default Locale, and one repoints
 * Config.SERVER and sets it back.
 */
package com.elsarix.gidicab_rider;

import static com.elsarix.gidicab_rider.TripTest.app;
import static com.elsarix.gidicab_rider.TripTest.notifications;
import static com.elsarix.gidicab_rider.TripTest.shown;
import static com.elsarix.gidicab_rider.TripTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.EndTripPaymentOption.EndTripPaymentOption;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.ProblemPage;
import com.elsarix.gidicab_rider.views.RideCompleted.RideCompleteActivity;
import com.elsarix.gidicab_rider.views.RideCompleted.RideDetail;
import com.elsarix.gidicab_rider.views.RideHistory.RideDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/**
 * The end of a trip: paying, the receipt with rating and tip, and the page of a cancelled trip.
 */
public class TripEndTest extends AppTestBase {

    /** What track_trip answers the app for this trip, with the rider's token. */
    private JSONObject track(String trip) throws Exception {
        // The app key and user id come from preferences written at sign-in, so this works only
        // after the rider has signed in or booked.
        PreferenceManager pm = new PreferenceManager(app());
        return post("/android/Passenger/track_trip", "appkey", pm.getAppKey(true), "trip_id", trip, "userid", pm.getUserId());
    }

    /** A trip the driver has driven to the given status. */
    private String tripAt(String status, String... pay) throws Exception {
        // The pay arguments list the payment methods the booked trip allows, which decides which
        // payment layouts appear.
        String trip = TripTest.bookTrip(this, true, pay);
        server.driverStatus(trip, status);
        return trip;
    }

    /** The payment screen as the home screen opens it when the driver stops. */
    private EndTripPaymentOption paymentFor(String trip) throws Exception {
        // The fares are taken from the server's tracking answer; waiting for the cash layout shows
        // that the screen has read them.
        Intent intent = new Intent(app(), EndTripPaymentOption.class)
                .putExtra("trip_fares", track(trip).getJSONObject("trip_fares").toString()).putExtra("trip_id", trip);
        EndTripPaymentOption pay = open(EndTripPaymentOption.class, intent);
        waitFor(() -> shown(pay, R.id.cashPaymentLayout));
        return pay;
    }

    /**
     * Types into the five fields in a fixed order; an empty string clears a field, so each call
     * replaces all earlier amounts.
     */
    private void amounts(Activity pay, String cash, String card, String wallet, String borrow, String mileage) {
        type(pay, R.id.cashET, cash);
        type(pay, R.id.cardET, card);
        type(pay, R.id.walletET, wallet);
        type(pay, R.id.borrowET, borrow);
        type(pay, R.id.mileageET, mileage);
    }

    @Test
    public void splitsTheFareWithinEachLimit() throws Exception {
        signInWithMoney();
        String trip = tripAt("STOPPED", "cash", "card", "ewallet", "borrow", "mileage");
        EndTripPaymentOption pay = paymentFor(trip);
        for (int id : new int[]{R.id.cardPaymentLayout, R.id.walletPaymentLayout, R.id.borrowPaymentLayout, R.id.mileagePaymentLayout}) {
            assertTrue(shown(pay, id));
        }
        // The wallet label ends with the ₦500 balance that signInWithMoney seeds.
        assertTrue(text(pay, R.id.walletTV).endsWith("( balance :\u20A6500.0 )"));
        assertEquals("REMAINING : \u20A6 800.00", text(pay, R.id.remainingTV));

        // 100 + 600 + 2001 + 250 = 2951 against a fare of 800 leaves an excess of 2151; the
        // wallet's 600 exceeds its 500, the mileage's 250 exceeds its 200, and 2001 is refused for
        // borrow.
        amounts(pay, "100", "", "600", "2001", "250");
        assertEquals("EXCESS : \u20A6 2151.00", text(pay, R.id.remainingTV));
        pay.onClickPay(null);
        assertEquals(pay.getString(R.string.wallet_error_message), ((EditText) pay.findViewById(R.id.walletET)).getError().toString());
        assertEquals(pay.getString(R.string.borrow_error_message), ((EditText) pay.findViewById(R.id.borrowET)).getError().toString());
        assertEquals(pay.getString(R.string.millege_error_message), ((EditText) pay.findViewById(R.id.mileageET)).getError().toString());
        assertEquals(pay.getString(R.string.payment_missmatch), lastToast());

        // Paying all 800 by card ends in a Declined dialog, and the screen stays open so the rider
        // can choose again.
        amounts(pay, "", "800", "", "", "");
        pay.onClickPay(null);
        waitFor(() -> dialogText(R.id.message_text_view).startsWith("Declined"));
        assertFalse(pay.isFinishing());

        // 100 + 300 + 200 + 200 = 800 leaves nothing remaining; paying then finishes with
        // RESULT_OK, takes 300 from the 500 wallet, leaving 200, and moves the trip to PENDINGPAY.
        amounts(pay, "100", "", "300", "200", "200");
        assertEquals("REMAINING : \u20A6 0.00", text(pay, R.id.remainingTV));
        pay.onClickPay(null);
        waitFor(pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(200.0, server.user(MOBILE).wallet, 0.001);
        assertEquals("PENDINGPAY", server.tripStatus(trip));
        pay.onBackPressed();
    }

    @Test
    public void countsTheRemainderInFrenchAndLetsGoOfTheBroadcastWhenClosed() throws Exception {
        // The French language setting may change the default Locale, so it is saved here and
        // restored in the finally block to keep other tests unaffected.
        signIn().setSelectedLanguage("fr");
        String trip = tripAt("STOPPED", "cash");
        Locale locale = Locale.getDefault();
        try {
            EndTripPaymentOption pay = paymentFor(trip);
            // Only the suffix is checked because the label's word is translated, while the amount
            // keeps a dot and two decimals.
            assertTrue(text(pay, R.id.remainingTV).endsWith(" : \u20A6 800.00"));
            type(pay, R.id.cashET, "800");
            assertTrue(text(pay, R.id.remainingTV).endsWith(" : \u20A6 0.00"));
        } finally {
            Locale.setDefault(locale);
        }
        closeAll();
        // After every activity closes, no receiver may stay registered for that action.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("trip_ended_case?.")).isEmpty());
    }

    @Test
    public void ratesAndTipsOnTheReceiptOfACompletedTrip() throws Exception {
        signIn();
        // The ₦500 top-up is what the rating dialog later shows as the wallet balance.
        server.creditWallet(MOBILE, 500, "Top up");
        String trip = tripAt("COMPLETED", "cash");
        JSONObject data = track(trip).getJSONObject("data");
        PreferenceManager pm = new PreferenceManager(app());
        // With a last trip id saved, opening the home screen checks that trip, finds it completed,
        // starts the receipt and posts a notification.
        pm.setLastTripId(trip);
        HomeActivity home = openHome();
        Intent receiptIntent = nextIntent(RideCompleteActivity.class);
        assertEquals(trip, receiptIntent.getStringExtra("trip_id"));
        assertEquals(home.getString(R.string.trip_completed), textOf(notifications().get(0)));
        RideCompleteActivity receipt = open(RideCompleteActivity.class, receiptIntent);
        // Opening the receipt clears the saved last trip id, so the home screen will not open it
        // again.
        assertEquals("", pm.getLastTripId());
        // The total fare is shown with two decimals, so 800 would read ₦800.00.
        assertEquals(String.format("\u20A6%.02f", Float.parseFloat(data.getString("total_fare"))), text(receipt, R.id.totalFareLabel));
        assertEquals("Pay \u20A6 " + data.getString("balance"), text(receipt, R.id.paidStatusLabel));
        assertEquals(data.getString("trip_to"), text(receipt, R.id.destinationTV));
        assertEquals(data.getString("total_distance") + "km", text(receipt, R.id.totalDistanceTextView));
        JSONObject details = data.getJSONObject("trip_details");
        assertEquals("You have completed " + details.getString("total_distance") + "km in " + details.getString("total_time") + "mins",
                text(receipt, R.id.rideTopNoteTv));
        click(receipt, R.id.moreArrowBtn);
        RideDetailActivity tripDetails = open(RideDetailActivity.class);
        assertEquals(data.getString("trip_from"), text(tripDetails, R.id.fromLabel));

        // Submitting without a rating is refused with a toast; a later post to ratedriver being
        // told it was already rated proves the 4-star rating was stored.
        click(receipt, R.id.submitForReviewBtn);
        assertEquals("Please rate the driver", lastToast());
        ((RatingBar) receipt.findViewById(R.id.ratingDriverRBar)).setRating(4);
        type(receipt, R.id.commentEt, "Smooth ride");
        click(receipt, R.id.submitForReviewBtn);
        waitFor(() -> dialogText(R.id.walletBalanceTV).equals("Wallet Balance : \u20A6500"));
        assertTrue(post("/android/Passenger/ratedriver", "appkey", pm.getAppKey(true), "trip_id", trip, "user_id", pm.getUserId(),
                "rate", "5", "comment", "").getString("message").contains("already rated"));

        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etTipCustmAmount)).setText("");
        tapInDialog(R.id.addTipBtn);
        assertEquals("Invalid amount", lastToast());
        tapInDialog(R.id.tv2);
        tapInDialog(R.id.addTipBtn);
        waitFor(receipt::isFinishing);
        assertEquals(300.0, server.user(MOBILE).wallet, 0.001);
        // Returning the receipt's result to the home screen makes it finish and start a fresh
        // HomeActivity.
        returnResult(home, receiptIntent, receipt);
        assertTrue(home.isFinishing());
        nextIntent(HomeActivity.class);
    }

    @Test
    public void showsTheExtraChargesAndClosesWithSuccess() throws Exception {
        signIn();
        String trip = tripAt("COMPLETED", "cash");
        JSONObject data = track(trip).getJSONObject("data");
        // A toll object is added to the tracked data, so the receipt shows the charge and its
        // dialog shows the remark and approval status.
        data.put("toll_object", new JSONObject().put("amount", "150").put("type", "Toll gate").put("remark", "Lekki toll").put("approve_status", "Approved"));
        Intent intent = new Intent(app(), RideCompleteActivity.class).putExtra("trip_id", trip)
                .putExtra("serialised_ride_details", RideDetail.getSerialisedRideDetails(data)).putExtra("response_data", data.toString());
        RideCompleteActivity receipt = open(RideCompleteActivity.class, intent);
        assertEquals("\u20A6 150", text(receipt, R.id.tollChargeTV));
        click(receipt, R.id.tollContainer);
        assertEquals("Lekki toll", dialogText(R.id.descriptionTV));
        assertEquals("Approved", dialogText(R.id.statusTV));
        // Continue opens the tip dialog, whose first choice is no tip; going back then closes the
        // receipt with RESULT_OK.
        click(receipt, R.id.buttonContinue);
        assertEquals(receipt.getString(R.string.tip_none), dialogText(R.id.tv1));
        receipt.onBackPressed();
        assertTrue(receipt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(receipt).getResultCode());

        // Without total_distance the receipt still opens and fills in the other fields, such as
        // the destination.
        data.remove("total_distance");
        RideCompleteActivity partial = open(RideCompleteActivity.class, new Intent(intent)
                .putExtra("serialised_ride_details", RideDetail.getSerialisedRideDetails(data)));
        assertEquals(data.getString("trip_to"), text(partial, R.id.destinationTV));
    }

    @Test
    public void showsTheProblemPageOfACancelledTrip() throws Exception {
        String trip = TripTest.bookTrip(this, true, "cash");
        PreferenceManager pm = new PreferenceManager(app());
        // The trip is cancelled before the home screen checks it, so home opens the problem page
        // and finishes.
        post("/android/Passenger/tripcancel", "appkey", pm.getAppKey(true), "userid", pm.getUserId(), "tripid", trip);
        pm.setLastTripId(trip);
        HomeActivity home = openHome();
        Intent problemIntent = nextIntent(ProblemPage.class);
        assertTrue(home.isFinishing());
        ProblemPage problem = open(ProblemPage.class, problemIntent);
        waitFor(() -> shown(problem, R.id.contentProblemPage));
        assertEquals(problem.getString(R.string.trip_cancelled_or_problem), text(problem, R.id.text_view_problem));
        // The problem page clears the saved last trip id, and OK returns to a new home screen.
        assertEquals("", pm.getLastTripId());
        click(problem, R.id.buttonOk);
        nextIntent(HomeActivity.class);
        assertTrue(problem.isFinishing());
    }

    @Test
    public void opensTheReceiptWhenTheTripTurnsOutCompleteAndRetriesWhenOffline() throws Exception {
        signIn();
        String trip = tripAt("COMPLETED", "cash");
        Intent intent = new Intent(app(), ProblemPage.class).putExtra("trip_id", trip);
        // Points the app at an address where requests fail, so the page shows the no-connection
        // dialog and keeps its content hidden.
        Config.SERVER = "http://127.0.0.1:9";
        ProblemPage problem = open(ProblemPage.class, intent);
        waitFor(() -> dialogText(R.id.message_text_view).equals(problem.getString(R.string.no_internet_connection)));
        assertFalse(shown(problem, R.id.contentProblemPage));

        Config.SERVER = server.url();
        // With the server restored, OK retries the check; the trip is completed, so the receipt
        // opens instead and the problem page finishes.
        tapInDialog(R.id.button_ok);
        RideCompleteActivity receipt = open(RideCompleteActivity.class);
        assertTrue(problem.isFinishing());
        assertTrue(text(receipt, R.id.rideTopNoteTv).startsWith("You have completed "));
    }

    /** The rider has ₦500 in the wallet, 20 mileage points (₦200) and a saved card. */
    private void signInWithMoney() throws Exception {
        signIn();
        server.creditWallet(MOBILE, 500, "Top up");
        server.user(MOBILE).mileagePoints = 20;
        server.user(MOBILE).cardHash = "**** **** **** 4081";
    }
}
