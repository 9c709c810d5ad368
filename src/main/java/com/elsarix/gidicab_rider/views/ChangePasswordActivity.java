/*
 * Lets the rider change their password. Two masked fields are checked locally, then sent with the
 * stored app key and user id in a POST request, and the server's reply leads either to a success
 * dialog that closes the screen or to a plain error alert. onClickChangePassword is the entry
 * point. It runs validation first because validation copies the field text into currentPassword
 * and newPassword, which _changePassword then reads. Two touch listeners show a field's text only
 * while its eye icon is held down.
 */
package com.elsarix.gidicab_rider.views;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends CoreActivity {

    private EditText currentPasswordET,newPasswordET;
    /**
     * Written by validation on every attempt and read by _changePassword, so they always hold the
     * text from the latest check.
     */
    private String currentPassword, newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The title is blanked so the toolbar shows only the up arrow enabled on the next line.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must come after setContentView, because the findViewById lookups in initViews need the
        // inflated layout.
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        currentPasswordET = findViewById(R.id.currentPasswordET);
        newPasswordET = findViewById(R.id.newPasswordET);

        currentPasswordET.setTypeface(MyApplication.openSansRegular);
        newPasswordET.setTypeface(MyApplication.openSansRegular);

        ((TextView)findViewById(R.id.currentPasswordTitleTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView)findViewById(R.id.newPasswordTitleTV)).setTypeface(MyApplication.openSansRegular);


        // Touch listeners are used instead of click listeners because the reveal needs both the
        // press and the release events.
        findViewById(R.id.viewCurrentPassWordIV).setOnTouchListener(onTouchCurrentPwdViewListener);
        findViewById(R.id.viewNewPassWordIV).setOnTouchListener(onTouchNewPwdViewListener);
    }

    /**
     * Has the single View-parameter shape of a click handler; no request is sent unless both
     * fields pass validation.
     */
    public void onClickChangePassword(View view) {

        if(validation()){
            _changePassword();
        }
    }

    private boolean validation() {

        boolean result = false;


        currentPassword = currentPasswordET.getText().toString();
        newPassword = newPasswordET.getText().toString();

        // Example: "abc" has length 3, so it takes the second branch and gets the minimum-6 error,
        // while "abcdef" passes.
        if (currentPassword.length() == 0) {
            result = false;
            currentPasswordET.setError(getString(R.string.please_enter_your_current_password));
        } else if (currentPassword.length() < 6) {
            result = false;
            currentPasswordET.setError(getString(R.string.password_required_minimum_6_letters));
        } else {
           result = true;
           // Clearing the error removes the mark left by an earlier failed attempt.
           currentPasswordET.setError(null);
        }

        // Both fields must be valid; the current password result carries over
        if (newPassword.length() == 0) {
            result = false;
            newPasswordET.setError(getString(R.string.please_enter_your_new_password));
        } else if (newPassword.length() < 6) {
            result = false;
            newPasswordET.setError(getString(R.string.password_required_minimum_6_letters));
        } else {
            // This branch leaves result untouched. For example, an empty current password with new
            // "secret12" still returns false, and only the current field is marked.
            newPasswordET.setError(null);
        }


        return  result;
    }


   /* ******************************** Network Call Function *****************************************************/

    private void _changePassword() {

        // These keys are the field names the reset_password endpoint reads from the POST body.
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        params.put("current_password", currentPassword);
        params.put("new_password", newPassword);


        // The progress dialog goes up before the request, and both callbacks below hide it.
        showProgressD();
        CustomVolleyRequest customVolleyRequest = new CustomVolleyRequest(context, "https://rider-api.example/android/Passenger/reset_password", params);
        customVolleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();

                try {

                    // The reply must carry a boolean "status" and a string "message". If either is
                    // missing, a JSONException is thrown and the generic internal-error text is
                    // shown instead.
                    if (response.getBoolean("status")) {

                    	showSuccessChangePwdAlert( response.getString("message"));

                    } else {
                        // A rejection from the server reuses the error path, so the rider sees the
                        // server's own message in the simple alert.
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.internal_error_occurred));
                }

            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();

                CustomAlertDialog.makeSimpleAlert(context, "", error);
            }
        });
    }

    

    
    private void showSuccessChangePwdAlert(String msg) {
    	// Not cancelable, so the rider must press OK, which closes this screen and returns to the
    	// previous one.
    	final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
    	alertDialog.setCancelable(false).setMessage(msg).setOkButton(getString(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
				alertDialog.dismiss();
			}
		}).show();
	}

/*********************************************View Touch Event ********************/

    private View.OnTouchListener onTouchCurrentPwdViewListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true on ACTION_DOWN is what lets this listener receive the later
            // ACTION_UP, which re-masks the text. Other actions return false and leave the current
            // masking as it is.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    currentPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    return true;

                case MotionEvent.ACTION_UP:
                    currentPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    return true;

                default:
                    return false;
            }
        }
    };


    private View.OnTouchListener onTouchNewPwdViewListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Same press-to-reveal behaviour as the current-password listener, applied to the
            // new-password field.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    newPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    return true;

                case MotionEvent.ACTION_UP:
                    newPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    return true;

                default:
                    return false;
            }
        }
    };
  
/************************************ End Event Listener**********************/
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow is routed to onBackPressed so that it acts like the system back
		// button.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}
}
