/*
 * Covers adding a card from three entry points and the payment options screen, all against the
 * test server. The server's card gateway hook decides each charge, and a hook that returns null
 * lets the charge through. Tests check both the screens and what the server stores, such as the
 * masked card number and the borrowed debt.
 */
package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.views.AddMoney.PaymentActivity;
import com.elsarix.gidicab_rider.views.BookTripActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.PaymentOptions.PaymentOptionsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Adding a card (from payment options, the payment picker and the end of registration) and the
 * payment options screen (job 29).
 */
public class MoneyTest extends AppTestBase {

    @Test
    public void addCardFromPaymentOptions() throws Exception {
        signIn();
        drawer(R.string.nav_payment_options);
        PaymentOptionsActivity options = next(PaymentOptionsActivity.class);
        // A new rider's wallet shows zero. With no card saved, the add button shows and the card
        // row is hidden.
        waitFor(() -> text(options, R.id.walletTextView).endsWith("( \u20A6 0 )"));
        assertEquals(View.VISIBLE, options.findViewById(R.id.addPaymentButton).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.selectCardLL).getVisibility());

        click(options, R.id.addPaymentButton);
        // The request is kept so the same intent can be handed back with its result later. Its
        // request code is 123.
        Intent request = shadowOf(options).peekNextStartedActivityForResult().intent;
        assertEquals(123, shadowOf(options).peekNextStartedActivityForResult().requestCode);
        PaymentActivity payment = next(PaymentActivity.class);
        Map<String, String> charged = new HashMap<>();
        // The hook records the charge fields so the key can be checked, and returns null to
        // approve.
        server.setCardGateway(charge -> {
            charged.putAll(charge);
            return null;
        });
        typeCard(payment);
        click(payment, R.id.saveCardBT);
        waitFor(payment::isFinishing);
        assertEquals(Config.paystackPublicKey, charged.get("key"));
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The server keeps only a masked number ending in the card's last four digits.
        assertEquals("**** **** **** 4081", server.user(MOBILE).cardHash);

        // The result is delivered by hand, after which options reloads and shows the saved card in
        // place of the add button.
        shadowOf(options).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> options.findViewById(R.id.selectCardLL).getVisibility() == View.VISIBLE);
        assertEquals("**** **** **** 4081", text(options, R.id.cardTextView));
        assertEquals(View.GONE, options.findViewById(R.id.addPaymentButton).getVisibility());
    }

    @Test
    public void declinedOrIncompleteCardFromPaymentPickerSavesNothing() throws Exception {
        signIn();
        home().findViewById(R.id.addTripIV).performClick();
        BookTripActivity book = next(BookTripActivity.class);
        click(book, R.id.paymentMethodTV);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.itemRV);
        waitFor(() -> rows.getChildCount() > 0);
        View noCard = null;
        // Scans the payment rows shown in the dialog for the one titled By Card. If several rows
        // match, the last one is used.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("By Card".equals(((TextView) rows.getChildAt(i).findViewById(R.id.titleTV)).getText().toString())) {
                noCard = rows.getChildAt(i);
            }
        }
        noCard.performClick();
        Intent intent = nextIntent(PaymentActivity.class);
        // Coming from the payment picker sets is_from_payment_options on the card screen's intent.
        assertTrue(intent.getBooleanExtra("is_from_payment_options", false));
        PaymentActivity payment = launch(PaymentActivity.class, intent);

        // Empty fields are refused before any charge.
        type(payment, R.id.cardNumberET, CARD);
        click(payment, R.id.saveCardBT);
        assertNull(((EditText) payment.findViewById(R.id.cardNumberET)).getError());
        assertEquals(payment.getString(R.string.this_field_is_required),
                ((EditText) payment.findViewById(R.id.cvvET)).getError().toString());

        // The gateway declines unless told otherwise: its message shows and nothing is saved.
        typeCard(payment);
        click(payment, R.id.saveCardBT);
        waitForDialog(R.id.message_text_view, "Declined: the card was not charged");
        assertFalse(payment.isFinishing());
        assertNull(server.user(MOBILE).cardHash);
        // get_card reporting a false status confirms that the server holds no card for the rider.
        JSONObject card = post("/android/Payment/get_card", "appkey", payment.getPreferenceManager().getToken());
        assertFalse(card.getBoolean("status"));
    }

    @Test
    public void addCardAtEndOfRegistrationLeadsHomeEvenWhenSkipped() throws Exception {
        signIn();
        // The intent RegistrationActivity builds once the rider is registered.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("is_from_payment_options", true).putExtra("is_from_registration", true);

        // The skip path must still reach home with a cleared task, and it saves no card.
        PaymentActivity skipped = launch(PaymentActivity.class, intent);
        click(skipped, R.id.skipTV);
        Intent toHome = nextIntent(HomeActivity.class);
        assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(skipped.isFinishing());
        assertNull(server.user(MOBILE).cardHash);

        // The same registration intent is reused. With an approving gateway, saving leads home and
        // stores the masked card.
        PaymentActivity saved = launch(PaymentActivity.class, intent);
        server.setCardGateway(charge -> null);
        typeCard(saved);
        click(saved, R.id.saveCardBT);
        nextIntent(HomeActivity.class);
        assertTrue(saved.isFinishing());
        assertEquals("**** **** **** 4081", server.user(MOBILE).cardHash);
    }

    /** A finished trip paid wholly by borrowing, so its fare is owed. */
    private void borrowedTrip(String token) throws Exception {
        // Books with borrow on, accepts the trip and stops it. It then reads the trip's
        // total_charge and pays all of it through select_pay_methods as borrowed, leaving that
        // amount owed.
        post("/android/Passenger/bookjourney", "appkey", token, "cabtype", "1", "from_latitude", "6.4281",
                "from_longitude", "3.4219", "to_latitude", "6.4500", "to_longitude", "3.4000", "borrow", "1");
        String trip = server.lastTripId();
        server.driverAccept(trip);
        server.driverStatus(trip, "STOPPED");
        String total = post("/android/Passenger/track_trip", "appkey", token, "trip_id", trip)
                .getJSONObject("trip_fares").getString("total_charge");
        assertTrue(post("/android/Passenger/select_pay_methods", "appkey", token, "trip_id", trip, "borrow", total)
                .getBoolean("status"));
    }

    @Test
    public void paymentOptionsBorrowRepayAndRemoveCard() throws Exception {
        String token = signIn().getToken();
        borrowedTrip(token);
        // The card is planted on the server and the wallet is credited 250, so both the card row
        // and the wallet amount show.
        server.user(MOBILE).cardHash = "**** **** **** 4081";
        server.creditWallet(MOBILE, 250, "Top up");

        drawer(R.string.nav_payment_options);
        PaymentOptionsActivity options = next(PaymentOptionsActivity.class);
        waitFor(() -> options.findViewById(R.id.selectCardLL).getVisibility() == View.VISIBLE);
        assertTrue(text(options, R.id.walletTextView).endsWith("( \u20A6 250 )"));
        // Borrowing is closed while a fare is owed: "( ? )" explains why.
        assertTrue(text(options, R.id.borrowTextView).endsWith("( ? )"));
        DrawerTest.tapLink(options.findViewById(R.id.borrowTextView));
        // The explanation names the last trip, the one whose fare is still owed.
        assertEquals("Repay the borrowed fare of trip " + server.lastTripId() + " to borrow again", dialogMessage());
        assertEquals(View.VISIBLE, options.findViewById(R.id.repayBorrowBT).getVisibility());

        // A declined repayment shows the gateway's message and keeps the debt.
        click(options, R.id.repayBorrowBT);
        waitForDialog(R.id.message_text_view, "Declined: the card was not charged");
        assertEquals(View.VISIBLE, options.findViewById(R.id.repayBorrowBT).getVisibility());

        server.setCardGateway(charge -> null);
        click(options, R.id.repayBorrowBT);
        // Once repaid, the borrow line shows an amount, 2000, instead of the question mark, and
        // the repay button hides.
        waitFor(() -> text(options, R.id.borrowTextView).endsWith("( \u20A6 2000 )"));
        assertTrue(dialogMessage().startsWith("The borrowed fare of"));
        assertEquals(View.GONE, options.findViewById(R.id.repayBorrowBT).getVisibility());

        // Removing the card asks first; "No" keeps it.
        ((ViewGroup) options.findViewById(R.id.selectCardLL)).getChildAt(2).performClick();
        assertEquals(options.getString(R.string.delete_card_message), dialogMessage());
        tapInDialog(R.id.button_cancel);
        assertEquals("**** **** **** 4081", server.user(MOBILE).cardHash);
        ((ViewGroup) options.findViewById(R.id.selectCardLL)).getChildAt(2).performClick();
        tapInDialog(R.id.button_ok);
        // Confirming removes the card on the server, and the screen goes back to offering the add
        // button.
        waitFor(() -> options.findViewById(R.id.addPaymentButton).getVisibility() == View.VISIBLE);
        assertNull(server.user(MOBILE).cardHash);
        assertEquals(View.GONE, options.findViewById(R.id.selectCardLL).getVisibility());
    }
}
