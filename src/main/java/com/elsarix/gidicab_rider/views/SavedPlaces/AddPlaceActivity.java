/*
 * Lets the rider give a name to a location chosen on the previous screen and saves it to the
 * server. The address and coordinates arrive as intent extras in initViews, and the Save button
 * stays disabled until the name field has text. A tap on Save runs validation, then _savePlaces
 * posts the place. On success it overwrites the locally stored saved, home and work entries with
 * whatever the response contains, returns RESULT_OK and finishes. Any failure shows a toast and
 * leaves the screen open.
 */
package com.elsarix.gidicab_rider.views.SavedPlaces;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.Address.PlaceItem;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPlaceActivity extends CoreActivity {

    private EditText nameET;
    private TextView addressTV;
    private Button saveBT;
    /**
     * Both start empty. address is replaced from the "address" extra in initViews, and name is
     * read from the field only when validation runs, then sent as the title.
     */
    private String address = "", name = "";
    private JSONArray savedPlacesArray = null;
    /**
     * Filled from the "place_lat" and "place_long" extras, which default to 0.0 when absent, and
     * unboxed into a LatLng when the request is built.
     */
    private Double placeLat, placeLong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_place);

        Toolbar appToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(appToolbar);
        getSupportActionBar().setTitle(R.string.save_place);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utilities.setCustomTitleFont(context, appToolbar);
        // Runs after setContentView because initViews looks up views in that layout.
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        address = getIntent().getStringExtra("address");
        placeLat  = getIntent().getDoubleExtra("place_lat", 0.0D);
        placeLong  = getIntent().getDoubleExtra("place_long", 0.0D);

        savedPlacesArray = new JSONArray();

        addressTV = findViewById(R.id.addressValueTV);
        nameET = findViewById(R.id.nameET);
        saveBT = findViewById(R.id.saveBT);

        addressTV.setTypeface(MyApplication.openSansRegular);
        nameET.setTypeface(MyApplication.openSansRegular);
        saveBT.setTypeface(MyApplication.openSansSemiBold);

        ((TextView) findViewById(R.id.nameTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.addressTV)).setTypeface(MyApplication.openSansRegular);

        addressTV.setText(address);

        // Starts disabled because the name field is empty when the screen opens.
        saveBT.setEnabled(false);

        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Follows the current length, so clearing the field disables the button again.
                if (s.length() == 0) {
                    saveBT.setEnabled(false);
                } else {
                    saveBT.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like the back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickSave(View view) {
        // When validation fails it has already shown its own error, so nothing else happens here.
        if (validation()) {
            _savePlaces();
        }
    }

    /**
     * Checks the name first, then the address. An empty name puts an error on the field and
     * focuses it; a name such as "Gym" with an empty address shows a toast instead. Only when both
     * are non-empty does it return true. It also stores the typed name for _savePlaces.
     */
    private boolean validation() {

        boolean status = false;

        name = nameET.getText().toString();

        if (name.length() == 0) {
            nameET.setError(getString(R.string.please_fill_name));
            nameET.requestFocus();
        } else if (address.length() == 0) {
            Toast.makeText(context, getString(R.string.please_select_destination), Toast.LENGTH_SHORT).show();
        } else {
            status = true;
        }

        return status;
    }


    private void savePlace() {
        savedPlacesArray = preferenceManager.getSavedPlaces();

        PlaceItem placeItem = new PlaceItem(name, address, placeLat, placeLong);

        try {
            JSONObject object = new JSONObject(placeItem.serialise());
            savedPlacesArray.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        preferenceManager.setSavedPlace(savedPlacesArray);

    }


    private void _savePlaces() {

        // The Maps LatLng constructor clamps latitude to [-90, 90] and wraps longitude into [-180,
        // 180), so the sent coordinates are normalised. Each one becomes text through string
        // concatenation, e.g. 6.5 becomes "6.5".
        LatLng latLng = new LatLng(placeLat, placeLong);

        HashMap<String, String> params = new HashMap<>();

        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("longitude", latLng.longitude + "");
        params.put("latitude", latLng.latitude + "");
        params.put("address", address);
        params.put("user_id", preferenceManager.getUserId());
        params.put("type", "saved");
        params.put("title", name);

        // Both callbacks below hide this dialog, so it never stays on screen after a reply or an
        // error.
        showProgressD();

        new CustomVolleyRequest(context, "https://rides.example/android/Passenger/add_saved_place", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    // A false status sends the server's "message" through this listener's own
                    // onVolleyError, which hides the dialog and shows the text.
                    if (response.getBoolean("status")) {

                        JSONObject data = response.getJSONObject("data");

                        // Each of "saved", "home" and "work" is optional. Only the keys present
                        // overwrite stored data; missing ones leave the previous values in place.
                        if (data.has("saved")) {
                            JSONArray savedArray = data.getJSONArray("saved");
                            preferenceManager.setSavedPlace(savedArray);
                        }
                        if (data.has("home")) {
                            JSONObject homeObject = data.getJSONObject("home");

                            // getString throws when a key is missing. The catch below then shows a
                            // generic error, but any section already written, such as "saved",
                            // stays stored.
                            String latitude = homeObject.getString("latitude");
                            String longitude = homeObject.getString("longitude");
                            String address = homeObject.getString("address");
                            String address_id = homeObject.getString("id");

                            preferenceManager.setHome(latitude, longitude, address, address_id);
                        }
                        if (data.has("work")) {
                            JSONObject workObject = data.getJSONObject("work");

                            String latitude = workObject.getString("latitude");
                            String longitude = workObject.getString("longitude");
                            String address = workObject.getString("address");
                            String address_id = workObject.getString("id");

                            preferenceManager.setWork(latitude, longitude, address, address_id);
                        }

                        // RESULT_OK tells the caller the save succeeded; SavedPlacesActivity
                        // reloads its list on this result.
                        setResult(RESULT_OK);

                        finish();
                    } else {
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });

    }

}
