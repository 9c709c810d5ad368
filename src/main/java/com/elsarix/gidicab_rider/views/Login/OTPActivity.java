/*
 * Verifies the code sent to the rider's phone. The caller supplies mobile and login_id, and may
 * add is_fb_login and token. login_id goes out as otp_id on every request. A 60-second countdown
 * on a background Timer blocks the resend request until it reaches zero, while the voice-call
 * request can be made at any time. A correct code either stores the session and opens home after
 * the FCM token update, or opens RegistrationActivity with this screen's extras. Both paths finish
 * this screen.
 */
package com.elsarix.gidicab_rider.views.Login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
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
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.Registration.RegistrationActivity;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPActivity extends CoreActivity
{
    private TextView titleTV;
    private TextView resendTV;
    private TextView voiceCallTV;
    private TextView orTV;
    private EditText otpET;
    private String mobile;
    /**
     * A java.util.Timer runs its tasks on its own background thread. A new Timer replaces this one
     * on every successful resend.
     */
    private Timer countDownTimer;
    /**
     * Seconds left before resend is allowed. _resendCode only proceeds when this is 0, and it is
     * changed only on the UI thread.
     */
    private int countDownCounter = 60;
     /**
      * The last text read from the input field, set by onClickVerify and sent by _verifyOTP.
      */
     String otp="";
     private String loginId = "";
     /**
      * Sent as account_type with the verify request and passed on to registration.
      */
     private String accountType = "normal";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // Must be read before initViews, which writes the number into the title.
        mobile = getIntent().getStringExtra("mobile");
        loginId = getIntent().getStringExtra("login_id");
        initViews();
        // Only the presence of the extra matters; its value is ignored.
        if(getIntent().hasExtra("is_fb_login"))
        {
            accountType = "facebook";
        }
        // Runs after initViews because it writes to resendTV.
        initialiseCountDownTimer();
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        titleTV = findViewById(R.id.titleTV);
        resendTV = findViewById(R.id.resendTV);
        voiceCallTV = findViewById(R.id.voiceCallTV);
        orTV = findViewById(R.id.orTV);
        otpET = findViewById(R.id.otpET);
        resendTV.setTypeface(MyApplication.openSansRegular);

        TextView didntRecieveTV=findViewById(R.id.didntReceiveTV);
        TextView changeNumberTV=findViewById(R.id.orTV);
        didntRecieveTV.setTypeface(MyApplication.openSansRegular);
        changeNumberTV.setTypeface(MyApplication.openSansRegular);
        voiceCallTV.setTypeface(MyApplication.openSansRegular);
        otpET.setTypeface(MyApplication.openSansRegular);


        setTitleString(mobile);



    }

    /**
     * Resets to 60 and ticks once a second, starting one second from now. Each tick posts to the
     * UI thread because views can only be changed there. Trace: the screen shows "00:60", then
     * "00:59" … "00:10", then "00:09" … "00:00". On the next tick the counter is already 0, so the
     * text becomes "Resend Code" and the timer is cancelled. That makes about 61 seconds from the
     * start to the resend label.
     */
    private void initialiseCountDownTimer()
    {
        countDownTimer = new Timer();
        countDownCounter = 60;
        resendTV.setText(getTimerSpannable("00:"+countDownCounter));
        countDownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(countDownCounter ==0)
                        {
                            resendTV.setText("Resend Code");
                            countDownTimer.cancel();
                        }
                        else
                        {
                            countDownCounter--;
                            if(countDownCounter <10)
                            {
                                resendTV.setText(getTimerSpannable("00:0"+ countDownCounter));
                            }
                            else
                            {
                                resendTV.setText(getTimerSpannable("00:"+ countDownCounter));
                            }
                        }
                    }
                });
            }
        },1000,1000);
    }

    /**
     * Asks the server to deliver the code by voice call. Success is silent. A false status shows
     * the server message as a toast, and a malformed reply is only printed.
     */
    private void _voiceCall()
    {
        HashMap<String,String> datasetMap = new HashMap<>();
        datasetMap.put("appkey",preferenceManager.getAppKey(false));
        datasetMap.put("otp_id",loginId);
        showProgressD();

        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Passenger/send_login_otp_voice",datasetMap).POST(new CustomVolleyListener()
        {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try
                {
                    if(!response.getBoolean("status"))
                    {
                        onVolleyError(response.getString("message"));
                    }
                }
                catch (JSONException e)
                {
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

    /**
     * Ignored while the countdown is still running. On success it restarts the 60-second countdown
     * and confirms with a toast. On failure it shows the server message.
     */
    private void _resendCode()
    {

        if(countDownCounter !=0)
        {
            return;
        }

        HashMap<String,String> datasetMap = new HashMap<>();
        datasetMap.put("appkey",preferenceManager.getAppKey(false));
        datasetMap.put("otp_id",loginId);
        showProgressD();

        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Passenger/resend_login_otp",datasetMap).POST(new CustomVolleyListener()
        {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try
                {
                    if(response.getBoolean("status"))
                    {
                        initialiseCountDownTimer();
                        Toast.makeText(context, "Otp has been sent", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        onVolleyError(response.getString("message"));
                    }
                }
                catch (JSONException e)
                {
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

    /**
     * Builds "Resend code in : " plus the time and styles the time black at 1.3× size. For "00:05"
     * the span covers the last five characters. The prefix has no digits, so indexOf always finds
     * the time at the end.
     */
    private SpannableString getTimerSpannable(String text)
    {
        if(text.length() == 1)
        {
            text = "0"+text;
        }
        String data = "Resend code in : "+text;
        SpannableString spannableString = new SpannableString(data);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), data.indexOf(text),data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(1.3f), data.indexOf(text),data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Appends the number to the localized prompt and styles it black at 1.2× from its first
     * occurrence to the end.
     */
    private void setTitleString(String mobile)
    {
        String data = getString(R.string.enter_the_4_digit_code_sent_to_your_mobile_number)+" "+mobile;
        SpannableString spannableString = new SpannableString(data);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), data.indexOf(mobile),data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(1.2f), data.indexOf(mobile),data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTV.setText(spannableString);
    }

    public void onClickVerify(View view)
    {
        otp = otpET.getText().toString();
        // Only the length is checked here. Any entry of four or more characters is sent to the
        // server.
        if(otp.length()<4)
        {
            otpET.setError(getString(R.string.invalid_otp));
            otpET.requestFocus();
        }
        else
        {
            _verifyOTP();
        }
    }

    /**
     * Sends the code, otp_id and account type. "token" is added only when the caller supplied it.
     * Three outcomes: status false shows the server message; register_status true stores the
     * "data" object as the session and the top-level token, then opens home; register_status false
     * opens registration with the returned user_id.
     */
    private void _verifyOTP()
    {
        HashMap<String,String> datasetMap = new HashMap<>();
        datasetMap.put("appkey",preferenceManager.getAppKey(false));
        datasetMap.put("otp_id",loginId);
        datasetMap.put("otp",otp);
        datasetMap.put("account_type",accountType);
        if(getIntent().hasExtra("token"))
        {
            datasetMap.put("token",getIntent().getStringExtra("token"));
        }
        showProgressD();

        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Passenger/verify_login_otp",datasetMap).POST(new CustomVolleyListener()
        {
            @Override
            public void onCompleteExecution(JSONObject response)
            {
                hideProgressD();
                try
                {
                    if(response.getBoolean("status"))
                    {
                        JSONObject data = response.getJSONObject("data");
                        if(data.getBoolean("register_status"))
                        {
                            preferenceManager.setUserSession(data);
                            preferenceManager.setUserToken(response.getString("token"));
                            openHomePage();
                        }
                        else
                        {
                            openRegistrationPage(data.getString("user_id"));
                        }
                    }
                    else
                    {
                        onVolleyError(response.getString("message"));
                    }
                }
                catch (JSONException e)
                {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar up arrow behaves like the back button; the super result is still returned.
        if(itemId == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops the background timer so its ticks no longer post updates to a destroyed screen.
        // onCreate always creates the timer, so it is set here.
        countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Same FCM token handoff as on the Facebook login screen, except that finish() runs right
     * after the listener is attached. This screen closes before the token arrives, and the
     * listener later starts HomeActivity.
     */
    private void openHomePage()
    {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "getInstanceId failed", task.getException());
                        }

                        // Get new Instance ID token
                        String token = task.isSuccessful() ? task.getResult().getToken() : null;

                        Constants.makeLog("fcm token received");

                        if(token!=null)
                        {
                            new FCMTokenUpdate(token, getApplicationContext(), new FCMTokenUpdateListener() {
                                @Override
                                public void onCompleteUpdate() {
                                    Intent intent = new Intent(context, HomeActivity.class);
                                    startActivity(intent);

                                }
                            });
                        }
                        else
                        {
                            Intent intent = new Intent(context, HomeActivity.class);
                            startActivity(intent);
                        }

                    }

                });
        finish();
    }

    /**
     * Forwards every extra this screen received (mobile, login_id and any Facebook profile fields)
     * and adds user_id and account_type. It then finishes, so back from registration does not
     * return here.
     */
    private void openRegistrationPage(String userId)
    {
        Intent intent = new Intent(context, RegistrationActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtras(getIntent().getExtras());
        intent.putExtra("account_type", accountType);
        startActivity(intent);
        finish();
    }
    public void onClickVoiceCall(View view) {
        _voiceCall();
    }

    /**
     * Does nothing until the countdown has reached zero.
     */
    public void onClickResent(View view) {
        _resendCode();
    }

    /**
     * Returns to the previous screen so the user can enter a different number.
     */
    public void onClickChangeNO(View view) {
        onBackPressed();
    }
}
