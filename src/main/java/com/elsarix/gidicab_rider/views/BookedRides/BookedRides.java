/*
 * Shows the rider's booked rides. onCreate sets up the toolbar, the empty-state text and a
 * RecyclerView backed by a BookedRideAdapter, then builds the booking-history request only when a
 * connection is available. The response callback passes the data array to addToList, which turns
 * each entry into a BookedRideDataSet and appends it to the adapter, or shows the empty-state text
 * when the array is empty. A false status, an unreadable response or a request error all lead to
 * showExitDialog, which closes the activity once the user taps Ok. Back navigation is ignored
 * while the progress dialog is showing.
 */
package com.elsarix.gidicab_rider.views.BookedRides;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.ConnectionDetector;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Displays list of booked rides
public class BookedRides extends CoreActivity {
    private RecyclerView recyclerView;
    private TextView noTrips;
    /**
     * Holds the stored user id that the history request sends.
     */
    private SharedPreferences preferences;
    public BookedRideAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booked_rides);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Booked Rides");
        Utilities.setCustomTitleFont(BookedRides.this, toolbar);
        // Must be assigned before _getBookedRides runs, because the request parameters read the
        // user id from it.
        preferences = Utilities.getSharedPreference(BookedRides.this);
        noTrips = findViewById(R.id.no_trips_text_view);
        noTrips.setTypeface(MyApplication.openSansLight);


        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(BookedRides.this));
        // The adapter exists before the request is built, so addToList always has somewhere to
        // append rows.
        adapter = new BookedRideAdapter(BookedRides.this);
        recyclerView.setAdapter(adapter);

        // Call bookRides request
        if (ConnectionDetector.isConnected(BookedRides.this)) {
            _getBookedRides();
        } else {
            // With no connection no request is made and the list stays empty behind the error
            // dialog.
            ConnectionDetector.errorDialog(BookedRides.this);
        }

    }

    // Parse the list of booked rides and add to the recyclerview
    public void addToList(JSONArray data) {
        // An empty array hides the list and shows the empty-state text; any other length does the
        // reverse and fills the adapter.
        if (data.length() > 0) {
            noTrips.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            try {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    String dataTime = item.getString("from_date");
                    String uniqueId = item.getString("unique_id");
                    String rideFrom = item.getString("trip_from");
                    String rideTo = item.getString("trip_to");
                    String driverName = item.getString("driver_name");


                    // Index 0 holds the date and index 1 the time; both are null when from_date
                    // does not match the expected pattern.
                    String[] dateTimeSeperated = seperateDateTime(dataTime);
                    BookedRideDataSet curretRide;
                    // Stays empty for a ride with no driver, so the row then receives the string
                    // "{}".
                    JSONObject driverDetails = new JSONObject();

                    // Only rides with a driver name read driver_details; the route, trip id and
                    // raw date-time are copied into that object so one JSON string carries
                    // everything the row needs.
                    if (driverName.length() != 0) {
                        driverDetails = item.getJSONObject("driver_details");
                        driverDetails.put("ride_from", rideFrom);
                        driverDetails.put("ride_to", rideTo);
                        driverDetails.put("trip_id", uniqueId);
                        driverDetails.put("date_time", dataTime);
                    }
                    // The pins of the row open these; a coordinate that is not a number reads as 0,
                    // which the row shows as no location given.
                    curretRide = new BookedRideDataSet(dateTimeSeperated, rideFrom, rideTo, uniqueId, driverName, driverDetails.toString())
                            .setLatlng(new LatLng(item.optDouble("start_latitude", 0), item.optDouble("start_longitude", 0)),
                                    new LatLng(item.optDouble("end_latitude", 0), item.optDouble("end_longitude", 0)));
                    // Rows are appended to whatever the adapter already holds; nothing here clears
                    // it first.
                    adapter.add(curretRide);
                }
                // One notification after the loop redraws all the rows added above.
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                // A missing or mistyped field stops the loop at that entry; rows already appended
                // stay in the adapter, but the notification above is skipped.
                e.printStackTrace();
            }
        } else {
            noTrips.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }


    // Fetch list of booked rides
    private void _getBookedRides() {
        // The progress dialog also blocks back navigation until a callback hides it.
        showProgressD();
        Map<String, String> map = new HashMap<>();
        // Falls back to an empty user id when none is stored.
        map.put("userid", preferences.getString("user_id_prefs", ""));
        map.put("appkey", preferenceManager.getAppKey(true));

        CustomVolleyRequest request = new CustomVolleyRequest(BookedRides.this, "https://api.rideservice.example/android/Passenger/bookhistory", map, new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if (response.getBoolean("status")) {
                        addToList(response.getJSONArray("data"));
                    } else {

                        // The server's own message is shown, and dismissing it closes the screen.
                        showExitDialog(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // A response missing status, data or message is reported with the
                    // no-connection text.
                    showExitDialog(getString(R.string.no_internet_connection));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();

                showExitDialog(error);
            }
        });

    }

    // Show a message and exit the current activity when it is dismissed
    private void showExitDialog(String message) {
        // Declared final so the click listener below can dismiss this same dialog.
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(BookedRides.this);
        customAlertDialog.setMessage(message);
        customAlertDialog.setOkButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customAlertDialog.dismiss();
                // Finishing after the dismissal returns the user to the previous screen.
                BookedRides.this.finish();
            }
        });
        customAlertDialog.show();
    }

    // Split a date-time string into separate date and time strings
    private String[] seperateDateTime(String input) {
        String[] data = new String[2];
        // Expects "yyyy-MM-dd HH:mm:ss"; the time part "18:45:00", for example, becomes "18:45",
        // and the date is reordered to day-month-year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        try {
            Date date = simpleDateFormat.parse(input);
            data[0] = dateFormat.format(date);
            data[1] = timeFormat.format(date);
        } catch (ParseException e) {
            // The array is still returned, with both entries left null.
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up button goes through the same progress-dialog guard as the hardware back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a request is in progress, back presses are dropped.
        if (!isShowingProgerss())
            super.onBackPressed();
    }
}
