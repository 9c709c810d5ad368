/*
 * Shows a waiting screen while a ride request is sent, then returns a result to the calling
 * activity. onCreate starts a three-minute countdown on CircularProgressView, registers two
 * broadcast receivers and posts the trip request. The server reply, an accept or trip-started
 * broadcast, a successful user cancel, and the countdown nearing zero all end in setRequestResult.
 * That method stops the countdown, shows success or error on the view, and 500 ms later sets
 * RESULT_OK or RESULT_CANCELED and finishes.
 */
package com.elsarix.gidicab_rider.views.RideRequest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestingActivity extends CoreActivity implements CircularProgressView.InteractionListener {

    private CircularProgressView progressView;
    private TextView connectingDriverTV;
    private View cancelButton;
    /**
     * Stops the slide-out animation from restarting; reset to false when a cancel request fails so
     * the button can be used again.
     */
    private boolean isCancelButtonHidden = false;
    private ProgressAnimation progressAnimation;
    private PreferenceManager preferenceManager;
    /**
     * Taken from the trip_id extra and left null when the extra is absent, in which case the
     * accept receiver does not filter by trip.
     */
    private String tripID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesting);
        setSupportActionBar(findViewById(R.id.toolbar));
        preferenceManager = new PreferenceManager(this);
        Intent intent = getIntent();
        if (intent.hasExtra("trip_id"))
            tripID = intent.getStringExtra("trip_id");
        int driverCount = 0;
        if (intent.hasExtra("driver_count")) {
            // driver_count arrives as a string; a value that is not a decimal integer makes
            // parseInt throw NumberFormatException and onCreate fails.
            driverCount = Integer.parseInt(intent.getStringExtra("driver_count"));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ActivityCompat.getColor(this, R.color.colorAccent));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        progressView = findViewById(R.id.progressView);
        connectingDriverTV = findViewById(R.id.connectingDriverTV);
        cancelButton = findViewById(R.id.cancelButton);
        ImageView gifIv = findViewById(R.id.gifIv);
        Glide.with(this).asGif().load(R.drawable.anim_logo_black).into(gifIv);


        connectingDriverTV.setTypeface(MyApplication.openSansRegular);
        // The rerequest extra takes precedence over any driver count; otherwise 0 drivers gets the
        // generic text, 1 the singular form and more the plural form with the count.
        if (intent.hasExtra("rerequest")) {
            connectingDriverTV.setText(getString(R.string.oops_your_driver_cancelled_we_are_reconnecting_you_to_another_driver));
        } else if (driverCount == 0) {
            connectingDriverTV.setText(getString(R.string.connecting_to_driver));
        } else if (driverCount == 1) {
            connectingDriverTV.setText(getString(R.string.connecting_to_s_driver, driverCount));
        } else {
            connectingDriverTV.setText(getString(R.string.connecting_to_s_drivers, driverCount));
        }
        progressAnimation = new ProgressAnimation(progressView);
        // 180000 ms gives a 180-second countdown. With the linear interpolator the rounded counter
        // drops below 6 once under 5.5 s remain, about 174.5 s in, which fires onCancelTimeOut.
        progressAnimation.setDuration(180000);
        progressAnimation.setInterpolator(new LinearInterpolator());
        progressView.startAnimation(progressAnimation);
        // The listener's callbacks are empty; setRequestResult detaches it before cancelling the
        // animation.
        progressAnimation.setAnimationListener(progressListener);
        progressView.setInteractionListener(this);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickRequestCancel(cancelButton);
            }
        });
        // Both receivers are registered as not exported, so broadcasts from other apps do not
        // reach them; onDestroy unregisters them.
        ContextCompat.registerReceiver(this, requestAcceptedExecutions, new IntentFilter("ride_accept_gcm?."), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, tripStartedReceiver, new IntentFilter("trip.started.gidicab"), ContextCompat.RECEIVER_NOT_EXPORTED);
        _triggerBook();
    }

    /**
     * Slides the button away and posts the cancel request; if that request fails, onVolleyError
     * brings the button back.
     */
    public void onClickRequestCancel(View view) {
        hideCancelButton();
        _requestCancel();
    }

    private void hideCancelButton() {
        if (!isCancelButtonHidden) {
            isCancelButtonHidden = true;
            // Moves the button down by twice its own height over 300 ms; fillAfter keeps it drawn
            // at the end position instead of snapping back.
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 2f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            cancelButton.startAnimation(animation);
        }
    }


    @Override
    public void onCancelTimeOut() {
        hideCancelButton();
        setRequestResult(true, getString(R.string.unable_to_fetch_nearby_drivers_please_try_again),false);

    }

    /**
     * Each outcome passes through here. The animation listener is cleared and the animation
     * cancelled first so the countdown stops updating the view, then the view shows its final
     * state, and the 500 ms delay lets that state be seen before finish.
     */
    private void setRequestResult(Boolean isError, final String message,boolean isRerequest) {
        progressAnimation.setAnimationListener(null);
        progressAnimation.cancel();
        progressView.clearAnimation();
        if (isError) {
            progressView.setError();
            progressView.requestLayout();
            cancelButton.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    // A null message, as after a successful cancel, returns RESULT_CANCELED with
                    // no extras; otherwise the message and trip ID are returned, plus is_rerequest
                    // only when it is true.
                    if (message != null) {
                        intent.putExtra("message", message);
                        intent.putExtra("trip_id", tripID);
                        if(isRerequest)
                            intent.putExtra("is_rerequest",isRerequest);
                        setResult(RESULT_CANCELED, intent);
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                }
            }, 500);
        } else {
            progressView.setSuccess();
            progressView.requestLayout();
            cancelButton.setVisibility(View.GONE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }, 500);
        }
    }

    private void _requestCancel() {
        Map<String, String> params = new HashMap<>();
        params.put("trip_id", tripID);
        params.put("user_id", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));
        // Sends the stored trip ID with the user ID and app key. A true status closes the screen
        // as a cancel with no message, while a false status or unreadable JSON reports
        // action_failed through onVolleyError.
        new CustomVolleyRequest(getApplicationContext(), "https://androidapp.rideservice.example/android/Passenger/instant_request_cancel", params, new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject rsp) {
                try {
                    boolean status = rsp.getBoolean("status");
                    if (status) {
                        setRequestResult(true, null,false);
                    } else {
                        onVolleyError(getString(R.string.action_failed));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.action_failed));
                }


            }

            @Override
            public void onVolleyError(String err) {
                Toast.makeText(RequestingActivity.this, err, Toast.LENGTH_SHORT).show();
                // Clearing the animation puts the button back in place, and the flag reset lets
                // hideCancelButton run again.
                cancelButton.clearAnimation();
                isCancelButtonHidden = false;
            }
        });
    }

    Animation.AnimationListener progressListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    BroadcastReceiver tripStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A started trip counts as success whatever trip the broadcast names.
            setRequestResult(false, null,false);
        }
    };

    BroadcastReceiver requestAcceptedExecutions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tripId = intent.getStringExtra("trip_id");
            // With a known trip ID, broadcasts for a different trip (compared case-insensitively)
            // are ignored; with no trip ID every broadcast is taken as acceptance.
            if (tripID != null && !tripId.equalsIgnoreCase(tripID)) {
                return;
            } else {
                setRequestResult(false, null,false);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each unregister has its own try block so an exception from the first does not skip the
        // second.
        try {
            unregisterReceiver(requestAcceptedExecutions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(tripStartedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void _triggerBook() {
        HashMap<String, String> params = new HashMap<>();
        params.put("trip_id", tripID);
        params.put("user_id", preferenceManager.getUserId());
        showProgressD();
        // The fourth argument works out to 2 × 60 × 1000 + 30000 = 150000 ms, 30 s less than the
        // 180 s countdown.
        new CustomVolleyRequest(context, "https://androidapp.rideservice.example/android/Passenger/send_trip_request", params, 2 * 60 * 1000 + 30000).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject rsp) {
                hideProgressD();
                boolean status = rsp.optBoolean("status");
                if (status) {

                    // trip_accept true means success, while false closes as an error that asks
                    // whether to request again and sets is_rerequest. optBoolean reads a missing
                    // key as false.
                    boolean tripAccepted = rsp.optBoolean("trip_accept");
                    if (tripAccepted) {
                        setRequestResult(false, null,false);
                    }
                    else {
                        setRequestResult(true, getString(R.string.would_u_liketo_request_again),true);
                    }
                } else {
                    // A false status takes the same error path as a network failure, using the
                    // server's message.
                    onVolleyError(rsp.optString("message"));
                }
            }


            @Override
            public void onVolleyError(String err) {
                hideProgressD();
                setRequestResult(true, err,false);
            }
        });
    }

    @Override
    public void onBackPressed() {
    }
}
