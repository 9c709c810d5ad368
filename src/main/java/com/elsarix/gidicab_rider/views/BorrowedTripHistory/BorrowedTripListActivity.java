/*
 * Lists trips the rider took on borrowed credit. onCreate sets up the toolbar, runs initViews to
 * connect the RecyclerView to a new BorrowTripAdapter, and then posts one request for up to 60
 * history entries from offset 0. Each entry in the response becomes a BorrowTripItem added to the
 * adapter; an empty array shows the no-data text instead. A false status or an unreadable response
 * is passed into onVolleyError, which shows a dialog that cannot be cancelled, and the activity
 * does not finish itself afterwards.
 */
package com.elsarix.gidicab_rider.views.BorrowedTripHistory;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowedTripListActivity extends CoreActivity {

    private TextView noDataTV;
    private RecyclerView borrowedListRV;
    private BorrowTripAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrowed_trip_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.brorrowed_Trips));
        Utilities.setCustomTitleFont(context, toolbar);
        // initViews must run first, because the response callback writes into the adapter it
        // creates.
        initViews();
        _getBorrowedTripHistory();
    }

    @Override
    protected void initViews() {
        // The parent setup runs before this screen's own views are looked up.
        super.initViews();
        noDataTV = findViewById(R.id.nodataTV);
        borrowedListRV = findViewById(R.id.borrowedListRV);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        borrowedListRV.setLayoutManager(layoutManager);
        adapter = new BorrowTripAdapter(context);
        borrowedListRV.setAdapter(adapter);
        noDataTV.setTypeface(MyApplication.openSansRegular);
    }


    public void _getBorrowedTripHistory() {

        HashMap<String, String> params = new HashMap<>();
        // One fixed page is fetched: at most 60 trips from the start of the history, with no
        // further paging.
        params.put("limit", "60");
        params.put("offset", "0");
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());

        // Hidden again in both callbacks; a non-success response passes through onVolleyError and
        // hides it a second time.
        showProgressD();
        CustomVolleyRequest request = new CustomVolleyRequest(context, "https://api.rideservice.example/android/Passenger/borrow_ride_history", params);
        request.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if (response.getBoolean("status")) {
                        JSONArray data = response.getJSONArray("data");

                        if (data.length() > 0) {

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject jsonObject = data.getJSONObject(i);

                                String id = jsonObject.getString("unique_id");
                                String date = Utilities.getFormatedDate(jsonObject.getString("start_time"));
                                // The fare and borrow status arrive as strings and are parsed
                                // here; the status later selects the paid or unpaid row style in
                                // the adapter.
                                float amount = Float.parseFloat(jsonObject.getString("total_fare"));
                                int status = Integer.parseInt(jsonObject.getString("borrow_status"));

                                String directions = jsonObject.getString("direction");
                                // The full JSON object is kept so a tap can pass it to the detail
                                // screen.
                                BorrowTripItem item = new BorrowTripItem(id, date, amount, status, jsonObject, directions);
                                adapter.addItem(item);
                            }
                            // A single notification after the loop shows all the appended rows.
                            adapter.notifyDataSetChanged();
                        }else {
                            // Only the no-data text is made visible; the RecyclerView's visibility
                            // is left as the layout sets it.
                            noDataTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Server-side failures reuse the error path, so the user sees the same
                        // dialog with the server's message.
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any missing or mistyped field reports a generic internal-error text instead
                    // of the raw exception.
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                final CustomAlertDialog dialog = new CustomAlertDialog(context);
                dialog.setMessage(error);
                // Since the dialog cannot be cancelled, the user has to press Ok to close it.
                dialog.setCancelable(false);
                dialog.setOkButton(getString(R.string.ok), null);
                dialog.show();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The Up button behaves like the back key; the parent's handler still runs and its
            // result is returned.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
