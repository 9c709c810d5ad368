/*
 * Drives the home screen's navigation drawer under Robolectric and checks what it leads to. The
 * static helpers take the running test as an argument so other tests can reuse them. openDrawer
 * has to run before any drawer view is clicked, and tapItem and the header taps depend on it. The
 * tests cover the header and each menu item's screen, the locked menu during a ride where only the
 * SOS call still works, and the back key's exit dialog. That dialog ends in a process exit, which
 * a temporary security manager turns into a catchable exception.
 */
package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.views.AccountSettings.AccountSettingsActivtity;
import com.elsarix.gidicab_rider.views.AddMoney.AddMoneyActivity;
import com.elsarix.gidicab_rider.views.BorrowedTripHistory.BorrowedTripListActivity;
import com.elsarix.gidicab_rider.views.CustomPickUpLocation.CustomPlacePickerActivity;
import com.elsarix.gidicab_rider.views.EWallet.EWalletActivity;
import com.elsarix.gidicab_rider.views.FavoriteDriver.FavoriteDriverActivity;
import com.elsarix.gidicab_rider.views.FavouritePlaces.FavoritePlacesActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.PaymentOptions.PaymentOptionsActivity;
import com.elsarix.gidicab_rider.views.SupportMessages.SupportMessagesActivity;
import com.elsarix.gidicab_rider.views.YourTrips.YourTripsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The home screen's drawer: its header, every item, the ride lock, and leaving the app.
 */
public class DrawerTest extends AppTestBase {

    /** Taps the toolbar's drawer toggle; Robolectric draws no frames, so the drawer's slide steps run here. */
    static void openDrawer(AppTestBase t, HomeActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // A slide under way (a tapped item closes the drawer) ends first: it lasts at most 600 ms.
        for (int i = 0; i < 14; i++) {
            frame(drawer);
        }
        // If the drawer is already open, it returns here, because clicking the toggle again would
        // close it.
        if (drawer.isDrawerOpen(Gravity.START)) {
            return;
        }
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The navigation toggle sits in the toolbar as an ImageButton child, so it is found by
        // type rather than by id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // frame always returns true, so here it only moves the slide one step before each
        // isDrawerOpen check.
        t.waitFor(() -> frame(drawer) && drawer.isDrawerOpen(Gravity.START));
    }

    /**
     * Advances the main looper by 50 ms and lets computeScroll move the drawer's drag one step; it
     * returns true so it can lead a waitFor condition.
     */
    static boolean frame(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        drawer.computeScroll();
        return true;
    }

    /** Opens the drawer and taps the item at this place in the menu. */
    static void tapItem(AppTestBase t, HomeActivity home, int position) {
        openDrawer(t, home);
        RecyclerView menu = home.findViewById(R.id.rvNavigation);
        // A row far down the menu has no view holder until the list has scrolled and the idled
        // looper has run the queued layout; without that, findViewHolderForAdapterPosition returns
        // null.
        menu.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling runs what the click posted, such as the drawer closing and any activity start,
        // before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Account settings, opened from the photo in the drawer's header. */
    static AccountSettingsActivtity accountSettings(AppTestBase t) throws Exception {
        HomeActivity home = t.openHome();
        openDrawer(t, home);
        t.click(home, R.id.imageViewProfilePhotoNav);
        return t.open(AccountSettingsActivtity.class);
    }

    /** Taps the link in a text view, as a finger on it would. */
    static void tapLink(TextView view) {
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map picker the caller opened: the rider confirms the map centre, and the caller gets it back. */
    static void pickOnMap(AppTestBase t, Activity caller) {
        // The picker is built from the intent the caller started, so it gets the caller's extras
        // and returnResult can answer that same request.
        Intent started = t.nextIntent(CustomPlacePickerActivity.class);
        CustomPlacePickerActivity picker = open(CustomPlacePickerActivity.class, started);
        // Confirm is pressed only once the picker shows a non-empty address for the map centre.
        t.waitFor(() -> t.text(picker, R.id.addressTV).length() > 0);
        t.click(picker, R.id.confirmBT);
        returnResult(caller, started, picker);
    }

    @Test
    public void headerShowsTheRiderAndEachItemOpensItsScreen() throws Exception {
        signIn();
        HomeActivity home = openHome();
        openDrawer(this, home);
        assertEquals("Ada Obi", text(home, R.id.usernameTextViewNav));
        assertEquals("5.00", text(home, R.id.ratingTV));
        ImageView photo = home.findViewById(R.id.imageViewProfilePhotoNav);
        // The photo's drawable turns into a PicassoDrawable only after Picasso has set the loaded
        // image, so this waits for the photo load to finish.
        waitFor(() -> photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // The array follows menu positions 0 to 8, so entry i is the screen that tapping row i
        // must start.
        Class<?>[] screens = {YourTripsActivity.class, PaymentOptionsActivity.class, AddMoneyActivity.class,
                BorrowedTripListActivity.class, FavoritePlacesActivity.class, FavoriteDriverActivity.class,
                EWalletActivity.class, AccountSettingsActivtity.class, SupportMessagesActivity.class};
        for (int i = 0; i < screens.length; i++) {
            tapItem(this, home, i);
            nextIntent(screens[i].asSubclass(Activity.class));
        }
        // The header photo opens account settings too, besides menu row 7.
        openDrawer(this, home);
        click(home, R.id.imageViewProfilePhotoNav);
        nextIntent(AccountSettingsActivtity.class);
    }

    @Test
    public void duringARideOnlySosWorks() throws Exception {
        TripTest.bookTrip(this, true, "cash");
        HomeActivity home = openHome();
        // The driver panel appears once the home screen has picked up the booked ride, and from
        // then on the menu is locked.
        waitFor(() -> home.findViewById(R.id.driverLayout).getVisibility() == View.VISIBLE);
        // Each of the nine rows is refused with the same toast, and none of them starts an
        // activity.
        for (int i = 0; i < 9; i++) {
            tapItem(this, home, i);
            assertEquals(home.getString(R.string.please_complete_ride), lastToast());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        }
        // With CALL_PHONE granted, SOS places the call directly through ACTION_CALL.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        openDrawer(this, home);
        click(home, R.id.sosBT);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:767", call.getDataString());
    }

    @Test
    public void backOnTheIdleHomeAsksAndGoesOffline() throws Exception {
        signIn();
        HomeActivity home = openHome();
        // The progress overlay swallows keys, so the back press waits for a known start location
        // and no progress showing.
        waitFor(() -> read(home, "sourceLatLng") != null && !busy(home));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.exit_sure), dialogText(R.id.message_text_view));
        assertFalse(home.isFinishing());

        SecurityManager manager = System.getSecurityManager();
        // This manager lets every permission check pass so the test keeps working, but turns
        // System.exit into a SecurityException that carries the exit status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            tapInDialog(R.id.button_ok);
            // The condition never holds, so the loop keeps running the work queued by the OK tap
            // until the exit call throws out of it.
            waitFor(() -> false);
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is put back even if an assertion fails, so later tests run
            // without the exit trap.
            System.setSecurityManager(manager);
        }
        assertTrue(home.isFinishing());
        assertTrue(server.user(MOBILE).offline);
    }

    /**
     * Sets a field by name through reflection; only fields declared by the object's own class are
     * found, and a missing name or a failed set ends in an AssertionError.
     */
    static void write(Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the screen's progress overlay is up (it takes every touch and key). */
    static boolean busy(Activity activity) {
        try {
            // isShowingProgerss is private to CoreActivity, so it is looked up there; invoke
            // accepts the activity only if it extends CoreActivity.
            java.lang.reflect.Method method = com.elsarix.gidicab_rider.views.Core.CoreActivity.class.getDeclaredMethod("isShowingProgerss");
            method.setAccessible(true);
            return (Boolean) method.invoke(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
