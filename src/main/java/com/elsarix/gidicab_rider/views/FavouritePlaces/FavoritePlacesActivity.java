/*
 * Lists the rider's saved favourite destinations and lets the rider add a new one or replace an
 * existing one through a place picker. _getPlaces posts the app key and user id, rebuilds the
 * adapter list from the reply and hides the add button once the server's limit is reached. The add
 * button sets replace to "0", while a row's replace icon stores that row's id. Either way, the
 * picker result goes through setLocation to resolve an address and then through _saveLocation,
 * which sends the replace value and reloads the list on success. When the screen is opened with
 * is_from_picker, tapping a row returns that place to the caller and closes the screen.
 */
package com.elsarix.gidicab_rider.views.FavouritePlaces;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.Database.CabDatabase;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.Address.GetAddress;
import com.elsarix.gidicab_rider.other.Address.GetAddressListener;
import com.elsarix.gidicab_rider.other.Address.PlaceItem;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomProgressDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.ConnectionDetector;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.CustomPickUpLocation.CustomPlacePickerActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritePlacesActivity extends CoreActivity implements FavoriteDestinationListener{

    /**
     * _getPlaces hides this button once the number of saved places reaches totalLimit.
     */
    private Button addPlace;
    private FavouritePlacesAdapter favoritePlaceAdapter;
    ImageView nodataicon;
    private TextView nodataTV, nodatatitleTV;
    /**
     * onActivityResult matches this request code to recognise the picker's reply.
     */
    private int REQUEST_PLACE_PICKER = 1;
    /**
     * This is assigned in onCreate before _getPlaces runs, because the request reads the app key
     * and user id from it.
     */
    private PreferenceManager preferenceManager;
    // "0" adds a new place, otherwise holds the id of the place being replaced
    private String replace = "0";
    /**
     * This is the server's "limit" on saved places. It stays 0 until the first successful reply.
     */
    private int totalLimit = 0;
    /**
     * This flag decides whether tapping a row returns a result or does nothing.
     */
    private boolean isFromPicker = false;
    int currentApiVersion, placeFor = 0;
    /**
     * This dialog is separate from showProgressD. It covers the address lookup, and back presses
     * are ignored while it is showing.
     */
    private CustomProgressDialog progressDialog;
    CabDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_places);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.favorite_destinations));

        Utilities.setCustomTitleFont(this, toolbar);

        isFromPicker = getIntent().getBooleanExtra("is_from_picker", false);
        // The dialog is bound to the layout's root view.
        progressDialog = new CustomProgressDialog(this, findViewById(R.id.rootView));
        preferenceManager = new PreferenceManager(this);

        currentApiVersion =  Build.VERSION.SDK_INT;
        database = new CabDatabase(this);
        addPlace     =   findViewById(R.id.add_favorite_place_button);
        RecyclerView favPlaceRcv     =   findViewById(R.id.favPlaceRcv);

        nodataTV = findViewById(R.id.nodataTV);
        nodatatitleTV = findViewById(R.id.nodatatitleTV);
        nodataicon = findViewById(R.id.nodata_icon);
        Utilities.setFonts(MyApplication.openSansSemiBold,nodatatitleTV);
        Utilities.setFonts(MyApplication.openSansRegular,addPlace, nodataTV);

        favPlaceRcv.setLayoutManager(new LinearLayoutManager(this));
        favoritePlaceAdapter = new FavouritePlacesAdapter(this);
        // Rows call back into this activity through this listener for replace taps and item taps.
        favoritePlaceAdapter.setListener(this);
        favPlaceRcv.setAdapter(favoritePlaceAdapter);

        addPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting replace keeps an earlier replace target from being overwritten when
                // the rider actually wants to add a new place.
                replace="0";
                openPlacePicker();
            }
        });

        _getPlaces();
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    private void openPlacePicker() {
        placeFor = 0;
        // When offline, only the error dialog appears, the picker is not opened and replace keeps
        // its current value.
        if (!ConnectionDetector.isConnectedOrConnecting(this)){
            ConnectionDetector.errorDialog(this);
            return;
        }


        Intent intent = new Intent(this, CustomPlacePickerActivity.class);
        // The chosen place comes back through onActivityResult under REQUEST_PLACE_PICKER.
        startActivityForResult(intent, REQUEST_PLACE_PICKER);



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the whole list from the server and replaces the rows currently shown. This runs both
     * at startup and after every successful save.
     */
    private void _getPlaces() {

        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());

        showProgressD();

        showProgressD();
        new CustomVolleyRequest(context, "https://api.rider-app.example/android/Passenger/get_favourite_locations", params).
                POST(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject response) {
                        hideProgressD();

                        try {
                            if (response.getBoolean("status")) {
                                // getInt throws if "limit" is missing, which sends control to the
                                // catch block before any row is changed.
                                totalLimit = response.getInt("limit");
                                JSONArray data = response.getJSONArray("data");
                                // Clearing first lets the reload after a save rebuild the list
                                // instead of appending duplicate rows.
                                favoritePlaceAdapter.getDataList().clear();
                                favoritePlaceAdapter.notifyDataSetChanged();
                                // If an element lacks a key, the catch block only prints the stack
                                // trace, so the rows parsed before it stay on screen and no dialog
                                // appears.
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject dataItem = data.getJSONObject(i);
                                    String id = dataItem.getString("id");
                                    String title = dataItem.getString("title");
                                    String date = dataItem.getString("date");
                                    double lat = dataItem.getDouble("latitude");
                                    double lon = dataItem.getDouble("longitude");


                                    FavouritePlaceItem item = new FavouritePlaceItem(id, title, lat, lon);
                                    // The date is not a constructor argument, so it is attached
                                    // separately and later shown in the row's date label.
                                    item.setDate(date);
                                    favoritePlaceAdapter.addItem(item);
                                }
                                // For example, with a limit of 3 and three saved places, the add
                                // button disappears. With a limit of 0, the button is hidden even
                                // when the list is empty.
                                if(data.length()>=totalLimit){
                                    addPlace.setVisibility(View.GONE);
                                }
                                // The empty-state title, text and icon appear together only when
                                // the server returns no places.
                                if(data.length()==0){
                                    nodataTV.setVisibility(View.VISIBLE);
                                    nodatatitleTV.setVisibility(View.VISIBLE);
                                    nodataicon.setVisibility(View.VISIBLE);
                                }else{
                                    nodataTV.setVisibility(View.GONE);
                                    nodatatitleTV.setVisibility(View.GONE);
                                    nodataicon.setVisibility(View.GONE);
                                }

                            } else
                                onVolleyError(response.getString("message"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onVolleyError(String error) {
                        hideProgressD();

                        CustomAlertDialog dialog = new CustomAlertDialog(context);
                        dialog.setTitle("Message");
                        dialog.setMessage(error);
                        dialog.setCancelable(false);
                        dialog.setOkButton(getString(R.string.ok), null);
                        dialog.show();
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful picker result is handled here. A cancelled picker or any other request
        // goes to the superclass.
        if (requestCode==REQUEST_PLACE_PICKER&&resultCode==RESULT_OK){

            // If the picker sends no coordinate extras, the value defaults to 0.
            Double lat = data.getDoubleExtra("lat", 0);
            Double lon = data.getDoubleExtra("lon", 0);
            String address = data.getStringExtra("address");

            setLocation(new LatLng(lat, lon), address);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Sends the coordinates, the resolved title and the current replace value. On success it calls
     * _getPlaces, so the screen shows the server's updated list rather than a locally edited one.
     */
    private void _saveLocation(LatLng latLng, String title) {
        Map<String, String> params = new HashMap<>();
        params.put("appkey",preferenceManager.getAppKey(true));
        params.put("user_id",preferenceManager.getUserId());
        params.put("latitude", String.valueOf(latLng.latitude));
        params.put("longitude", String.valueOf(latLng.longitude));
        params.put("title", title);
        params.put("replace", replace);

        showProgressD();
        new CustomVolleyRequest(context,"https://api.rider-app.example/android/Passenger/update_favourite_locations",params).POST(
                new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject response) {
                        hideProgressD();
                        try {
                            if (response.getBoolean("status")){
                                _getPlaces();
                            } else
                                onVolleyError(response.getString("message"));
                        } catch (JSONException e) {
                            // A malformed reply falls back to the generic internal-error message
                            // through onVolleyError.
                            onVolleyError(getString(R.string.internal_error_occurred));
                        }
                    }

                    @Override
                    public void onVolleyError(String error) {
                        hideProgressD();

                        // The activity is named explicitly because inside this anonymous listener,
                        // this refers to the listener.
                        CustomAlertDialog dialog = new CustomAlertDialog(FavoritePlacesActivity.this);
                        dialog.setMessage(error);
                        dialog.setOkButton(getString(R.string.ok), null);
                        dialog.show();
                    }
                });
    }

    /**
     * Resolves an address for the picked point before saving. The picker's own address string is
     * passed to GetAddress, and the text it reports becomes the saved title.
     */
    private void setLocation(final LatLng latLng, String address) {
        progressDialog.show();
        new GetAddress(this, latLng, address).getAddress(new GetAddressListener() {
            @Override
            public void onGetAddress(String addressText) {
                // The lookup dialog is hidden first because _saveLocation shows its own progress
                // indicator.
                progressDialog.hide();
                _saveLocation(latLng, addressText);
            }
        });
    }

    @Override
    public void onReplace(int position) {
        // This stores the tapped row's id, so the next save replaces that place. If the picker is
        // cancelled, the id stays stored until the add button resets replace to "0".
        replace = favoritePlaceAdapter.getDataList().get(position).getId();
        openPlacePicker();
    }

    @Override
    public void onClickPlaceItem(FavouritePlaceItem item) {

        // Row taps are ignored unless this screen was opened to choose a place.
        if(!isFromPicker) return;

        // The coordinates are turned into strings by concatenating them with an empty string.
        PlaceItem result = new PlaceItem(""+item.getLatitude(),""+item.getLongitude(), item.getAddress());
        // Reusing the launching intent sends its original extras back to the caller together with
        // the serialised place.
        Intent intent = getIntent();
        intent.putExtra("serialised_place_item",result.serialise());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back presses are ignored while the address lookup dialog is showing, so the pending save
        // is not interrupted.
        if(progressDialog.isShowing()) return;

        // When the screen was opened from the home page, the caller gets RESULT_OK with
        // from_home_click, and super then closes the activity.
        if(getIntent().hasExtra("click_from_homepage")){
            Intent intent = new Intent();
            intent.putExtra("from_home_click",true);
            setResult(RESULT_OK,intent);
        }

        super.onBackPressed();
    }
}
