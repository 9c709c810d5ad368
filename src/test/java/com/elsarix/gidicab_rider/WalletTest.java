/*
 * Exercises the e-wallet statement screen and wallet funding through AddMoneyActivity against the
 * test server. Funding goes from the add screen to SelectPaymentMethodActivity for a result, back
 * with the chosen method, then through card fields or a saved card to a server charge, decided by
 * a CardGateway the test sets: null approves, a returned string declines with that message. The
 * statement test seeds wallet entries on the server, counts finished ewallet_history requests
 * through a listener on the shared Volley queue, and checks paging, reloads on resume and filter
 * change, recovery from a failed page and custom date ranges.
 */
package com.elsarix.gidicab_rider;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.views.AddMoney.AddMoneyActivity;
import com.elsarix.gidicab_rider.views.AddMoney.SelectPaymentMethodActivity;
import com.elsarix.gidicab_rider.views.EWallet.EWalletActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import backend.CardGateway;

/**
 * The e-wallet statement (job 30) and funding the wallet (job 31).
 */
public class WalletTest extends AppTestBase {

    /** Picks a payment method in SelectPaymentMethodActivity and hands it back to AddMoneyActivity. */
    private SelectPaymentMethodActivity choose(AddMoneyActivity add, int method) {
        // Peeks, without removing, the pending start-for-result, whose intent receiveResult uses
        // to route the result back.
        Intent request = shadowOf(add).peekNextStartedActivityForResult().intent;
        SelectPaymentMethodActivity select = next(SelectPaymentMethodActivity.class);
        waitFor(() -> select.findViewById(method).getVisibility() == View.VISIBLE); // the saved card shows once the server answers
        click(select, method);
        // Feeds the select screen's result to add as onActivityResult would; idling the looper
        // lets add update its views.
        shadowOf(add).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so a caller can read the select screen's own views.
        return select;
    }

    @Test
    public void fundWalletByPaystackShowsInStatement() throws Exception {
        signIn();
        drawer(R.string.fund_wallet);
        AddMoneyActivity add = next(AddMoneyActivity.class);
        click(add, R.id.addMoneyBT);
        // An empty amount is refused on the field before any method is asked for.
        assertEquals(add.getString(R.string.please_enter_amount), ((EditText) add.findViewById(R.id.amountET)).getError().toString());

        type(add, R.id.amountET, "1500");
        click(add, R.id.addMoneyBT);
        choose(add, R.id.payStackCv);
        assertEquals("Paystack", text(add, R.id.methodTV));
        assertEquals(View.VISIBLE, add.findViewById(R.id.cardDetailsLL).getVisibility());
        // Approves every charge for the rest of this test.
        server.setCardGateway(charge -> null);
        typeCard(add);
        click(add, R.id.addMoneyBT);
        waitFor(() -> text(add, R.id.balanceTV).equals("Wallet balance: \u20A61500"));
        assertEquals("\u20A61500 has been added to your wallet", dialogMessage());
        // The server's wallet holds the amount too, compared within 0.001.
        assertEquals(1500, server.user(MOBILE).wallet, 0.001);

        drawer(R.string.ewallet);
        EWalletActivity wallet = next(EWalletActivity.class);
        RecyclerView rows = wallet.findViewById(R.id.ewallethistoryRcV);
        waitFor(() -> rows.getAdapter().getItemCount() > 0);
        assertEquals("\u20A61500", text(wallet, R.id.curBalanceTV));
        assertEquals("\u20A61500", text(wallet, R.id.creditedTV));
        // One funding makes exactly one statement row.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Wallet funded by card", ((TextView) rows.getChildAt(0).findViewById(R.id.from)).getText().toString());
    }

    @Test
    public void fundWalletDeclinedAndBySavedCard() throws Exception {
        signIn();
        // With a card hash on the user, the select screen offers a saved card.
        server.user(MOBILE).cardHash = "**** **** **** 4081";
        AddMoneyActivity add = launch(AddMoneyActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddMoneyActivity.class));
        type(add, R.id.amountET, "500");

        // Flutterwave needs the card; the gateway declines it and the wallet stays as it was.
        click(add, R.id.methodTV);
        choose(add, R.id.flutterWaveCv);
        assertEquals("Flutterwave", text(add, R.id.methodTV));
        click(add, R.id.addMoneyBT);
        // Without a card number, validation stops before any charge reaches the gateway.
        assertEquals(add.getString(R.string.this_field_is_required), ((EditText) add.findViewById(R.id.cardNumberET)).getError().toString());
        Map<String, String> charged = new HashMap<>();
        // Records the charge fields, then declines with the returned message.
        server.setCardGateway(charge -> {
            charged.putAll(charge);
            return "Insufficient funds";
        });
        typeCard(add);
        click(add, R.id.addMoneyBT);
        waitForDialog(R.id.message_text_view, "Insufficient funds");
        assertEquals(Config.FLUTTER_PUB, charged.get("public_key"));
        // The declined charge leaves the wallet at 0.
        assertEquals(0, server.user(MOBILE).wallet, 0.001);

        // The saved card is offered with its hash and charged by the server.
        click(add, R.id.methodTV);
        SelectPaymentMethodActivity select = choose(add, R.id.savedCardCv);
        // The label puts a space before the closing parenthesis.
        assertEquals("Saved card (**** **** **** 4081 )", text(select, R.id.savedCardTv));
        waitFor(() -> text(add, R.id.methodTV).equals("Saved card (**** **** **** 4081 )"));
        // A saved card hides the card fields.
        assertEquals(View.GONE, add.findViewById(R.id.cardDetailsLL).getVisibility());
        server.setCardGateway(CardGateway.DECLINE_ALL);
        click(add, R.id.addMoneyBT);
        waitForDialog(R.id.message_text_view, "Declined: the card was not charged");
        server.setCardGateway(charge -> null);
        click(add, R.id.addMoneyBT);
        waitFor(() -> text(add, R.id.balanceTV).equals("Wallet balance: \u20A6500"));
        assertEquals(500, server.user(MOBILE).wallet, 0.001);
    }

    private void scrollToEnd(RecyclerView rows) {
        // Oversized offsets reach the top and then the bottom, so the list crosses its end even
        // when already scrolled there; idling lets the next-page load run.
        rows.scrollBy(0, -100000);
        rows.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickDate(EWalletActivity wallet, int field, Calendar day) {
        click(wallet, field);
        // The date field opens an AlertDialog whose view is the DatePicker, set and then
        // confirmed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statementPagesAndFilters() throws Exception {
        signIn();
        // Thirty credits of 100 and one debit of 200 give credited 3000, pending 200, balance 2800
        // and 31 rows.
        for (int i = 1; i <= 30; i++) {
            server.creditWallet(MOBILE, 100, "Credit " + i);
        }
        server.creditWallet(MOBILE, -200, "Debit");
        drawer(R.string.ewallet);
        AtomicInteger firstPages = new AtomicInteger();
        // Registered before the screen opens, so its first page requests are counted.
        CustomVolleyRequest.requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("ewallet_history")) {
                firstPages.incrementAndGet();
            }
        });
        EWalletActivity wallet = next(EWalletActivity.class);
        RecyclerView rows = wallet.findViewById(R.id.ewallethistoryRcV);
        // The first page is asked for twice, on resume and on the spinner's first selection.
        waitFor(() -> firstPages.get() == 2);
        // A page holds 25 rows; scrolling to the end loads the other 6 for 31.
        assertEquals(25, rows.getAdapter().getItemCount());
        assertEquals("\u20A62800", text(wallet, R.id.curBalanceTV));
        assertEquals("\u20A6200", text(wallet, R.id.pendingTV));
        assertEquals("\u20A63000", text(wallet, R.id.creditedTV));
        scrollToEnd(rows);
        waitFor(() -> rows.getAdapter().getItemCount() == 31);

        // Back on the screen, the list starts again and still pages on.
        getInstrumentation().callActivityOnPause(wallet);
        getInstrumentation().callActivityOnResume(wallet);
        waitFor(() -> rows.getAdapter().getItemCount() == 25);
        scrollToEnd(rows);
        waitFor(() -> rows.getAdapter().getItemCount() == 31);

        // After a filter change the list starts again and still pages on.
        Spinner spinner = wallet.findViewById(R.id.spinner);
        // Passing false selects without animation.
        spinner.setSelection(1, false);
        waitFor(() -> rows.getAdapter().getItemCount() == 25);
        // A page that fails to load lets go of the progress and is asked for again on the next scroll.
        server.setFailingPath("/android/Passenger/ewallet_history");
        scrollToEnd(rows);
        // The failed page clears the progress before the path is restored.
        waitFor(() -> !DrawerTest.busy(wallet));
        // Null stops the failing path.
        server.setFailingPath(null);
        scrollToEnd(rows);
        waitFor(() -> rows.getAdapter().getItemCount() == 31);

        // A custom range needs both dates in order; a day after today is refused.
        spinner.setSelection(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.wageRel1).getVisibility());
        click(wallet, R.id.wagesBtnGo);
        // Go without a from date shows a message and empties the list.
        assertEquals(wallet.getString(R.string.please_select_from_date), text(wallet, R.id.no_service_found));
        assertEquals(0, rows.getAdapter().getItemCount());
        Calendar today = Calendar.getInstance(), yesterday = Calendar.getInstance(), tomorrow = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(wallet, R.id.dateFrom, today);
        click(wallet, R.id.wagesBtnGo);
        assertEquals(wallet.getString(R.string.please_select_to_date), text(wallet, R.id.no_service_found));
        pickDate(wallet, R.id.dateTo, yesterday);
        click(wallet, R.id.wagesBtnGo);
        assertEquals(wallet.getString(R.string.invalid_date_selection), text(wallet, R.id.no_service_found));
        String to = text(wallet, R.id.dateTo);
        pickDate(wallet, R.id.dateTo, tomorrow);
        // A day after today is refused with a toast and To keeps its previous value.
        assertEquals(wallet.getString(R.string.invalid_date), lastToast());
        assertEquals(to, text(wallet, R.id.dateTo));
        pickDate(wallet, R.id.dateTo, today);
        click(wallet, R.id.wagesBtnGo);
        // Today to today shows the first page, as the seeded entries were made during this test.
        waitFor(() -> rows.getAdapter().getItemCount() == 25);

        // Yesterday alone holds nothing.
        pickDate(wallet, R.id.dateFrom, yesterday);
        pickDate(wallet, R.id.dateTo, yesterday);
        click(wallet, R.id.wagesBtnGo);
        waitFor(() -> wallet.findViewById(R.id.no_service_found).getVisibility() == View.VISIBLE);
        assertEquals(wallet.getString(R.string.no_data_found), text(wallet, R.id.no_service_found));
        assertEquals(0, rows.getAdapter().getItemCount());
    }
}
