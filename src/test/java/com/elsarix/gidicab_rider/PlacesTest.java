/*
 * Exercises place storage from account settings (home, work and saved places), from the drawer
 * (favourite places and drivers) and from the location picker. Map picks go through
 * DrawerTest.pickOnMap, which in every test here ends on the ALLEN address. Each test then checks
 * the screen, the PreferenceManager copy or the server's records. Results between screens are
 * passed back by hand with receiveResult.
 */
package com.elsarix.gidicab_rider;

import static com.elsarix.gidicab_rider.DrawerTest.pickOnMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.other.Address.PlaceItem;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.AccountSettings.AccountSettingsActivtity;
import com.elsarix.gidicab_rider.views.FavoriteDriver.FavoriteDriverActivity;
import com.elsarix.gidicab_rider.views.FavouritePlaces.FavoritePlacesActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.LocationPicker.LocationPickerActivity;
import com.elsarix.gidicab_rider.views.SavedPlaces.AddPlaceActivity;
import com.elsarix.gidicab_rider.views.SavedPlaces.SavedPlacesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Home, work and saved places from account settings; favourite destinations and drivers from the drawer.
 */
public class PlacesTest extends AppTestBase {

    /**
     * The address every pickOnMap call in this class is expected to produce.
     */
    private static final String ALLEN = "Allen Avenue, Ikeja, Lagos, Nigeria";

    @Test
    public void homeAndWorkPickedOnTheMapThenDeleted() throws Exception {
        signIn();
        AccountSettingsActivtity settings = DrawerTest.accountSettings(this);
        DrawerTest.tapLink(settings.findViewById(R.id.homeTv));
        pickOnMap(this, settings);
        waitFor(() -> text(settings, R.id.homeTv).startsWith(ALLEN));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.deleteHomeBtn).getVisibility());
        // The picked home is also cached locally in PreferenceManager.
        assertEquals(ALLEN, new PreferenceManager(settings).getHome().address);

        DrawerTest.tapLink(settings.findViewById(R.id.workTv));
        pickOnMap(this, settings);
        waitFor(() -> text(settings, R.id.workTv).startsWith(ALLEN));

        click(settings, R.id.deleteHomeBtn);
        // Deleting home restores the add-home label and hides its delete button. Work is left as
        // it was.
        waitFor(() -> text(settings, R.id.homeTv).equals(settings.getString(R.string.add_home)));
        assertEquals(View.GONE, settings.findViewById(R.id.deleteHomeBtn).getVisibility());
        assertTrue(text(settings, R.id.workTv).startsWith(ALLEN));
        JSONObject places = post("/android/Passenger/get_saved_places", "appkey", new PreferenceManager(settings).getAppKey(true)).getJSONObject("data");
        // The server's saved places no longer have a home entry but keep work.
        assertFalse(places.has("home"));
        assertTrue(places.has("work"));
    }

    @Test
    public void savedPlacePickedNamedAndListed() throws Exception {
        PreferenceManager rider = signIn();
        // a place saved elsewhere without a position is left out
        post("/android/Passenger/add_saved_place", "appkey", rider.getAppKey(true), "type", "saved", "title", "Annex", "address", "Annex, Ikeja");
        AccountSettingsActivtity settings = DrawerTest.accountSettings(this);
        click(settings, R.id.placesTitleTV);
        SavedPlacesActivity saved = open(SavedPlacesActivity.class);
        RecyclerView list = saved.findViewById(R.id.savedPlacesRV);
        row(list, saved.getString(R.string.add_saved_place)).performClick();
        pickOnMap(this, saved);

        // After the map pick, the saved-places screen starts AddPlaceActivity carrying the picked
        // address.
        Intent started = nextIntent(AddPlaceActivity.class);
        AddPlaceActivity add = Robolectric.buildActivity(AddPlaceActivity.class, started).setup().get();
        assertEquals(ALLEN, text(add, R.id.addressValueTV));
        // Save stays disabled until a name is typed.
        assertFalse(add.findViewById(R.id.saveBT).isEnabled());
        type(add, R.id.nameET, "Gym");
        assertTrue(add.findViewById(R.id.saveBT).isEnabled());
        click(add, R.id.saveBT);
        waitFor(add::isFinishing);
        // The add screen's result is handed back to the list, which must then show the new place
        // by both its name and its address.
        shadowOf(saved).receiveResult(started, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertNotNull(row(list, "Gym"));
        assertNotNull(row(list, ALLEN));
        assertNull(row(list, "Annex"));
    }

    @Test
    public void favouriteDestinationsAddedReplacedAndLimited() throws Exception {
        PreferenceManager rider = signIn();
        HomeActivity home = openHome();
        // Drawer item 4 opens favourite places.
        DrawerTest.tapItem(this, home, 4);
        FavoritePlacesActivity favourites = open(FavoritePlacesActivity.class);
        // With no favourites yet, the empty-state text shows.
        waitFor(() -> favourites.findViewById(R.id.nodataTV).getVisibility() == View.VISIBLE);
        click(favourites, R.id.add_favorite_place_button);
        pickOnMap(this, favourites);
        RecyclerView list = favourites.findViewById(R.id.favPlaceRcv);
        waitFor(() -> row(list, ALLEN) != null);
        assertEquals(View.GONE, favourites.findViewById(R.id.nodataTV).getVisibility());

        row(list, ALLEN).findViewById(R.id.replaceIv).performClick();
        // Idling lets the replace tap start the picker before pickOnMap runs.
        shadowOf(Looper.getMainLooper()).idle();
        pickOnMap(this, favourites);
        waitFor(() -> !DrawerTest.busy(favourites) && row(list, ALLEN) != null);
        // Replacing changes the entry in place, so the count stays at one.
        assertEquals(1, list.getAdapter().getItemCount());

        // Four more favourites are added through the server with replace set to 0, which makes
        // five in all.
        for (int i = 0; i < 4; i++) {
            post("/android/Passenger/update_favourite_locations", "appkey", rider.getAppKey(true), "latitude", "6.45",
                    "longitude", "3.39", "title", "Place " + i, "replace", "0");
        }
        FavoritePlacesActivity full = Robolectric.buildActivity(FavoritePlacesActivity.class).setup().get();
        // A fresh screen hides the add button once five favourites exist, and lists all five.
        waitFor(() -> full.findViewById(R.id.add_favorite_place_button).getVisibility() == View.GONE);
        assertEquals(5, ((RecyclerView) full.findViewById(R.id.favPlaceRcv)).getAdapter().getItemCount());
    }

    @Test
    public void favouriteChosenFromTheLocationPicker() throws Exception {
        PreferenceManager rider = signIn();
        post("/android/Passenger/update_favourite_locations", "appkey", rider.getAppKey(true), "latitude", "6.5710",
                "longitude", "3.3673", "title", "Maryland Mall", "replace", "0");
        // Source position and address extras are given to the location picker, the way a caller
        // would.
        Intent intent = new Intent().putExtra("source_lat", 6.6018).putExtra("source_lon", 3.3515)
                .putExtra("source_address", "Allen Avenue, Ikeja, Lagos").putExtra("place_category", "");
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, intent).setup().get();
        click(picker, R.id.savedPlacesTV);
        Intent started = nextIntent(FavoritePlacesActivity.class);
        // The is_from_picker flag makes favourites return the chosen place to the picker instead
        // of handling it itself.
        assertTrue(started.getBooleanExtra("is_from_picker", false));
        FavoritePlacesActivity favourites = Robolectric.buildActivity(FavoritePlacesActivity.class, started).setup().get();
        RecyclerView list = favourites.findViewById(R.id.favPlaceRcv);
        waitFor(() -> row(list, "Maryland Mall") != null);
        row(list, "Maryland Mall").performClick();
        // Tapping a favourite finishes that screen at once with the place as its result.
        assertTrue(favourites.isFinishing());
        shadowOf(picker).receiveResult(started, shadowOf(favourites).getResultCode(), shadowOf(favourites).getResultIntent());
        assertTrue(picker.isFinishing());
        // The picker passes the choice on as JSON in dest_place_item, and it is read back here as
        // a PlaceItem.
        PlaceItem destination = new PlaceItem(new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("dest_place_item")));
        assertEquals("Maryland Mall", destination.address);
        assertEquals(6.5710, destination.latLng.latitude, 1e-6);
    }

    @Test
    public void favouriteDriversAreTheDriversRatedHigh() throws Exception {
        // A trip with a driver is booked first. Before any rating, the favourite drivers screen
        // shows only its empty message.
        String trip = TripTest.bookTrip(this, true, "cash");
        PreferenceManager rider = new PreferenceManager(org.robolectric.RuntimeEnvironment.getApplication());
        FavoriteDriverActivity none = Robolectric.buildActivity(FavoriteDriverActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && "Drivers you rate 4 stars or more will appear here".equals(dialogText(R.id.message_text_view)));
        none.finish();

        // The trip is completed and rated 5, above the 4-star threshold, so its driver becomes a
        // favourite.
        server.driverStatus(trip, "COMPLETED");
        post("/android/Passenger/ratedriver", "appkey", rider.getAppKey(true), "trip_id", trip, "rate", "5", "comment", "");
        HomeActivity home = openHome();
        // Drawer item 5 opens favourite drivers.
        DrawerTest.tapItem(this, home, 5);
        FavoriteDriverActivity drivers = open(FavoriteDriverActivity.class);
        RecyclerView list = drivers.findViewById(R.id.driversListRV);
        // Waits until both the adapter count and the laid-out rows are one, so the row's views
        // exist before they are read.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        // The row's cab type line ends with Mini, the cab type of the booked trip.
        assertTrue(((android.widget.TextView) list.getChildAt(0).findViewById(R.id.cabTypeTV)).getText().toString().endsWith(": Mini"));
    }
}
