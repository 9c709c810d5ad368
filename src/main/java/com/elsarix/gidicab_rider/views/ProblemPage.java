/*
 * Screen shown for a trip flagged as a problem. It clears the saved last-trip id, plays the
 * default notification sound and asks the server for the trip's cancellation details, keeping its
 * message panel hidden until the reply arrives. A reply with status true and type "complete" hands
 * off to RideCompleteActivity. Any other reply that parses reveals the panel, whose OK button
 * leads to HomeActivity. A null reply is treated as no connection and opens a dialog whose retry
 * button starts a fresh request task.
 */
package com.elsarix.gidicab_rider.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.utilities.JsonParser;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.RideCompleted.RideCompleteActivity;
import com.elsarix.gidicab_rider.views.RideCompleted.RideDetail;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProblemPage extends CoreActivity {

    private String tripId;
    private View contentProblemPage;
    /**
     * Cached so that the retry path in the task can choose the executor the same way onCreate
     * does.
     */
    int currentApiVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Sent to the server as "uniqueid" and also passed on to RideCompleteActivity.
        tripId = getIntent().getStringExtra("trip_id");
        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        TextView textViewProblem = findViewById(R.id.text_view_problem);
        Button buttonOk = findViewById(R.id.buttonOk);
        ImageView bgIv = findViewById(R.id.bgIv);


        // thumbnail(0.01f) first shows a copy at one percent of full size, then swaps in the full
        // background image.
        Glide.with(this)
                .load(R.drawable.bg_problem_page)
                .thumbnail(0.01f)
                .into(bgIv);

        contentProblemPage = findViewById(R.id.contentProblemPage);
        // Kept hidden so that nothing appears before the server decides whether this screen or the
        // ride-complete screen is shown.
        contentProblemPage.setVisibility(View.GONE);

        buttonOk.setTypeface(MyApplication.openSansLight);
        textViewProblem.setTypeface(MyApplication.openSansRegular);

        SharedPreferences mypref = getSharedPreferences("infiniteCabPassengerPreference", Context.MODE_PRIVATE);
        // Clear the stored trip id
        SharedPreferences.Editor edit = mypref.edit();
        edit.putString("infcablasttripid", "");
        // commit writes synchronously, so the stored value is replaced before the request below
        // starts.
        edit.commit();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is finished after starting home, so pressing back does not return
                // to this screen.
                Intent intent = new Intent(ProblemPage.this, HomeActivity.class);
                startActivity(intent);
                finish();

            }
        });


        /* Check whether the status of the trip is problem or not. */
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // executeOnExecutor with the thread pool runs the task in parallel instead of on the
            // default serial executor, which is available only from Honeycomb on. Older devices
            // fall back to execute.
            new GetTripCancelledTripDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetTripCancelledTripDetails().execute();
        }

        // Any failure to play the sound is caught and logged, so it cannot stop the screen from
        // loading.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    // Requests the details of the cancelled trip from the server
    private class GetTripCancelledTripDetails extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Each task instance builds its own dialog, parser and parameters in onPreExecute. Because
         * an AsyncTask can run only once, every retry needs a new instance.
         */
        private ProgressDialog progressDialog;
        private JsonParser jsonParser;
        private HashMap<String, String> params;

        // Shows the progress dialog and prepares the request parameters
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ProblemPage.this, -3);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            jsonParser = new JsonParser();

            params = new HashMap<>();
            params.put("appkey", preferenceManager.getAppKey(true));
            params.put("uniqueid", tripId);
            params.put("user_id",preferenceManager.getUserId());
        }

        // Runs the network call in the background
        @Override
        protected JSONObject doInBackground(Void... params) {
            // this.params is needed because the method's varargs parameter shadows the field of
            // the same name.
            return jsonParser.makeHttpRequest("https://rider-api.example/android/Passenger/getCanceledTripDetails", "POST", this.params);
        }

        // Updates the UI on the main thread with the result
        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // The dialog is dismissed before any branch, so every outcome removes it.
            progressDialog.dismiss();
            if (json != null) {
                try {
                    if (json.getBoolean("status")) {
                        // /**
                        // * type comes as complete means we should navigate to
                        // * RideCompleteActivity; for any other type we just show the page
                        // **/
                        if (json.getString("type").equalsIgnoreCase("complete")) {
                            Intent intent = new Intent(getApplicationContext(), RideCompleteActivity.class);
                            String serialisedRideDetails = RideDetail.getSerialisedRideDetails(json.getJSONObject("data"));

                            // The extras are added only when serialisation returns a value.
                            if (serialisedRideDetails != null) {
                                intent.putExtra("serialised_ride_details", serialisedRideDetails);
                                // The raw "data" JSON travels alongside the serialised form. Both
                                // extras are present, or neither is.
                                intent.putExtra("response_data", json.getJSONObject("data").toString());
                            }
                            // The trip id is added in every case, even when the ride details could
                            // not be serialised.
                            intent.putExtra("trip_id", tripId);
                            startActivity(intent);
                            finish();
                        } else {
                            contentProblemPage.setVisibility(View.VISIBLE);
                        }


                    } else {

                        // A reply with status false also shows the problem panel, just like a
                        // non-complete type.
                        contentProblemPage.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            } else {
                // if the response is null the network could not be reached; offer a retry
                final CustomAlertDialog alertDialog = new CustomAlertDialog(ProblemPage.this);
                alertDialog.setMessage(getString(R.string.no_internet_connection))
                        .setOkButton(getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                // Uses the version cached in onCreate to choose the same executor
                                // path as the first request.
                                if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                                    new GetTripCancelledTripDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new GetTripCancelledTripDetails().execute();
                                }
                            }
                        }).show();
            }
        }
    }

}
