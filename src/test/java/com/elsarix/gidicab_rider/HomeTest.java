/*
 * Drives the signed-in rider's home screen against the test server. Each test signs in, seeds
 * state through server endpoints or the shadowed location manager, and opens the home screen. It
 * then checks views, dialogs, the map camera and markers, and the intents that are started. Two
 * static helpers are shared: moveMap steers the place-picker map, and cabs snapshots the
 * nearby-cab markers so two polls can be compared. Timed behaviour is reached by idling the main
 * looper, so the order of server changes and idles is what makes each assertion hold.
 */
package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.utilities.GetEncrypt;
import com.elsarix.gidicab_rider.views.CustomPickUpLocation.CustomPlacePickerActivity;
import com.elsarix.gidicab_rider.views.GetQuote.QuoteActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.LocationPicker.LocationPickerActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home map of a signed-in rider: position, saved places, nearby cabs, shortcuts, GPS check and
 * the coupon offer.
 */
public class HomeTest extends AppTestBase {

    /** On the map picker, once it shows where it opened: the map moved to a point, whose address it then shows. */
    static void moveMap(AppTestBase t, CustomPlacePickerActivity onMap, double lat, double lng, String address) {
        // First waits for any address to appear, so the picker has settled on where it opened
        // before the camera is moved away from that point.
        t.waitFor(() -> t.text(onMap, R.id.addressTV).length() > 0);
        // Moves the camera of the picker's own map, read from its googleMap field, instead of
        // dragging the view.
        AppTestBase.<GoogleMap>read(onMap, "googleMap").moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        // Matches by prefix because the picker can show a longer address than the name passed in,
        // as the full work address checked in the shortcuts test shows.
        t.waitFor(() -> t.text(onMap, R.id.addressTV).startsWith(address));
    }

    /**
     * Snapshots nearByCabsMarkers as marker tag to position. A repeated tag keeps only the last
     * marker's position, so the map's size counts distinct tags. Tests use it both to count cabs
     * and to spot one cab by its tag.
     */
    static Map<Object, LatLng> cabs(HomeActivity home) {
        Map<Object, LatLng> cabs = new HashMap<>();
        for (Marker marker : AppTestBase.<List<Marker>>read(home, "nearByCabsMarkers")) {
            cabs.put(marker.getTag(), marker.getPosition());
        }
        return cabs;
    }

    @Test
    public void homeShowsTheRiderAndNearbyCabsThatMoveAndGo() throws Exception {
        PreferenceManager pm = signIn();
        // The saved home is stored on the server before the screen opens, so the first load of
        // saved places already includes it.
        post("/android/Passenger/add_saved_place", "appkey", pm.getAppKey(true), "user_id", pm.getUserId(),
                "type", "home", "title", "", "address", "Ikeja City Mall", "latitude", "6.6142", "longitude", "3.3580");
        // The coupon offer is stored before openHome so that the screen finds it on start.
        pm.setCouponOffer("Welcome aboard", "Use WELCOME for 50% off");
        HomeActivity home = openHome();
        GoogleMap map = read(home, "map");
        // Six cab markers is the count this test expects the server to report near the rider at
        // start.
        waitFor(() -> cabs(home).size() == 6);
        assertEquals(View.GONE, home.findViewById(R.id.waitingGPSContainer).getVisibility());
        // The camera is centred on the rider's latitude, 6.6018, the same point the other rider
        // books from below.
        assertEquals(6.6018, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(15, map.getCameraPosition().zoom, 0.01);
        // The shortcut shows the label and the saved address on two lines, even though the title
        // was posted empty.
        assertEquals("Home\nIkeja City Mall", text(home, R.id.addHomeTV));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Use WELCOME for 50% off", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Showing the offer clears it, so it is not offered again.
        assertFalse(pm.hasCoupon());

        // another rider's driver accepts: that cab goes, the others move on the next poll
        server.addUser("+2348099999999", "secret2", "Bola", "Ade", "bola@example.com");
        // The second rider logs in straight through the server to get the token and user id that
        // bookjourney needs.
        JSONObject other = post("/android/Passenger/verify_login_password", "appkey", GetEncrypt.md5Encrypt(),
                "mobile", "+2348099999999", "password", "secret2");
        // driverAccept returns the id that is also used as the accepting cab's marker tag, so it
        // can be looked up in the cabs map.
        String busy = server.driverAccept(post("/android/Passenger/bookjourney", "appkey", other.getString("token"),
                "userid", other.getJSONObject("data").getString("user_id"), "cabtype", "1", "cash", "1", "from_latitude", "6.6018",
                "from_longitude", "3.3515", "to_latitude", "6.5710", "to_longitude", "3.3673").getJSONObject("data").getString("trip_id"));
        // Positions are taken before the next poll so that movement can be checked against them.
        Map<Object, LatLng> before = cabs(home);
        waitFor(() -> !cabs(home).containsKey(busy));
        assertEquals(5, cabs(home).size());
        // Advancing the clock six seconds lets the next periodic refresh of cab positions run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (Map.Entry<Object, LatLng> cab : cabs(home).entrySet()) {
            assertNotEquals(before.get(cab.getKey()), cab.getValue());
        }
        // Reads the markers held by the map itself, so the accepted cab's marker must have been
        // removed from the map and not only from the screen's list.
        assertEquals(5, AppTestBase.<List<?>>read(map, "markers").size());

        // a driver whose id is part of another's comes online; the screen lets go of its receivers when closed
        server.addDriver("DRV10");
        // The wait uses the exact key, so a cab whose id only contains DRV10 would not satisfy it.
        waitFor(() -> cabs(home).containsKey("DRV10"));
        closeAll();
        // After closeAll, no receiver for the reloadlanguage action may remain registered with the
        // application.
        assertFalse(shadowOf(home.getApplication()).hasReceiverForIntent(new Intent("reloadlanguage")));
    }

    @Test
    public void gpsOffOffersTheLocationSettings() throws Exception {
        signIn();
        // Both providers are turned off, so neither GPS nor network location is available when the
        // screen checks.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HomeActivity home = startHome();
        // Cast to the framework AlertDialog so the shadow can read its message and its buttons can
        // be clicked.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.yourgps_seems_to_be_disabled_do_you_want_to_enable_it), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click handler, which starts the settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void shortcutsGoHomeOrSaveWork() throws Exception {
        PreferenceManager pm = signIn();
        post("/android/Passenger/add_saved_place", "appkey", pm.getAppKey(true), "user_id", pm.getUserId(),
                "type", "home", "title", "", "address", "Ikeja City Mall", "latitude", "6.6142", "longitude", "3.3580");
        HomeActivity home = startHome();
        ActivityController<?> homeScreen = screens.get(0);
        // Tapping Where to before any location fix only shows a toast.
        click(home, R.id.whereToTV);
        assertEquals(home.getString(R.string.waiting_for_location), lastToast());
        // Supplying a fix at the rider's point hides the waiting-for-GPS panel.
        at(6.6018, 3.3515);
        waitFor(() -> home.findViewById(R.id.waitingGPSContainer).getVisibility() == View.GONE);

        View places = home.findViewById(R.id.morePlacesLayout);
        click(home, R.id.morePlacesIV);
        assertEquals(View.VISIBLE, places.getVisibility());
        View map = home.findViewById(R.id.mapFragment);
        // A down and an up event at the same point make a tap on the map, which should collapse
        // the places panel.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // 400 ms of idle time lets the panel finish hiding before its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, places.getVisibility());

        // a saved home: straight to the quote, once the saved places have come and no call is out
        waitFor(() -> pm.hasHomePlace() && !DrawerTest.busy(home));
        click(home, R.id.homeFab);
        // The quote is aimed at the saved home's latitude, 6.6142, passed as a string extra.
        Intent quote = nextIntent(QuoteActivity.class);
        assertEquals("6.6142", quote.getStringExtra("toLatitude"));
        assertEquals("Ikeja City Mall", text(home, R.id.whereToTV));

        // no work yet: picked on the map and saved, no quote
        click(home, R.id.morePlacesIV);
        click(home, R.id.addWorkTV);
        Intent pickerIntent = nextIntent(LocationPickerActivity.class);
        // Home is paused while the pickers are in front and resumed after the results come back,
        // following the real lifecycle.
        homeScreen.pause();
        LocationPickerActivity picker = open(LocationPickerActivity.class, pickerIntent);
        Intent mapIntent = nextIntent(CustomPlacePickerActivity.class);
        CustomPlacePickerActivity onMap = open(CustomPlacePickerActivity.class, mapIntent);
        moveMap(this, onMap, 6.4474, 3.4723, "Lekki Phase 1 Gate");
        click(onMap, R.id.confirmBT);
        // Results are handed back by hand: first map to picker, then, once the picker finishes,
        // picker to home.
        returnResult(picker, mapIntent, onMap);
        waitFor(picker::isFinishing);
        returnResult(home, pickerIntent, picker);
        homeScreen.resume();
        assertEquals("Work\nLekki Phase 1 Gate, Admiralty Way, Lekki Phase 1, Lagos", text(home, R.id.addWorkTV));
        // No further screen was started, so saving work did not lead on to a quote.
        assertEquals(null, shadowOf(home.getApplication()).peekNextStartedActivity());
    }
}
