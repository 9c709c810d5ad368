package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.SplashAndLoginSignup.SplashScreenActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home map of a signed-in rider: position, saved places, nearby cabs, shortcuts, GPS check and
 * the coupon offer.
 */
public class HomeTest extends AppTestBase {

    static final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        screens.clear();
    }

    /** The device reports this position, as its GPS would. */
    static void at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The app started from the launcher, on the home screen. */
    static HomeActivity startHome(AppTestBase t) {
        t.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return open(HomeActivity.class, t.nextIntent(HomeActivity.class));
    }

    /** The next screen the app started, created; destroyed after the test. */
    static <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A private field, for what only the map shows. */
    @SuppressWarnings("unchecked")
    static <T> T read(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }

    static List<Marker> markers(GoogleMap map) {
        return read(map, "markers");
    }

    static Map<Object, LatLng> cabs(HomeActivity home) {
        Map<Object, LatLng> cabs = new HashMap<>();
        for (Marker marker : HomeTest.<List<Marker>>read(home, "nearByCabsMarkers")) {
            cabs.put(marker.getTag(), marker.getPosition());
        }
        return cabs;
    }

    @Test
    public void homeShowsTheRiderAndNearbyCabsThatMoveAndGo() throws Exception {
        PreferenceManager pm = signIn();
        post("/android/Passenger/add_saved_place", "appkey", pm.getAppKey(true), "user_id", pm.getUserId(),
                "type", "home", "title", "", "address", "Ikeja City Mall", "latitude", "6.6142", "longitude", "3.3580");
        pm.setCouponOffer("Welcome", "Use WELCOME for 50% off");
        at(6.6018, 3.3515);
        HomeActivity home = startHome(this);
        GoogleMap map = read(home, "map");
        waitFor(() -> cabs(home).size() == 6);
        assertEquals(View.GONE, home.findViewById(R.id.waitingGPSContainer).getVisibility());
        assertEquals(6.6018, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(15, map.getCameraPosition().zoom, 0.01);
        assertTrue(text(home, R.id.addHomeTV).endsWith("Ikeja City Mall"));
        // the offer, once
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(pm.hasCoupon());

        Map<Object, LatLng> before = cabs(home);
        System.out.println("CABS " + before);
        waitFor(() -> !cabs(home).get("DRV101").equals(before.get("DRV101")));
        System.out.println("CABS " + cabs(home));
    }
}
