/*
 * Collects a 4-digit code typed across four input fields and returns it to the caller as an "otp"
 * result; no server check happens here. onCreate reads "mobile" and "login_id" from the intent,
 * builds the views (focus-moving watchers and a title showing the number) and then starts a
 * 60-step countdown. When the countdown ends, the resend text becomes a link that posts a resend
 * request with login_id, and a successful resend restarts the countdown. onDestroy cancels
 * whichever timer the field currently holds.
 */
package com.elsarix.gidicab_rider.views.Profile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileOTPActivity extends CoreActivity {

    private String mobile;
    /**
     * Replaced by a new Timer each time the countdown starts; onDestroy cancels only the one held
     * here.
     */
    private Timer countDownTimer;
    /**
     * Seconds left. It is reset in initialiseCountDownTimer and otherwise changed only on the UI
     * thread inside the timer task.
     */
    private int countDownCounter = 60;
    String otp = "";
    private EditText otpET1,otpET2,otpET3,otpET4;
    private TextView resendCodeTV;
    private TextView errorTV;
    private TextView titleTV;
    /**
     * Sent as "otp_id" when asking for the code to be resent.
     */
    private String loginId = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_otp);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("OTP");

        mobile = getIntent().getStringExtra("mobile");
        loginId = getIntent().getStringExtra("login_id");

        // initViews must run first because the countdown writes to resendCodeTV as soon as it
        // starts.
        initViews();
        initialiseCountDownTimer();
    }

    @Override
    protected void initViews() {
        super.initViews();
        otpET1 = findViewById(R.id.otpET1);
        otpET2 = findViewById(R.id.otpET2);
        otpET3 = findViewById(R.id.otpET3);
        otpET4 = findViewById(R.id.otpET4);
        resendCodeTV = findViewById(R.id.resendCodeTV);
        errorTV = findViewById(R.id.errorTV);
        titleTV = findViewById(R.id.titleTV);

        otpET1.setTypeface(MyApplication.openSansBold);
        otpET2.setTypeface(MyApplication.openSansBold);
        otpET3.setTypeface(MyApplication.openSansBold);
        otpET4.setTypeface(MyApplication.openSansBold);
        resendCodeTV.setTypeface(MyApplication.openSansRegular);
        errorTV.setTypeface(MyApplication.openSansRegular);

        addTextChangeListeners();
        setTitleString(mobile);
    }

    // Moves focus forward as digits are typed and back when a field is cleared
    private void addTextChangeListeners() {

        // Focus moves on the length of the whole field, not on the typed character, so any edit
        // that leaves text in the field moves forward. The first field only moves forward. Fields
        // two and three move forward when non-empty and back when emptied.
        otpET1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()>0){
                    otpET2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        otpET2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()>0){
                    otpET3.requestFocus();
                }else {
                    otpET1.requestFocus();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        otpET3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()>0){
                    otpET4.requestFocus();
                }else {
                    otpET2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        otpET4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The last field has no field after it, so only clearing it moves focus.
                if(s.length()==0){
                    otpET3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Resets the counter to 60, shows "00:60", and schedules a task on the Timer's background
     * thread every 1000 ms after a first delay of 1000 ms. runOnUiThread moves each step onto the
     * UI thread, so the views and the counter are touched from one thread. Tick 1 shows "00:59"
     * and tick 60 shows "00:0". Tick 61 finds 0, replaces the text with the resend link and
     * cancels the timer, so the link appears about 61 seconds after the start.
     */
    private void initialiseCountDownTimer(){
        countDownTimer = new Timer();
        countDownCounter = 60;

        resendCodeTV.setText(getTimerSpannable("00:" + countDownCounter));
        countDownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(countDownCounter == 0){

                            // Countdown finished: show a clickable "RESEND CODE" link
                            String text = "Didn't receive the code? "+"RESEND CODE";
                            SpannableString spannableString = new SpannableString(text);
                            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),text.indexOf("RESEND CODE"),text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new RelativeSizeSpan(1.2f),text.indexOf("RESEND CODE"),text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    _resendCode();
                                }
                            },text.indexOf("RESEND CODE"),text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            resendCodeTV.setText(spannableString);
                            // Stops further ticks once the link is shown. A resend builds a fresh
                            // Timer, since a cancelled java.util.Timer cannot schedule new tasks.
                            countDownTimer.cancel();

                        }else{
                            countDownCounter--;
                            resendCodeTV.setText(getTimerSpannable("00:" + countDownCounter));
                            // The ClickableSpan set at zero responds to taps only when the
                            // TextView has LinkMovementMethod, which these earlier ticks install.
                            resendCodeTV.setMovementMethod(LinkMovementMethod.getInstance());
                        }

                    }
                });
            }
        },1000,1000);
    }

    /**
     * Posts the app key and login_id (as "otp_id") to the resend endpoint under a progress dialog.
     * A true status restarts the countdown and confirms with a toast. A false status passes the
     * server's "message" to onVolleyError, so it is shown the same way as a network error, as a
     * short toast.
     */
    private void _resendCode() {
        HashMap<String,String> map = new HashMap<>();
        map.put("appkey",preferenceManager.getAppKey(false));
        map.put("otp_id",loginId);
        showProgressD();
        new CustomVolleyRequest(context, "https://api.rider-app.example/android/Passenger/resend_login_otp", map).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if(response.getBoolean("status")){
                        initialiseCountDownTimer();
                        Toast.makeText(context,"Otp has been sent",Toast.LENGTH_SHORT).show();
                    }else {
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; the resend link text is left unchanged,
                    // so it can be tapped again.
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                Toast.makeText(context,error,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides the error one second later through a main-looper Handler, so the view is changed on
     * the UI thread. INVISIBLE keeps the view's space, so the layout does not shift.
     */
    private void hideErrorTV(){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                errorTV.setVisibility(View.INVISIBLE);
            }
        },1000);
    }

    /**
     * Prefixes "Resend code in : " and makes the time part black at 1.3x size, starting where
     * indexOf finds the time. For "00:59" the full text is "Resend code in : 00:59" and both spans
     * run from index 17 to 22. The zero padding applies only to one-character input.
     */
    private SpannableString getTimerSpannable( String text){

        if( text.length() == 1 ){
            text = "0" + text;
        }
        String actualText = "Resend code in : "+ text;
        SpannableString spannableString = new SpannableString(actualText);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),actualText.indexOf(text),actualText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(1.3F),actualText.indexOf(text),actualText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Appends the number to the enter-code string resource and shows the number part black at 1.2x
     * size, starting at its first occurrence in the text.
     */
    private void setTitleString(String mobile){
        String text = getString(R.string.enter_4digit_code_tosent)+" "+mobile;
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),text.indexOf(mobile),text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(1.2f),text.indexOf(mobile),text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTV.setText(spannableString);
    }

    /**
     * Joins the four fields in order and rejects a total shorter than 4 characters with an error
     * shown for one second. Otherwise it returns the joined text as the "otp" extra with RESULT_OK
     * and finishes.
     */
    public void onClickVerify(View view) {

        otp = otpET1.getText().toString()+otpET2.getText().toString()+otpET3.getText().toString()+otpET4.getText().toString();
        if(otp.length()<4) {
            errorTV.setVisibility(View.VISIBLE);
            errorTV.setText(R.string.invalid_otp);
            hideErrorTV();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("otp", otp);
        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    protected void onDestroy() {
        // Stops the timer so its task no longer posts updates to the views of a destroyed
        // activity.
        countDownTimer.cancel();
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up icon is handled like back, and no result is set here, so the caller gets no "otp"
        // extra.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
