/*
 * Lets the user set a new password with a one-time code, using the otp id and mobile number passed
 * in the launching Intent. Continue validates the password, its confirmation and the code, then
 * posts them with the otp id to the reset endpoint; success shows a non-cancellable alert whose OK
 * closes the screen. A one-second Timer counts down 60 seconds on the UI thread, and resending the
 * code is refused until the counter reaches zero, after which a successful resend restarts the
 * countdown. A voice-call request can be sent at any time with the same otp id. The fields otp and
 * password are filled by validation and read by the reset request, so validation must run first.
 */
package com.elsarix.gidicab_rider.views.Login;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordNewActivity extends CoreActivity {

    /**
     * Seconds left before resend is allowed; 0 means resend is open, and only the UI thread
     * changes it.
     */
    private int countDownCounter = 60;
    private Timer countDownTimer;
    private EditText passwordET;
    private EditText confirmPasswordET;
    /**
     * Read from the Intent in onCreate and sent with the resend, voice and reset requests.
     */
    private String otpId = "";
    private String mobile = "";
    private TextView resendTV;
    private TextView titleTV;
    private EditText otpET;
    /**
     * Set in validation and sent by _resetPassword, so they hold the values from the last Continue
     * press.
     */
    private String otp;
    private String password;
    // Shows the password in plain text while the eye icon is held down
    private View.OnTouchListener onTouchPwdViewListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    return true;
            }
            return false;
        }
    };
    /**
     * Does for the confirm field what the listener above does for the password field; returning
     * true consumes the touch so the down and up events both arrive here.
     */
    private View.OnTouchListener onTouchConfrimPwdViewListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    confirmPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    confirmPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_new);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Forgot Password");
        Utilities.setCustomTitleFont(context, toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Read before initViews and the countdown so the title can show the number right after the
        // views exist.
        mobile = getIntent().getStringExtra("mobile");
        otpId = getIntent().getStringExtra("otp_id");

        initViews();

        // Must come after initViews, because the countdown writes into resendTV straight away.
        initialiseCountDownTimer();

        setTitleString(mobile);
    }

    @Override
    protected void initViews() {
        super.initViews();

        passwordET = findViewById(R.id.passwordET);
        confirmPasswordET = findViewById(R.id.confirmPasswordET);
        resendTV = findViewById(R.id.resendTV);
        titleTV = findViewById(R.id.titleTV);
        otpET = findViewById(R.id.otpET);

        passwordET.setTypeface(MyApplication.openSansRegular);
        confirmPasswordET.setTypeface(MyApplication.openSansRegular);
        otpET.setTypeface(MyApplication.openSansRegular);
        resendTV.setTypeface(MyApplication.openSansRegular);
        titleTV.setTypeface(MyApplication.openSansRegular);

        ((TextView)findViewById(R.id.otpTitleTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView)findViewById(R.id.otpTitleTV)).setTypeface(MyApplication.openSansRegular);

        ((TextView)findViewById(R.id.enterPwdTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView)findViewById(R.id.enterPwdTV)).setTypeface(MyApplication.openSansRegular);

        ((TextView)findViewById(R.id.continueBT)).setTypeface(MyApplication.openSansRegular);
        ((TextView)findViewById(R.id.continueBT)).setTypeface(MyApplication.openSansRegular);

        ((TextView)findViewById(R.id.didntReceiveTV)).setTypeface(MyApplication.openSansLight);


        findViewById(R.id.viewPassWordIV).setOnTouchListener(onTouchPwdViewListener);
        findViewById(R.id.viewConfirmPassWordIV).setOnTouchListener(onTouchConfrimPwdViewListener);

    }


    /**
     * Sends the reset request only when every check in validation passes.
     */
    public void onClickContinue(View view) {
        if(validation()) {
            _resetPassword();
        }
    }

    /**
     * All three checks run even after one fails, so every bad field shows its error at once; since
     * each failure calls requestFocus, focus ends on the last failing field, e.g. a short password
     * and a 3-character code leave focus on the code field.
     */
    private boolean validation() {
        
        password = passwordET.getText().toString();
        String confirmPassword = confirmPasswordET.getText().toString();
        otp = otpET.getText().toString().trim();
        boolean isValid = true;
        
        // The password is not trimmed, so spaces count towards the 6-character minimum.
        if(password.length() == 0) {
            passwordET.requestFocus();
            passwordET.setError(getString(R.string.password_is_empty));
            isValid = false;
        } else if(password.length() < 6) {
            passwordET.requestFocus();
            passwordET.setError(getString(R.string.password_required_minimum_6_letters));
            isValid = false;
        } else {
            passwordET.setError(null);
        }

        // Compared even when the password itself failed, so an empty pair passes this check but
        // not the one above.
        if(!password.equals(confirmPassword)) {
            confirmPasswordET.requestFocus();
            confirmPasswordET.setError(getString(R.string.passwords_donot_match));
            isValid = false;
        } else {
            confirmPasswordET.setError(null);
        }
        
        // The code is trimmed and needs at least 4 characters; there is no upper limit or digit
        // check here.
        if(otp.length() < 4) {
            otpET.requestFocus();
            otpET.setError(getString(R.string.invalid_otp));
            isValid = false;
        } else {
            otpET.setError(null);
        }
        
        return isValid;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the mobile number bold and black by spanning from where it first appears to the end of
     * the prompt.
     */
    private void setTitleString(String mobile) {

        String wholeText = getString(R.string.enter_the_4_digit_code_sent_to_your_mobile_number) + mobile;
        SpannableString wordToSpan = new SpannableString(wholeText);

        wordToSpan.setSpan(new ForegroundColorSpan(Color.BLACK), wholeText.indexOf(mobile), wholeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), wholeText.indexOf(mobile), wholeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleTV.setText(wordToSpan);
    }

    /**
     * Pads a one-character input to two, e.g. "7" becomes "07"; the countdown passes "00:ss"
     * strings, which are already long enough.
     */
    private SpannableString getTimerSpannable(String text) {

        if(text.length() == 1) {
            text = "0" + text;
        }

        String wholeText = "Resend code in : " + text;
        SpannableString wordToSpan = new SpannableString(wholeText);

        // The time part, e.g. "00:05" in "Resend code in : 00:05", is drawn black and 1.3 times
        // larger.
        wordToSpan.setSpan(new ForegroundColorSpan(Color.BLACK), wholeText.indexOf(text), wholeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan.setSpan(new RelativeSizeSpan(1.3f), wholeText.indexOf(text), wholeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return wordToSpan;
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so its tasks stop posting updates to a finished activity.
        countDownTimer.cancel();
        super.onDestroy();
    }

    private void _resendCode() {

        // Resending is only allowed once the countdown has finished
        if(countDownCounter != 0) return;

        // Only the app key and otp id are sent; the server uses the otp id to find the number to
        // resend to.
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("otp_id", otpId);

        showProgressD();
        new CustomVolleyRequest(context, "https://api.example/android/Passenger/resend_login_otp", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if(response.getBoolean("status")) {
                        // Reaching here means the old timer already cancelled itself at zero, so
                        // replacing it leaves no second timer running.
                        initialiseCountDownTimer();
                        Toast.makeText(context, "Otp has been sent", Toast.LENGTH_SHORT).show();
                    } else {
                        onVolleyError(response.getString("message"));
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



    /**
     * Starts a fresh Timer whose task runs on a background thread and hands each tick to the UI
     * thread, so the counter and the view are only touched there.
     */
    private void initialiseCountDownTimer() {
        countDownTimer = new Timer();
        countDownCounter = 60;
        // The first text shows "00:60", before any tick has passed.
        resendTV.setText(getTimerSpannable("00:" + countDownCounter));
        // First tick after 1 s, then every 1 s: 60 ticks count 60 down to 0, and the 61st shows
        // "Resend Code" and cancels the timer.
        countDownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(countDownCounter == 0) {
                            resendTV.setText("Resend Code");
                            countDownTimer.cancel();
                        } else {
                            countDownCounter--;
                            // Adds the leading zero for single digits, e.g. 9 shows as "00:09",
                            // while 10 shows as "00:10".
                            if(countDownCounter < 10) {
                                resendTV.setText(getTimerSpannable("00:0" + countDownCounter));
                            } else {
                                resendTV.setText(getTimerSpannable("00:" + countDownCounter));
                            }
                        }

                    }
                });
            }
        },1000, 1000);
    }
    
    /**
     * Uses the otp and password stored by validation, so it must only run after validation returns
     * true.
     */
    private void _resetPassword() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("otp_id", otpId);
        params.put("otp", otp);
        params.put("password", password);
        showProgressD();
        new CustomVolleyRequest(context, "https://api.example/android/Passenger/request_reset_password", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if(response.getBoolean("status")) {
                        showSuccessResetPwdAlert(response.getString("message"));
                    } else {
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without the expected "status" or "message" fields is shown as an
                    // internal error instead of being ignored.
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String errorMessage) {
                hideProgressD();
                // Errors here use a dialog rather than a toast, so the user must dismiss them.
                CustomAlertDialog.makeSimpleAlert(context, "", errorMessage);
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it closes this screen once
     * the reset has succeeded.
     */
    private void showSuccessResetPwdAlert(String message) {

        final CustomAlertDialog alertDialog = new CustomAlertDialog(context);

        alertDialog.setCancelable(false)
                .setMessage(message)
                .setOkButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        alertDialog.dismiss();
                    }
                }).show();
    }

    /**
     * Goes through _resendCode, which ignores the tap while the countdown is still running.
     */
    public void onClickResent(View view) {
        _resendCode();
    }

    public void onClickVoiceCall(View view) {
        _voiceCall();
    }

    /**
     * Unlike resend, this is not limited by the countdown and does not restart it.
     */
    private void _voiceCall() {

        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("otp_id", otpId);

        showProgressD();
        new CustomVolleyRequest(context, "https://api.example/android/Passenger/send_login_otp_voice", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    // A successful voice request shows no message; only failures are reported as a
                    // toast.
                    if(!response.getBoolean("status")) {
                        onVolleyError(response.getString("message"));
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
}
