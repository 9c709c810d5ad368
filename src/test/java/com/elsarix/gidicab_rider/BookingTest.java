/*
 * Drives the rider's booking flows through real screens and the local server: choosing places, the
 * quote, payment choice, pickup confirmation, the driver request, scheduling a ride for later, and
 * promo codes. Each step opens the next screen from the intent the app started, waits for the
 * server's answer on the main looper, and returns the finished screen's result to the screen that
 * started it. The three intent fields carry those launch intents between helpers, so whereTo must
 * run before quote, and quote before requesting. requesting pauses frames and finished resumes
 * them, so the two are always used as a pair.
 */
package com.elsarix.gidicab_rider;

import static com.elsarix.gidicab_rider.HomeTest.cabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.BookTripActivity;
import com.elsarix.gidicab_rider.views.CustomPickUpLocation.CustomPlacePickerActivity;
import com.elsarix.gidicab_rider.views.GetQuote.QuoteActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.LocationPicker.LocationPickerActivity;
import com.elsarix.gidicab_rider.views.PromoCode.PromoCodeActivity;
import com.elsarix.gidicab_rider.views.RideRequest.RequestingActivity;
import com.elsarix.gidicab_rider.views.SelectCabType.SelectCabTypeActivity;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/**
 * Booking a ride from the home screen: places, quote, payment, pickup, the driver request, a ride
 * for later and promo codes.
 */
public class BookingTest extends AppTestBase {

    /**
     * Launch intents of the picker, quote and waiting screens, kept so returnResult can hand each
     * result back to home. Each is overwritten whenever a helper opens a screen of that kind.
     */
    Intent pickerIntent, quoteIntent, requestIntent;

    /** Lays out a list (in a screen or a dialog) and gives its row. */
    static View row(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        // Measures the list at an exact 1000 x 3000 px and lays it out, so the RecyclerView
        // creates and binds its rows without the screen being drawn.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        // The row must fit within the 3000 px laid out; otherwise no holder exists for that
        // position and reading itemView throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(View root, int listId, int position) {
        row(root, listId, position).performClick();
        // Runs the work the click posted, so the caller's next check sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A cursor of the phone's contacts, as the contacts provider answers. */
    static RoboCursor contacts(List<String> columns, Object... row) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(columns);
        // One row, whose values follow the column order given in columns.
        cursor.setResults(new Object[][]{row});
        return cursor;
    }

    static View dialogView() {
        // Assumes a dialog has been shown; with none, getLatestDialog is null and this throws.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void later(long millis) {
        // Moves the main looper's clock forward and runs every task due in that span, including
        // delayed posts that idle() alone would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Home with the rider at Allen Avenue, fix received. */
    HomeActivity homeAtAllenAvenue() throws Exception {
        // Signs in first, so home starts with a stored session.
        signIn();
        HomeActivity home = openHome();
        // The waiting-for-GPS panel is hidden once home has taken the position that openHome
        // reported.
        waitFor(() -> home.findViewById(R.id.waitingGPSContainer).getVisibility() == View.GONE);
        return home;
    }

    /** "Where to" on the home screen: the location picker. */
    LocationPickerActivity whereTo(HomeActivity home) {
        click(home, R.id.whereToTV);
        // Kept so that quote() can later return the picker's result to home.
        pickerIntent = nextIntent(LocationPickerActivity.class);
        return open(LocationPickerActivity.class, pickerIntent);
    }

    /** Types into a field of the location picker and taps the first place suggested. */
    void typeAndPick(LocationPickerActivity picker, int field, String input) {
        // Focuses the field before typing, as a tap on it would.
        picker.findViewById(field).requestFocus();
        type(picker, field, input);
        // Suggestions come from the server on another thread; the list shows only once they
        // arrive.
        waitFor(() -> picker.findViewById(R.id.autoCompleteRV).getVisibility() == View.VISIBLE);
        tapRow(picker.getWindow().getDecorView(), R.id.autoCompleteRV, 0);
    }

    /** The quote for a destination typed in the picker. */
    QuoteActivity quote(HomeActivity home, LocationPickerActivity picker, String destination) {
        typeAndPick(picker, R.id.destinationTV, destination);
        // Picking a destination finishes the picker with a result, which home needs before it
        // starts the quote screen.
        waitFor(picker::isFinishing);
        returnResult(home, pickerIntent, picker);
        return openQuote();
    }

    QuoteActivity openQuote() {
        quoteIntent = nextIntent(QuoteActivity.class);
        QuoteActivity quote = open(QuoteActivity.class, quoteIntent);
        // The pager has no adapter until the quote data has arrived, so tests read pages only
        // after this.
        waitFor(() -> ((ViewPager) quote.findViewById(R.id.viewPager)).getAdapter() != null);
        return quote;
    }

    /** Taps a view that opens the payment picker; gives the picker once it lists the options. */
    View paymentPicker(Activity screen, int id) {
        // Remembers the dialog already on top, so the wait below accepts only a dialog shown after
        // the tap.
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen, id);
        // A new dialog is not enough: it must also hold the payment list before rows can be
        // tapped.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && dialogView().findViewById(R.id.itemRV) != null);
        return dialogView();
    }

    /** Book now: the payment rows tapped in the picker, then OK; gives the number of options offered. */
    int pay(QuoteActivity quote, int... rows) {
        // On the quote screen, Book now opens the payment picker before anything is booked.
        View picker = paymentPicker(quote, R.id.requestPoolButton);
        for (int row : rows) {
            tapRow(picker, R.id.itemRV, row);
        }
        picker.findViewById(R.id.okBT).performClick();
        // Counts the options after OK. The picker's view is still held here, so e.g. two rows are
        // reported even if the dialog has closed.
        return ((RecyclerView) picker.findViewById(R.id.itemRV)).getAdapter().getItemCount();
    }

    /** The map picker opened at the place given, confirmed there. */
    void confirmPickup(Activity caller, String at) {
        Intent intent = nextIntent(CustomPlacePickerActivity.class);
        CustomPlacePickerActivity pickup = open(CustomPlacePickerActivity.class, intent);
        // The map picker opens at the caller's pickup; the address is awaited because the server
        // looks it up.
        waitFor(() -> text(pickup, R.id.addressTV).startsWith(at));
        click(pickup, R.id.confirmBT);
        // Confirming finishes the map picker; its result then goes back to the screen that opened
        // it.
        returnResult(caller, intent, pickup);
    }

    /** The waiting screen opened by home after booking; frames (and its 3-minute ring) run only as the clock moves. */
    RequestingActivity requesting(HomeActivity home, QuoteActivity quote) {
        waitFor(quote::isFinishing);
        returnResult(home, quoteIntent, quote);
        // Frames are paused before the waiting screen opens, so its frame callbacks run only as
        // later moves the clock; finished resumes them.
        ShadowChoreographer.setPaused(true);
        requestIntent = nextIntent(RequestingActivity.class);
        return open(RequestingActivity.class, requestIntent);
    }

    /** Taps as a finger does: a touch sent to the window at the view's centre, taken by whatever lies on top. */
    static void tap(View view) {
        // Moves the clock 100 ms first, so delayed posts run before the view's position is read.
        later(100);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A view of zero width has not been laid out, and a touch at its computed centre would
        // miss it.
        assertTrue(view.getWidth() > 0);
        // Example: a view at (40, 900) of size 200 x 80 is touched at (140, 940).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Down at 0 ms and up at 50 ms at the same point make a click. Sending both to the root
        // lets whichever view lies on top at that point take it, so a covering view would catch
        // the tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, with the clock moving, until the screen has finished; frames run freely again. */
    void finished(Activity activity) {
        waitFor(() -> {
            // Each round moves the clock 100 ms, so timers and paused frames on the waiting screen
            // can run before finishing is checked.
            later(100);
            return activity.isFinishing();
        });
        // Frames run freely again, then one more 100 ms lets the result's follow-up work settle.
        ShadowChoreographer.setPaused(false);
        later(100);
    }

    /** Taps the date field and sets the date, then the time, in the two dialogs. */
    static void dateAndTime(BookTripActivity book, Calendar day, int hour, int minute) {
        // Tapping the date field shows the date dialog first; the time dialog comes only after the
        // date is accepted.
        book.findViewById(R.id.datePickerTV).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the month passes unchanged.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date dialog's callback, which shows the time dialog; only then is it the latest
        // dialog for the cast below.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void booksARideFromWhereTo() throws Exception {
        HomeActivity home = homeAtAllenAvenue();
        LocationPickerActivity picker = whereTo(home);
        // The pickup starts as the address of the device's reported position.
        assertEquals("Allen Avenue, Ikeja, Lagos", text(picker, R.id.fromTV));
        // Picking the destination also writes the chosen place into home's Where-to field.
        QuoteActivity quote = quote(home, picker, "Maryland");
        assertEquals("Maryland Mall", text(home, R.id.whereToTV));
        ViewPager pager = quote.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // The quote screen's map is private, so the route drawn is read from it directly.
        GoogleMap map = read(quote, "googleMap");
        // Waits until exactly one route line has been drawn between pickup and destination.
        waitFor(() -> HomeTest.<List<?>>read(map, "polylines").size() == 1);

        // Row 0 is cash in the payment list.
        pay(quote, 0);
        confirmPickup(quote, "Allen Avenue");
        RequestingActivity requesting = requesting(home, quote);
        // Counts the drivers the request was sent to, as the server reports them.
        assertEquals("Connecting to 2 drivers...", text(requesting, R.id.connectingDriverTV));
        String trip = server.lastTripId();
        // Acting as the driver's app, accepts the trip the app just booked.
        server.driverAccept(trip);
        finished(requesting);
        // Accepting ends the waiting screen with RESULT_OK, which home then turns into the driver
        // panel.
        assertEquals(Activity.RESULT_OK, shadowOf(requesting).getResultCode());
        returnResult(home, requestIntent, requesting);
        waitFor(() -> {
            later(100);
            // Moves the clock while waiting, since home shows the driver panel through delayed
            // work.
            return home.findViewById(R.id.driverLayout).getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void pickerTakesATypedPickupAndADestinationSetOnTheMap() throws Exception {
        HomeActivity home = homeAtAllenAvenue();
        PreferenceManager pm = new PreferenceManager(home);
        // Books a trip directly and cancels it, so the picker has exactly one recent place to
        // list.
        String earlier = post("/android/Passenger/bookjourney", "appkey", pm.getAppKey(true), "userid", pm.getUserId(), "cabtype", "1", "cash", "1",
                "from_latitude", "6.6018", "from_longitude", "3.3515", "to_latitude", "6.4261", "to_longitude", "3.4262").getJSONObject("data").getString("trip_id");
        post("/android/Passenger/instant_request_cancel", "appkey", pm.getAppKey(true), "user_id", pm.getUserId(), "trip_id", earlier);
        LocationPickerActivity picker = whereTo(home);
        RecyclerView recent = picker.findViewById(R.id.recentRcv);
        waitFor(() -> recent.getAdapter().getItemCount() == 1);

        typeAndPick(picker, R.id.fromTV, "Yaba College");
        // Picking the suggestion replaces the typed text with the place's full name.
        waitFor(() -> text(picker, R.id.fromTV).equals("Yaba College of Technology"));
        click(picker, R.id.setLocationTV);
        Intent mapIntent = nextIntent(CustomPlacePickerActivity.class);
        CustomPlacePickerActivity onMap = open(CustomPlacePickerActivity.class, mapIntent);
        waitFor(() -> text(onMap, R.id.addressTV).startsWith("Yaba College"));
        // Moves the map to the given place as a drag would, so the destination comes from the map,
        // not from typing.
        HomeTest.moveMap(this, onMap, 6.4431, 3.4328, "Falomo");
        click(onMap, R.id.confirmBT);
        // The map result goes to the picker, which then finishes and returns both places to home.
        returnResult(picker, mapIntent, onMap);
        waitFor(picker::isFinishing);
        returnResult(home, pickerIntent, picker);

        QuoteActivity quote = openQuote();
        assertEquals("Falomo Shopping Centre, Awolowo Road, Ikoyi, Lagos", text(home, R.id.whereToTV));
        // The pickup latitude is that of the typed place, not the device's 6.6018, and the
        // destination that of the map's 6.4431.
        assertEquals("6.5183", quoteIntent.getStringExtra("fromLatitude"));
        assertEquals("6.4431", quoteIntent.getStringExtra("toLatitude"));
        // the pickup confirmed on the map, from the quote's start
        pay(quote, 0);
        confirmPickup(quote, "Yaba College");
        waitFor(quote::isFinishing);
    }

    @Test
    public void riderSwitchBooksForSomeoneElseWithoutCash() throws Exception {
        HomeActivity home = homeAtAllenAvenue();
        LocationPickerActivity picker = whereTo(home);
        View contacts = picker.findViewById(R.id.ContactsSelectionView);
        // a phone contact; then Me again from the list (Me, Ama, the add row); then a typed one
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Ama's contact and phone cursors are registered before the pick, because the picker reads
        // both once the pick result arrives.
        Uri ama = Uri.parse("content://com.android.contacts/contacts/7");
        shadowOf(home.getContentResolver()).setCursor(ama, contacts(List.of("_id", "has_phone_number", "display_name"), "7", "1", "Ama"));
        shadowOf(home.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts(List.of("data1"), "+2348055555555"));
        click(picker, R.id.switchRiderTV);
        assertEquals(View.VISIBLE, contacts.getVisibility());
        // In this first list, the second row's from-contacts entry starts the phone's contact
        // picker; the intent is read without opening a screen.
        row(contacts, R.id.contactsRV, 1).findViewById(R.id.fromContactTV).performClick();
        Intent pick = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns Ama's contact URI as the phone's picker would.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ama));
        assertEquals("Ama", text(picker, R.id.switchRiderTV));
        click(picker, R.id.switchRiderTV);
        // Row 0 is Me, which switches back to booking for the rider.
        tapRow(contacts, R.id.contactsRV, 0);
        assertEquals("Me", text(picker, R.id.switchRiderTV));
        click(picker, R.id.switchRiderTV);
        row(contacts, R.id.contactsRV, 2).findViewById(R.id.customTV).performClick();
        View alert = dialogView();
        TextView name = alert.findViewById(R.id.nameET), mobile = alert.findViewById(R.id.mobileET);
        // Submitting the empty form flags the name first; the mobile is checked only once a name
        // is given.
        alert.findViewById(R.id.submitBT).performClick();
        assertEquals(picker.getString(R.string.please_fill_name), name.getError().toString());
        name.setText("Kofi");
        alert.findViewById(R.id.submitBT).performClick();
        assertEquals(picker.getString(R.string.please_mibile_name), mobile.getError().toString());
        alert.findViewById(R.id.mobileCodeTV).performClick();
        View countries = dialogView();
        ((TextView) countries.findViewById(R.id.countrySearchView)).setText("ghana");
        ListView list = countries.findViewById(R.id.countryList);
        assertEquals(1, list.getAdapter().getCount());
        // Picking the row sets that country's dialling code on the form.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("+233", ((TextView) alert.findViewById(R.id.mobileCodeTV)).getText().toString());
        mobile.setText("241234567");
        alert.findViewById(R.id.submitBT).performClick();
        assertEquals("Kofi", text(picker, R.id.switchRiderTV));

        QuoteActivity quote = quote(home, picker, "Maryland");
        // The code and number are joined: "+233" and "241234567" give "+233241234567".
        assertEquals("+233241234567", quoteIntent.getStringExtra("rider_mobile"));
        // no cash for someone else: card (none saved) and borrow
        assertEquals(2, pay(quote, 1));
        confirmPickup(quote, "Allen Avenue");
        waitFor(quote::isFinishing);
        PreferenceManager pm = new PreferenceManager(home);
        // Reads the trip back as the server stored it, to check the rider's name and number.
        JSONObject rider = post("/android/Passenger/track_trip", "appkey", pm.getAppKey(true), "userid", pm.getUserId(),
                "trip_id", server.lastTripId()).getJSONObject("rider");
        assertEquals("Kofi +233241234567", rider.getString("name") + " " + rider.getString("mobile"));
    }

    @Test
    public void paymentChoiceKeepsCashApartFromCardAndBorrow() throws Exception {
        HomeActivity home = homeAtAllenAvenue();
        // Credits the wallet so that it appears among the payment options.
        server.creditWallet(MOBILE, 1000, "Top up");
        QuoteActivity quote = quote(home, whereTo(home), "Maryland");
        View options = paymentPicker(quote, R.id.requestPoolButton);
        // OK with nothing chosen is refused with a toast.
        options.findViewById(R.id.okBT).performClick();
        assertEquals(quote.getString(R.string.please_select_atleast_one_paymen_option), lastToast());
        // cash, card (none saved), wallet, borrow; card without a saved one opens the add-card screen
        tapRow(options, R.id.itemRV, 1);
        // Card with no saved card starts the add-card screen; reading its intent here keeps it
        // from being taken later as another screen.
        nextIntent(com.elsarix.gidicab_rider.views.AddMoney.PaymentActivity.class);
        View again = paymentPicker(quote, R.id.requestPoolButton);
        tapRow(again, R.id.itemRV, 0);
        // With cash chosen, card (1) and borrow (3) are each refused; the toast is reset so each
        // check sees its own tap.
        for (int row : new int[]{1, 3}) {
            ShadowToast.reset();
            tapRow(again, R.id.itemRV, row);
            assertEquals(quote.getString(R.string.payment_combination_not_allowed), lastToast());
        }
        // Wallet may be combined with cash.
        tapRow(again, R.id.itemRV, 2);
        again.findViewById(R.id.okBT).performClick();
        confirmPickup(quote, "Allen Avenue");
        waitFor(quote::isFinishing);
        PreferenceManager pm = new PreferenceManager(home);
        // The server's options for the booked trip show wallet allowed and borrow refused, as
        // chosen.
        JSONObject allowed = post("/android/Passenger/payment_options", "appkey", pm.getAppKey(true), "user_id", pm.getUserId(),
                "trip_id", server.lastTripId()).getJSONObject("data");
        assertTrue(allowed.getBoolean("wallet_pay_status"));
        assertFalse(allowed.getBoolean("borrow_status"));
    }

    @Test
    public void cancelledOrUnansweredRequests() throws Exception {
        HomeActivity home = homeAtAllenAvenue();
        // Waits until home shows nearby cabs, so their removal below proves something.
        waitFor(() -> cabs(home).size() > 0);
        QuoteActivity quote = quote(home, whereTo(home), "Maryland");
        pay(quote, 0);
        confirmPickup(quote, "Allen Avenue");
        RequestingActivity requesting = requesting(home, quote);
        // Home clears the cabs while a request is pending.
        assertTrue(cabs(home).isEmpty());
        String trip = server.lastTripId();
        // Taps through the window, so a view covering the cancel button would take the touch.
        tap(requesting.findViewById(R.id.cancelButton));
        finished(requesting);
        returnResult(home, requestIntent, requesting);
        assertEquals("REQUEST_CANCELLED", server.tripStatus(trip));
        // A cancelled request resets home's Where-to text, and the cabs come back.
        assertEquals(home.getString(R.string.trip_to), text(home, R.id.whereToTV));
        waitFor(() -> cabs(home).size() > 0);

        // nobody accepts: request again
        server.setRequestWait(200);
        quote = quote(home, whereTo(home), "Maryland");
        pay(quote, 0);
        confirmPickup(quote, "Allen Avenue");
        requesting = requesting(home, quote);
        finished(requesting);
        // Restores a long wait before the repeat request, so it stays open until the driver
        // accepts.
        server.setRequestWait(60000);
        returnResult(home, requestIntent, requesting);
        // An unanswered request leads home to ask whether to request again.
        assertEquals(home.getString(R.string.would_u_liketo_request_again), dialogMessage());
        dialogView().findViewById(R.id.button_ok).performClick();
        requestIntent = nextIntent(RequestingActivity.class);
        // The repeat reuses the last trip rather than booking a new one.
        assertEquals(server.lastTripId(), requestIntent.getStringExtra("trip_id"));
        // Frames are paused again, as requesting does, before the second waiting screen opens.
        ShadowChoreographer.setPaused(true);
        RequestingActivity again = open(RequestingActivity.class, requestIntent);
        assertEquals(home.getString(R.string.connecting_to_driver), text(again, R.id.connectingDriverTV));
        server.driverAccept(server.lastTripId());
        finished(again);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    @Test
    public void schedulesARideForLater() throws Exception {
        HomeActivity home = homeAtAllenAvenue();
        click(home, R.id.addTripIV);
        BookTripActivity book = open(BookTripActivity.class);
        // Book now checks its inputs in order: pickup, destination, date and time, payment, then
        // cab type, each refused with its own toast.
        click(book, R.id.bookNowButton);
        assertEquals(book.getString(R.string.select_pick_up_location), lastToast());
        click(book, R.id.pickUpLocationTV);
        confirmPickup(book, "Allen Avenue");
        waitFor(() -> text(book, R.id.pickUpLocationTV).startsWith("Allen Avenue"));
        click(book, R.id.bookNowButton);
        assertEquals(book.getString(R.string.please_select_destination), lastToast());
        click(book, R.id.destLocationTV);
        Intent mapIntent = nextIntent(CustomPlacePickerActivity.class);
        CustomPlacePickerActivity onMap = open(CustomPlacePickerActivity.class, mapIntent);
        HomeTest.moveMap(this, onMap, 6.4261, 3.4262, "Eko Hotel");
        click(onMap, R.id.confirmBT);
        returnResult(book, mapIntent, onMap);
        waitFor(() -> text(book, R.id.destLocationTV).startsWith("Eko Hotel"));
        click(book, R.id.bookNowButton);
        assertEquals(book.getString(R.string.please_select_date_and_time), lastToast());
        // Today at 00:00 has already passed, so the time is refused.
        dateAndTime(book, Calendar.getInstance(), 0, 0);
        assertEquals(book.getString(R.string.invalid_time), lastToast());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        dateAndTime(book, tomorrow, 10, 30);
        // The field shows the date as yyyy-MM-dd followed by the time chosen.
        String when = new java.text.SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + " 10:30";
        assertEquals(when, text(book, R.id.datePickerTV));
        click(book, R.id.bookNowButton);
        assertEquals(book.getString(R.string.please_select_atleast_one_paymen_option), lastToast());
        View options = paymentPicker(book, R.id.paymentMethodTV);
        tapRow(options, R.id.itemRV, 0);
        options.findViewById(R.id.okBT).performClick();
        click(book, R.id.bookNowButton);
        assertEquals(book.getString(R.string.please_select_cab_type), lastToast());
        click(book, R.id.CabTypeTextView);
        Intent cabIntent = nextIntent(SelectCabTypeActivity.class);
        SelectCabTypeActivity cabs = open(SelectCabTypeActivity.class, cabIntent);
        ListView list = cabs.findViewById(R.id.cabTypeLV);
        // The second cab type in the list is Sedan.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        returnResult(book, cabIntent, cabs);
        assertEquals("Sedan", text(book, R.id.CabTypeTextView));
        click(book, R.id.have_promo_code);
        Intent promoIntent = nextIntent(PromoCodeActivity.class);
        // Applies the first coupon listed.
        redeem(open(PromoCodeActivity.class, promoIntent), null, book, promoIntent);
        assertEquals("*Coupon applied.", text(book, R.id.have_promo_code));

        click(book, R.id.bookNowButton);
        // The booking is answered with a dialog naming the trip id.
        waitFor(() -> dialogMessage().startsWith("Your trip has been booked"));
        String trip = server.lastTripId();
        assertEquals(book.getString(R.string.your_trip_id, trip), dialogMessage());
        assertEquals("SCHEDULED", server.tripStatus(trip));
        dialogView().findViewById(R.id.button_ok).performClick();
        // OK returns to home, passing the trip id under tripid.
        assertEquals(trip, nextIntent(HomeActivity.class).getStringExtra("tripid"));
        PreferenceManager pm = new PreferenceManager(home);
        JSONObject booked = post("/android/Passenger/bookhistory", "appkey", pm.getAppKey(true), "user_id", pm.getUserId())
                .getJSONArray("data").getJSONObject(0);
        // The server keeps seconds, so the time shown as 10:30 comes back as 10:30:00.
        assertEquals("Sedan " + when + ":00", booked.getString("cab_name") + " " + booked.getString("from_date"));
    }

    /** On the promo screen: a typed code, or else the first coupon listed, applied; OK hands it to the caller. */
    void redeem(PromoCodeActivity promo, String typed, Activity caller, Intent started) {
        RecyclerView coupons = promo.findViewById(R.id.couponRecyclerViewRV);
        // Waits for the coupon list even when a code is typed, so its answer cannot arrive after
        // the apply.
        waitFor(() -> coupons.getAdapter().getItemCount() > 0);
        if (typed == null) {
            tapRow(promo.getWindow().getDecorView(), R.id.couponRecyclerViewRV, 0);
        } else {
            type(promo, R.id.promocodeET, typed);
        }
        click(promo, R.id.applyBT);
        // The apply answer is shown in a dialog; OK closes it and the promo screen finishes.
        waitFor(() -> dialogMessage().startsWith("Coupon"));
        dialogView().findViewById(R.id.button_ok).performClick();
        returnResult(caller, started, promo);
    }

    @Test
    public void promoCodeAppliedToTheQuote() throws Exception {
        HomeActivity home = homeAtAllenAvenue();
        QuoteActivity quote = quote(home, whereTo(home), "Maryland");
        click(quote, R.id.havePromoCode);
        Intent promoIntent = nextIntent(PromoCodeActivity.class);
        PromoCodeActivity promo = open(PromoCodeActivity.class, promoIntent);
        // An unknown code is refused with a dialog, and the screen stays open for another try.
        type(promo, R.id.promocodeET, "NOPE");
        click(promo, R.id.applyBT);
        waitFor(() -> dialogMessage().equals("This coupon code is not valid"));
        dialogView().findViewById(R.id.button_ok).performClick();
        redeem(promo, "ride10", quote, promoIntent);
        assertEquals("*Coupon applied.", text(quote, R.id.havePromoCode));
        // Once a coupon is applied, the promo link no longer opens the promo screen.
        assertFalse(quote.findViewById(R.id.havePromoCode).hasOnClickListeners());
        pay(quote, 0);
        confirmPickup(quote, "Allen Avenue");
        waitFor(quote::isFinishing);
        PreferenceManager pm = new PreferenceManager(home);
        // Booking used up the coupon, so redeeming it again is refused.
        assertEquals("You have already used this coupon", post("/android/Passenger/readyeem", "appkey", pm.getAppKey(true),
                "userid", pm.getUserId(), "coupon_code", "RIDE10").getString("message"));
    }

    @Test
    public void quoteOrBookingRefusedByTheServer() throws Exception {
        HomeActivity home = homeAtAllenAvenue();
        // the destination set on the map where the rider stands
        LocationPickerActivity picker = whereTo(home);
        click(picker, R.id.setLocationTV);
        // The map picker is confirmed where the rider stands, making the destination equal to the
        // pickup.
        confirmPickup(picker, "Allen Avenue");
        waitFor(picker::isFinishing);
        returnResult(home, pickerIntent, picker);
        // The server refuses such a trip, and home resets its Where-to text.
        waitFor(() -> dialogMessage().equals("Please choose a destination away from your pick-up point"));
        assertEquals(home.getString(R.string.trip_to), text(home, R.id.whereToTV));

        QuoteActivity quote = quote(home, whereTo(home), "Maryland");
        PreferenceManager pm = new PreferenceManager(home);
        // Books and accepts another trip directly, so the rider already has one in progress.
        server.driverAccept(post("/android/Passenger/bookjourney", "appkey", pm.getAppKey(true), "userid", pm.getUserId(), "cabtype", "1",
                "cash", "1", "from_latitude", "6.6018", "from_longitude", "3.3515", "to_latitude", "6.4261", "to_longitude", "3.4262")
                .getJSONObject("data").getString("trip_id"));
        pay(quote, 0);
        confirmPickup(quote, "Allen Avenue");
        waitFor(() -> dialogMessage().equals("You already have a trip in progress"));
        // The refused booking leaves the quote screen open.
        assertFalse(quote.isFinishing());
    }
}
