/*
 * Lists the rider's booked rides and lets the rider cancel one. When the view is created the
 * booking history is fetched once, a successful response is turned row by row into list items by
 * addToList, and any failure ends as a short toast. The adapter reports a cancel tap back through
 * onCancelBookedTrip, which sends the cancel request and, on success, removes that row by its
 * position. The context, preference manager and progress helpers used here come from CoreFragment.
 */
package com.elsarix.gidicab_rider.views.YourTrips.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.views.BookedRides.BookedRideAdapter;
import com.elsarix.gidicab_rider.views.BookedRides.BookedRideDataSet;
import com.elsarix.gidicab_rider.views.BookedRides.BookedRideListener;
import com.elsarix.gidicab_rider.views.Core.CoreFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpcomingFragment extends CoreFragment implements BookedRideListener {

    private RecyclerView recyclerView;
    /**
     * Replaced with a new, empty adapter each time the view is created, so rows from an earlier
     * view are not kept.
     */
    public BookedRideAdapter adapter;
    private TextView noTripsTV;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upcoming, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadData(view);
    }

    /**
     * Starts with the no-trips text hidden and a fresh adapter that reports cancel taps to this
     * fragment, then asks for the rides.
     */
    private void loadData(View view) {
        noTripsTV = view.findViewById(R.id.no_trips_text_view);
        noTripsTV.setVisibility(View.GONE);
        noTripsTV.setTypeface(MyApplication.openSansLight);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new BookedRideAdapter(context).setListener(this);
        recyclerView.setAdapter(adapter);
        _getBookedRides();
    }

    /**
     * Calling 'bookhistory' API to get list of all the booked rides by the user.
     */
    private void _getBookedRides() {

        showProgress();
        Map<String, String> params = new HashMap<>();
        params.put("userid", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));

        new CustomVolleyRequest(context, "https://app.backend.example/android/Passenger/bookhistory", params, new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject jsonObject) {
                // Progress is hidden before the isAdded check, so it happens even when the
                // response is dropped.
                hideProgress();
                if (!isAdded()) return;
                try {
                    if (jsonObject.getBoolean("status")) {
                        addToList(jsonObject.getJSONArray("data"));
                    } else {
                        // A false status and a malformed response both reuse onVolleyError, which
                        // hides progress again and shows a toast; a parse failure shows the
                        // no-connection text instead of a server message.
                        onVolleyError(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.no_internet_connection));

                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgress();
                // Every failure for the list ends here: the list stays as it was and nothing is
                // retried.
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Called after successful API calling 'bookhistory'.
     *
     * @param jsonArray list of JSONObject.
     */
    public void addToList(JSONArray jsonArray) {
        // An empty array shows the no-trips text in place of the list; a non-empty one makes the
        // list visible again.
        if (jsonArray.length() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);

                    String fromDate = obj.getString("from_date");
                    String uniqueID = obj.getString("unique_id");
                    String tripFrom = obj.getString("trip_from");
                    String trpTo = obj.getString("trip_to");
                    String driverName = obj.getString("driver_name");
                    // Gives the date and the time as two strings, e.g. "2019-05-20 22:00:00"
                    // becomes "20-05-2019" and "22:00".
                    String[] dateTimeStr = seperateDateTime(fromDate);

                    // Coordinates arrive as strings; an empty or non-numeric one reads as 0, which
                    // the row shows as no location given.
                    double startLatitude = obj.optDouble("start_latitude", 0);
                    double startLongitude = obj.optDouble("start_longitude", 0);
                    LatLng startLatLng = new LatLng(startLatitude, startLongitude);

                    double endLatitude = obj.optDouble("end_latitude", 0);
                    double endLongitude = obj.optDouble("end_longitude", 0);
                    LatLng endLatLng = new LatLng(endLatitude, endLongitude);


                    // A ride with no driver name yet carries "{}" as its driver text; otherwise
                    // the server's driver_details object, which must then be present, is extended
                    // in place with the route, trip id and start time.
                    JSONObject driverObject = new JSONObject();
                    if (driverName.length() != 0) {
                        driverObject = obj.getJSONObject("driver_details");
                        driverObject.put("ride_from", tripFrom);
                        driverObject.put("ride_to", trpTo);
                        driverObject.put("trip_id", uniqueID);
                        driverObject.put("date_time", fromDate);
                    }

                    // setLatlng is chained onto the new item before it is added, so every row
                    // carries both points.
                    BookedRideDataSet item = new BookedRideDataSet(dateTimeStr, tripFrom, trpTo, uniqueID, driverName, driverObject.toString())
                            .setLatlng(startLatLng, endLatLng);
                    adapter.add(item);
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                // A missing key stops the loop: rows already added stay in the adapter, the rest
                // of the array is skipped, and the error is only logged.
                e.printStackTrace();
            }
        }else{
            noTripsTV.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        }
    }

    /**
     * Splitting date and time as per requirements.
     * And returning an array of Strings
     *
     * @param dateTimeStr is string of date.
     * @return [0]- eg:20-05-2019
     * [1]- eg:22:00.
     */
    private String[] seperateDateTime(String dateTimeStr) {
        String[] dateTimeArr = new String[2];

        // Parsing and formatting use the same default time zone, so the clock time is kept as
        // sent; a ParseException leaves both entries null.
        SimpleDateFormat dateFormatInit = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        try {
            Date date = dateFormatInit.parse(dateTimeStr);
            dateTimeArr[0] = dateFormat.format(date);
            dateTimeArr[1] = timeFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateTimeArr;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


    }

    /**
     * Calling API to cancel trip.
     *
     * @param tripId  is unique id of the trip to cancel.
     * @param position is position of the individual list item which is clicked . This will be used for removing item from the list after trip cancelled.
     */
    private void _cancelTrip(String tripId, int position) {
        // The position is the one the row had when cancel was tapped and is used unchanged when
        // the success response arrives.
        showProgress();
        Map<String, String> params = new HashMap<>();
        params.put("userid", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("tripid", tripId);

        new CustomVolleyRequest(context, "https://app.backend.example/android/Passenger/tripcancel", params, new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject jsonObject) {
                hideProgress();
                if (!isAdded()) return;
                try {
                    if (jsonObject.getBoolean("status")) {
                        // Only a true status removes the row; a false one shows the server's
                        // message and leaves the list unchanged.
                        adapter.remove(position);
                        Toast.makeText(context, R.string.trip_cancelled_successfully, Toast.LENGTH_SHORT).show();
                    } else {
                        onVolleyError(jsonObject.getString("message"));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.no_internet_connection));

                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgress();
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Override function of BookedRideListener
     * Called to cancel the trip
     */
    @Override
    public void onCancelBookedTrip(String tripId, int position) {
        _cancelTrip(tripId, position);
    }

}
