/*
 * First step of phone login: the user picks a country through a CountryPicker overlay, which sets
 * the CountryCodePicker widget, and types a number. onClickContinue checks the length, prefixes
 * "+" and the country code, and posts it to the send-OTP endpoint. The reply's user_exist flag
 * chooses the next screen: PasswordActivity with the server's mobile, or OTPActivity with the
 * otp_id. A broadcast receiver registered in onCreate and unregistered in onDestroy finishes this
 * screen when its action arrives.
 */
package com.elsarix.gidicab_rider.views.Login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.hbb20.CountryCodePicker;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CountryPicker.CountryPicker;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class loginInputActivity extends CoreActivity {
    private CountryCodePicker mobileCodeTv;
    private EditText mobileNoET;
    private Button continueBT;
    private String mobileNo;
    private CountryPicker countryPicker;

    /**
     * Closes this screen when a broadcast with the action registered in onCreate arrives, so a
     * later login step can dismiss it.
     */
    private BroadcastReceiver handlerLoginFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_input);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        initViews();

        // Registered against this activity and paired with the unregister in onDestroy; the action
        // must match the sender's string exactly.
        registerReceiver(handlerLoginFinished, new IntentFilter("userloginfinish.?."));
    }

    @Override
    protected void initViews() {
        super.initViews();
        mobileCodeTv = findViewById(R.id.mobileCodeTV);
        mobileNoET = findViewById(R.id.mobileNoTV);
        continueBT = findViewById(R.id.continueBT);

        mobileCodeTv.setOnClickListener(onMobileCodeClickListener);
        mobileNoET.setTypeface(MyApplication.openSansRegular);
        continueBT.setTypeface(MyApplication.openSansRegular);
        ((TextView)findViewById(R.id.titleTV)).setTypeface(MyApplication.openSansSemiBold);
        ((TextView)findViewById(R.id.mobile)).setTypeface(MyApplication.openSansLight);

        // Parses country.code as an int for the widget, so a code that is not numeric throws
        // NumberFormatException. The overlay is hidden after the selection.
        countryPicker = new CountryPicker(context, findViewById(R.id.rootView), country -> {
            mobileCodeTv.setCountryForPhoneCode(Integer.parseInt(country.code));
            countryPicker.hide();
        });
    }



    /**
     * Converts dp to pixels with the display density; for example, 16dp at density 2.0 gives 32px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    private View.OnClickListener onMobileCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            countryPicker.show();
        }
    };


    public void onClickContinue(View view) {
        mobileNo = mobileNoET.getText().toString();
        // The checks count characters only, not digits; any entry of 10 or more characters passes.
        if (mobileNo.length() == 0) {
            mobileNoET.setError(getText(R.string.mobile_number_required));
            mobileNoET.requestFocus();
        } else if (mobileNo.length() < 10) {
            mobileNoET.setError(getText(R.string.invalid_mobile_number));
            mobileNoET.requestFocus();
        } else {
            // For example, code 91 and "9876543210" become "+919876543210". From here mobileNo
            // holds the full number used by _sendOtp and openNextActivity.
            mobileNo = "+"+mobileCodeTv.getSelectedCountryCode()+ mobileNo;
            mobileNoET.setError(null);
            _sendOtp();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void _sendOtp() {
        // Disabled to block repeat sends while the request runs; both listener callbacks enable it
        // again.
        continueBT.setEnabled(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("mobile", mobileNo);
        showProgressD();
        new CustomVolleyRequest(context, "https://androidapp.rideapp.example/android/Passenger/send_login_otp", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject data) {
                hideProgressD();
                continueBT.setEnabled(true);
                try {
                    // A true status must include "user_exist" and "data". A missing key is only
                    // printed, with no toast, although the button is already re-enabled.
                    if (data.getBoolean("status")) {
                        boolean userExist = data.getBoolean("user_exist");
                        JSONObject objData = data.getJSONObject("data");

                        if (userExist) {
                            // Passes the server's mobile value, not the local mobileNo.
                            openPasswordPage(objData.getString("mobile"));
                            }
                        else {
                            openNextActivity(objData.getString("otp_id"));

                            }

                    } else {
                        onVolleyError(data.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String errorMessage) {
                hideProgressD();
                continueBT.setEnabled(true);
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void openPasswordPage(String mobileNo) {

        Intent intent = new Intent(context, PasswordActivity.class);
        intent.putExtra("mobile", mobileNo);
        startActivity(intent);

    }

    private void openNextActivity(String otpIdLogin) {

        Intent intOtp = new Intent(getApplicationContext(), OTPActivity.class);
        // Every extra from this activity's intent is forwarded, and the mobile and login_id put
        // afterwards replace any same-named ones.
        if (getIntent() != null && getIntent().getExtras() != null)
            intOtp.putExtras(getIntent().getExtras());

        intOtp.putExtra("mobile", mobileNo);
        intOtp.putExtra("login_id", otpIdLogin);

        startActivity(intOtp);

    }


    @Override
    protected void onDestroy() {

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped and super.onDestroy() still runs.
        try {
            unregisterReceiver(handlerLoginFinished);
        } catch (Exception e) { e.printStackTrace();  }

        super.onDestroy();
    }

    }
