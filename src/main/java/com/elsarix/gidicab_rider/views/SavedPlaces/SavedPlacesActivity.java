/*
 * Lists the rider's stored saved places below an "add place" row and drives adding new ones.
 * Tapping the add row opens the place picker. The picked point is resolved to an address through
 * GetAddress and passed to AddPlaceActivity, and the list is rebuilt from preferences when that
 * activity returns OK. In picker mode, tapping a saved place returns it serialised to the caller;
 * otherwise those taps do nothing.
 */
package com.elsarix.gidicab_rider.views.SavedPlaces;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.Address.GetAddress;
import com.elsarix.gidicab_rider.other.Address.GetAddressListener;
import com.elsarix.gidicab_rider.other.Address.PlaceItem;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.CustomPickUpLocation.CustomPlacePickerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedPlacesActivity extends CoreActivity implements SavedPlacesClickListener {

    /**
     * Separate request codes let onActivityResult tell a picker result from an add-place result.
     */
    private int REQUEST_PLACE_PICKER = 100, REQ_ADD_PLACE = 101;
    private boolean isFromPicker = false;

    private SavedPlacesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_places);

        Toolbar appToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(appToolbar);
        getSupportActionBar().setTitle(getString(R.string.choose_a_place));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utilities.setCustomTitleFont(context, appToolbar);

        // Read once here; it decides whether tapping a saved place returns it to the caller.
        isFromPicker = getIntent().getBooleanExtra("is_from_picker",false);

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        RecyclerView savedPlacesRV = findViewById(R.id.savedPlacesRV);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

        adapter = new SavedPlacesAdapter(context).setListener(this);

        savedPlacesRV.setLayoutManager(linearLayoutManager);

        savedPlacesRV.setAdapter(adapter);

        // First fill of the list from preferences; it runs again after each successful add.
        setSavedPlaces();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClickAddPlace() {
        startActivityForResult(new Intent(context, CustomPlacePickerActivity.class), REQUEST_PLACE_PICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked point is named in AddPlaceActivity; once that save succeeds the list reloads.
        if (requestCode == REQUEST_PLACE_PICKER && resultCode == RESULT_OK) {
            // Missing "lat" or "lon" extras default to 0.
            setLocationName(new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lon", 0)), data.getStringExtra("address"));
        } else if (requestCode == REQ_ADD_PLACE && resultCode == RESULT_OK) {
            setSavedPlaces();
        }
    }

    @Override
    public void onClickSavedPlaceItem(PlaceItem item) {

        // When not opened as a picker, saved-place taps are ignored.
        if (!isFromPicker)
            return;

        // Reuses the launching intent as the result, so the caller's original extras come back
        // along with the serialised item.
        Intent intent = getIntent();
        intent.putExtra("serialised_place_item", item.serialise());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Clears back to just the add row, then appends each stored entry. An entry that throws
     * JSONException is logged and skipped, so one bad entry does not empty the list.
     */
    private void setSavedPlaces() {
        JSONArray savedPlacesArray = preferenceManager.getSavedPlaces();

        adapter.clearList();

        for (int i = 0; i < savedPlacesArray.length(); i++) {

            try {
                JSONObject placeObject = savedPlacesArray.getJSONObject(i);

                PlaceItem placeItem = new PlaceItem(placeObject);

                adapter.addItem(placeItem);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void setLocationName(LatLng latLng, String address) {
        showProgressD();
        // The callback's address parameter shadows the picker's address, so AddPlaceActivity
        // receives the address GetAddress resolves. The progress dialog closes only in that
        // callback.
        new GetAddress(this, latLng, address).getAddress(new GetAddressListener() {
            @Override
            public void onGetAddress(String address) {
                hideProgressD();
                startAddPlaceActivity(latLng.latitude, latLng.longitude, address);
            }
        });
    }


    private void startAddPlaceActivity(double latitude, Double longitude, String address) {
        Intent intent = new Intent(context, AddPlaceActivity.class);
        // The keys match the extras AddPlaceActivity reads in initViews.
        intent.putExtra("place_lat", latitude);
        intent.putExtra("place_long", longitude);
        intent.putExtra("address", address);
        startActivityForResult(intent, REQ_ADD_PLACE);
    }

    @Override
    public void onBackPressed() {

        // The flag is returned only when the launcher marked the opening with
        // "click_from_homepage".
        if (getIntent().hasExtra("click_from_homepage")){
            Intent intent = new Intent();
            intent.putExtra("from_home_click", true);
            setResult(RESULT_OK, intent);
        }

        // setResult is called before super.onBackPressed finishes the activity, so the result
        // reaches the caller.
        super.onBackPressed();
    }
}
