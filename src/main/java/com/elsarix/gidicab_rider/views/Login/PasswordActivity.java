/*
 * Second step of phone login: it takes the mobile number from the launching intent, checks the
 * typed password locally, then posts appkey, mobile and password to the login endpoint. On a true
 * status it stores the session object, token and referral message, fetches the Firebase instance
 * token, and opens HomeActivity as the root of a new task, after registering the token through
 * FCMTokenUpdate when one was obtained. The forgot-password path posts the same mobile for an OTP
 * and opens ForgotPasswordNewActivity with that mobile and the returned otp_id. The password and
 * mobile fields are shared state: validation() fills password, and _validateLogin reads it.
 */
package com.elsarix.gidicab_rider.views.Login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.interfaces.FCMTokenUpdateListener;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.FCMTokenUpdate;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends CoreActivity {
    /**
     * phNoET only displays the number; requests send the mobile field, so editing this box does
     * not change what is posted.
     */
    private EditText passwordET, phNoET;
    private String password = "";
    /**
     * Set once in onCreate from the "mobile" extra; it is null if the extra is absent, and that
     * null is then shown and posted.
     */
    private String mobile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar only because setSupportActionBar ran on the
        // line before.
        getSupportActionBar().setTitle("Login");
        Utilities.setCustomTitleFont(context, toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Must run before initViews(), which copies mobile into phNoET.
        mobile = getIntent().getStringExtra("mobile");
        initViews();

    }

    @Override
    protected void initViews() {
        super.initViews();

        passwordET = findViewById(R.id.passwordET);
        phNoET = findViewById(R.id.phNoET);
        passwordET.setTypeface(MyApplication.openSansRegular);
        phNoET.setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.forgotPasswordTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.headTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.changeNoTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.passwordTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.continueBT)).setTypeface(MyApplication.openSansRegular);

        phNoET.setText(mobile);
    }

    /**
     * Returns true only when the password has at least 6 characters. For example, "abc12" (5
     * characters) shows the minimum-length error and returns false, and "" shows the empty error.
     * In every case it first stores the text in password for _validateLogin.
     */
    private boolean validation() {
        password = passwordET.getText().toString();
        if (password.length() == 0) {
            passwordET.requestFocus();
            passwordET.setError(getString(R.string.password_is_empty));
        } else if (password.length() < 6) {
            passwordET.requestFocus();
            passwordET.setError(getString(R.string.password_required_minimum_6_letters));
        } else {
            passwordET.setError(null);
            return true;
        }
        return false;
    }

    public void onClickLogin(View view) {

        // _validateLogin posts the password that validation() just stored, so this order is
        // required.
        if (validation()) {
            _validateLogin();
        }
    }

    private void _validateLogin() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("mobile", mobile);
        params.put("password", password);

        // The progress dialog is hidden at the start of both listener callbacks.
        showProgressD();
        new CustomVolleyRequest(context, "https://androidapp.rideapp.example/android/Passenger/verify_login_password", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject data) {
                hideProgressD();

                try {
                    // A true status must come with "data", "token" and "referral_msg". A missing
                    // key throws JSONException, which shows the internal-error toast, but values
                    // stored before the missing key remain stored.
                    if (data.getBoolean("status")) {

                       JSONObject objData = data.getJSONObject("data");
                        preferenceManager.setUserSession(objData);
                        preferenceManager.setUserToken(data.getString("token"));


                        preferenceManager.setReferalCodeShareMessage(data.getString("referral_msg"));
                        openHomePage();
                    } else {
                        // Server-side failures reuse the listener's error path, so the server text
                        // appears as a toast.
                        onVolleyError(data.getString("message"));
                    }
                } catch (JSONException e) {
                    onVolleyError(getString(R.string.internal_error_occurred));
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String errorMessage) {
                hideProgressD();
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openHomePage() {
            // Home opens only after the FCM token fetch completes. If the fetch fails, this logs
            // and home opens as it does without a token.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w("Firebase", "getInstanceId failed", task.getException());
                    }

                    // Get new Instance ID token
                    String deviceToken = task.isSuccessful() ? task.getResult().getToken() : null;
                    Constants.makeLog("fcm token received");

                    if (deviceToken != null) {
                        // In this branch home opens only once FCMTokenUpdate calls
                        // onCompleteUpdate; if that callback never fires, the user stays on this
                        // screen.
                        new FCMTokenUpdate(deviceToken, getApplicationContext(), new FCMTokenUpdateListener() {
                            @Override
                            public void onCompleteUpdate() {

                                Intent intentHome = new Intent(context, HomeActivity.class);
                                // NEW_TASK with CLEAR_TASK makes HomeActivity the root of a fresh
                                // task, so Back from home does not return to the login screens;
                                // finish() also closes this one.
                                intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentHome);
                                finish();
                            }
                        });
                    } else {
                        Intent intentHome = new Intent(context, HomeActivity.class);
                        intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentHome);
                        finish();
                    }

                }
            });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like Back, and the event is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickForgotPassword(View view) {

        _getForgotPwdExicution();

    }

    /**
     * Requests a forgot-password OTP for the stored mobile. On success it opens the reset screen
     * with the returned otp_id. A JSONException is only printed, with the dialog already hidden
     * and no toast.
     */
    private void _getForgotPwdExicution() {

        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("mobile", mobile);

        showProgressD();
        new CustomVolleyRequest(context, "https://androidapp.rideapp.example/android/Passenger/request_forgot_password_otp", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject data) {
                hideProgressD();
                try {
                    if (data.getBoolean("status")) {
                        JSONObject objData = data.getJSONObject("data");
                        openForgotPasswordPage(objData.getString("otp_id"));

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
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void openForgotPasswordPage(String otpid) {
        Intent intent = new Intent(context, ForgotPasswordNewActivity.class);
        // This reads the intent extra again, which equals mobile because that field is only ever
        // assigned from the same extra.
        intent.putExtra("mobile", getIntent().getStringExtra("mobile"));
        intent.putExtra("otp_id", otpid);
        // This activity is not finished, so Back from the reset screen returns here.
        startActivity(intent);

    }

    /**
     * Returns to the previous screen so the user can enter a different number.
     */
    public void onClickChangeNO(View view) {  onBackPressed();
    }


}
