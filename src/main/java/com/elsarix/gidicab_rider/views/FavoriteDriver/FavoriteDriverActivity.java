/*
 * Shows the rider's favourite drivers in a vertical list that is fetched from the server once,
 * when the screen is created. onCreate sets up the toolbar, builds the list and adapter, and then
 * posts the app key and user id. On a successful reply, each entry in the "data" array becomes a
 * FavoriteDriverItem that is appended to the adapter. A false status, a JSON parse failure and a
 * network error all end in the same non-cancelable message dialog, and each of these outcomes
 * hides the progress indicator that was shown before the request.
 */
package com.elsarix.gidicab_rider.views.FavoriteDriver;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields context and preferenceManager, and the methods showProgressD and hideProgressD, are
 * inherited from CoreActivity rather than declared here.
 */
public class FavoriteDriverActivity extends CoreActivity {

    private RecyclerView driversListRV;
    private FavoriteDriverAdapter adapter;
    /**
     * This view only gets its font in initViews.
     */
    private TextView nodataTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_driver);

        setSupportActionBar(findViewById(R.id.toolbar));
        // This does not return null because the toolbar was installed as the action bar on the
        // line above, so that call must stay first.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.favorite_drivers);

        // initViews must run before the request, because the reply callback calls addItem on the
        // adapter that initViews creates.
        initViews();
        _getFavoriteDrivers();
    }

    @Override
    protected void initViews() {
        super.initViews();

        driversListRV = findViewById(R.id.driversListRV);
        nodataTV = findViewById(R.id.nodataTV);
        // The adapter starts empty and is filled row by row as the reply is parsed.
        adapter = new FavoriteDriverAdapter(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        driversListRV.setAdapter(adapter);
        driversListRV.setLayoutManager(layoutManager);

        nodataTV.setTypeface(MyApplication.openSansRegular);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled like the system back button.
        if(item.getItemId() == android.R.id.home)
            onBackPressed();

        // The superclass result is returned even when the home item was handled above.
        return super.onOptionsItemSelected(item);
    }

    private void _getFavoriteDrivers() {

        HashMap<String, String> params = new HashMap<>();
        params.put("appkey",preferenceManager.getAppKey(true));
        params.put("user_id",preferenceManager.getUserId());

        // Every callback path below hides this indicator again.
        showProgressD();
        new CustomVolleyRequest(context, "https://api.rider-app.example/android/Passenger/get_favourite_driver_details", params).
                POST(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject response) {
                        hideProgressD();

                        try {
                            // When status is false, the server's "message" is shown through the
                            // same dialog used for network errors.
                            if (response.getBoolean("status")) {

                                JSONArray data = response.getJSONArray("data");
                                // A missing key in any element makes getString throw. For example,
                                // if element 2 of 3 lacks "mobile", driver 1 stays in the list and
                                // the generic error dialog appears.
                                for (int i=0;i<data.length();i++){
                                    JSONObject object = data.getJSONObject(i);
                                    String name = object.getString("name");
                                    String cabType = object.getString("cab_type");
                                    String cabNo = object.getString("cab_number");
                                    String mobile = object.getString("mobile");
                                    String imageUrl = object.getString("profile_pic");

                                    // Each addItem calls notifyDataSetChanged, so a reply with
                                    // three drivers refreshes the whole list three times.
                                    adapter.addItem(
                                            new FavoriteDriverItem(name, cabType, cabNo, mobile, imageUrl));
                                }
                            } else
                                onVolleyError(response.getString("message"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // This reuses the error path so the rider sees a generic message. As a
                            // result, hideProgressD runs a second time after the call at the start
                            // of onCompleteExecution.
                            onVolleyError(getString(R.string.internal_error_occurred));
                        }
                    }

                    @Override
                    public void onVolleyError(String error) {
                        // This is needed when the error comes straight from the request and
                        // onCompleteExecution never ran.
                        hideProgressD();

                        CustomAlertDialog dialog = new CustomAlertDialog(context);
                        dialog.setTitle("Message");
                        dialog.setMessage(error);
                        dialog.setCancelable(false);
                        dialog.setOkButton(getString(R.string.ok),null);
                        dialog.show();
                    }
                });

    }
}
