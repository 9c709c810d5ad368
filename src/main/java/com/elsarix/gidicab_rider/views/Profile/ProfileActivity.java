/*
 * Shows the user's stored profile and lets them edit name, email and mobile number, then saves the
 * changes to the server. The floating button switches the form from read-only to edit mode.
 * Pressed again, it validates the input. If the mobile number is unchanged, the profile is posted
 * at once. Otherwise an OTP is requested for the new number, an OTP screen is opened, and its
 * result triggers the same update with the OTP attached. The values collected by validation, the
 * OTP id and the OTP sit in fields so that they survive this asynchronous round trip until the
 * update request reads them.
 */
package com.elsarix.gidicab_rider.views.Profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CircleTransform;
import com.elsarix.gidicab_rider.other.CountryPicker.CountryItem;
import com.elsarix.gidicab_rider.other.CountryPicker.CountryPicker;
import com.elsarix.gidicab_rider.other.CountryPicker.SelectCountryListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.ChangePasswordActivity;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.squareup.picasso.Picasso;

import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends CoreActivity {
    private ImageView profilePicIv;
    private FloatingActionButton updateFab;
    private EditText fullNameEt, emailIdEt, mobileIdEt;
    /**
     * isEditable governs the name and email fields and the button icon. isMobileEditable governs
     * the mobile field and country code. The change-number button is visible only while isEditable
     * is true, so mobile editing is reached through edit mode.
     */
    private boolean isEditable = false, isMobileEditable = false;

    /**
     * fullName, emailId and mobile are written by validation() and read later by _updateProfile(),
     * possibly only after the OTP screen returns. loginId holds the otp_id from _sendOtp() and otp
     * holds the code returned by the OTP screen.
     */
    private String fullName, emailId, mobile, loginId = "", otp = "";
    private TextView countryCodeTV, changeMobileBT;

    private CountryPicker countryPicker;
    /**
     * Request code that onActivityResult() matches to recognise the OTP screen's result.
     */
    private int REQ_OTP = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.nav_profile));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        profilePicIv = findViewById(R.id.profilePicIv);
        updateFab = findViewById(R.id.updateFab);
        fullNameEt = findViewById(R.id.fullNameEt);
        emailIdEt = findViewById(R.id.emailIdEt);
        mobileIdEt = findViewById(R.id.mobileIdEt);
        countryCodeTV = findViewById(R.id.countryCodeTV);
        changeMobileBT = findViewById(R.id.changeMobileBT);

        Utilities.setFonts(MyApplication.openSansRegular, findViewById(R.id.nameTitleTV), findViewById(R.id.emailTitleTv),
                findViewById(R.id.mobileTitleTv), findViewById(R.id.changePasswordTV), changeMobileBT);
        Utilities.setFonts(MyApplication.openSansLight, fullNameEt, emailIdEt, mobileIdEt, countryCodeTV);

        countryCodeTV.setOnClickListener(onMobileCodeClickListener);

        // The picker writes the chosen code as "+code" into countryCodeTV, for example code 44
        // gives "+44". validation() later prepends this text to a newly typed number.
        countryPicker = new CountryPicker(context, findViewById(R.id.rootView), new SelectCountryListener() {
            @Override
            public void onSelectCountry(CountryItem countryItem) {
                countryCodeTV.setText(MessageFormat.format("+{0}", countryItem.code));
                countryPicker.hide();
            }
        });

        updateFab.setOnClickListener(onClickEditBt);

        // Order matters: setData() fills the fields, then setEnableFeild() applies read-only mode.
        // The mobile field and country code are locked and hidden separately because
        // setEnableFeild() does not touch them.
        setData();
        setEnableFeild();
        mobileIdEt.setEnabled(false);
        countryCodeTV.setVisibility(View.GONE);
    }

    private void setData() {
        // Default prefix used until the user picks another country.
        countryCodeTV.setText("+234");
        fullNameEt.setText(preferenceManager.getUserFullName());
        emailIdEt.setText(preferenceManager.getUserMail());
        mobileIdEt.setText(preferenceManager.getMobileNumber());
        // Loads the stored image address, crops it to a circle and falls back to the avatar
        // drawable if loading fails.
        Picasso.with(context)
                .load(preferenceManager.getUserProfileImage())
                .transform(new CircleTransform())
                .error(R.drawable.ic_avatar_rounded_black)
                .into(profilePicIv);
    }

    /**
     * Applies isEditable to the name and email fields only. In edit mode the button shows a tick
     * (confirm), otherwise a pencil, and the change-number button appears only while editing.
     */
    private void setEnableFeild() {
        fullNameEt.setEnabled(isEditable);
        emailIdEt.setEnabled(isEditable);
        if (isEditable) {
            updateFab.setImageResource(R.drawable.ic_tick);
            changeMobileBT.setVisibility(View.VISIBLE);
        } else {
            updateFab.setImageResource(R.drawable.ic_edit);
            changeMobileBT.setVisibility(View.GONE);
        }
    }

    /**
     * Entering mobile edit clears the field so a new number can be typed without a prefix. Leaving
     * it restores the stored number, clears any error and hides the country code again.
     */
    private void setEnableMobileFeild() {
        if (isMobileEditable) {
            isMobileEditable = true;
            changeMobileBT.setText(getString(R.string.cancel));
            countryCodeTV.setVisibility(View.VISIBLE);
            mobileIdEt.setText("");
        } else {
            isMobileEditable = false;
            changeMobileBT.setText(getString(R.string._change));
            mobileIdEt.setError(null);
            mobileIdEt.setText(preferenceManager.getMobileNumber());
            countryCodeTV.setVisibility(View.GONE);
        }
        mobileIdEt.setEnabled(isMobileEditable);
    }

    private View.OnClickListener onMobileCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            countryPicker.show();
        }
    };

    private View.OnClickListener onClickEditBt = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // While editing, the button acts as confirm. Otherwise its first press only switches
            // the form into edit mode.
            if (isEditable) {
                if (!validation()) return;

                // The validated mobile carries the country prefix whenever mobile editing is on.
                // Any difference from the stored number, even one caused only by the prefix,
                // therefore goes through OTP verification.
                if (mobile.equalsIgnoreCase(preferenceManager.getMobileNumber())) { // only update text values
                    _updateProfile(false);
                } else { // verify the new number by otp first
                    _sendOtp();
                }

            } else {
                isEditable = true;
                setEnableFeild();
            }
        }
    };

    /**
     * Reads all three fields into the shared fields and checks name, then email, then mobile,
     * stopping at the first failure with an error message and focus on that field.
     */
    private boolean validation() {
        fullName = fullNameEt.getText().toString();
        emailId = emailIdEt.getText().toString();
        mobile = mobileIdEt.getText().toString();

        if(fullName.length() == 0) {
            fullNameEt.setError(getString(R.string.full_name_must_not_be_empty));
            fullNameEt.requestFocus();
            return false;
        } else {
            fullNameEt.setError(null);
        }
        if(emailId.length() == 0) {
            emailIdEt.setError(getString(R.string.email_must_not_be_empty));
            emailIdEt.requestFocus();
            return false;
        } else if(!Utilities.EMAIL_ADDRESS.matcher(emailId).matches()) {
            emailIdEt.setError(getString(R.string.enter_a_valid_email_address));
            emailIdEt.requestFocus();
            return false;
        } else {
            emailIdEt.setError(null);
        }
        if(mobile.length() == 0) {
            mobileIdEt.setError(getString(R.string.mobile_number_required));
            mobileIdEt.requestFocus();
            return false;
        } else if(mobile.length() != 10 && isMobileEditable){
            mobileIdEt.setError(getString(R.string.invalid_mobile_number));
            mobileIdEt.requestFocus();
            return false;
        } else {
            fullNameEt.setError(null);
        }

        // With mobile editing on, the prefix is joined to the digits, for example "+234" and
        // "8012345678" give "+2348012345678".
        if (isMobileEditable) {
            mobile = countryCodeTV.getText() + mobileIdEt.getText().toString();
        } else {
            mobile = mobileIdEt.getText().toString();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickChangePassword(View view) {
        startActivity(new Intent(context, ChangePasswordActivity.class));
    }

    /**
     * Toggles mobile editing. Pressing the button while it reads Cancel discards the typed number
     * and restores the stored one.
     */
    public void onClickEditMobile(View view) {
        isMobileEditable = !isMobileEditable;
        setEnableMobileFeild();
    }

    /**
     * Builds the update request from the shared fields. withOtp is true only when called after the
     * OTP screen returns successfully.
     */
    private void _updateProfile(boolean withOtp) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("name", fullName);
        // An unchanged number is sent as an empty string.
        if (mobile.equalsIgnoreCase(preferenceManager.getMobileNumber())) {
            params.put("mobile", "");
        } else {
            params.put("mobile", mobile);
        }
        // otp_id and otp are included only after verification, pairing the id from _sendOtp() with
        // the code the user entered.
        if (withOtp) {
            params.put("otp_id", loginId);
            params.put("otp", otp);
        }
        params.put("email", emailId);
        params.put("userid", preferenceManager.getUserId());

        // The progress dialog is shown before the request, and each callback path hides it.
        showProgressD();
        new CustomVolleyRequest(context, "https://api.example/android/Passenger/updateprofile", params)
                .POST(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject response) {
                        hideProgressD();
                        try {
                            if (response.getBoolean("status")) {
                                // Preferences must be written before setEnableMobileFeild() runs,
                                // because that method reloads the mobile field from the stored
                                // number, which is now the new one. The getters keep the values
                                // read at construction, so a fresh PreferenceManager reads them.
                                preferenceManager.setUserFullName(fullName);
                                preferenceManager.setMobileNumber(mobile);
                                preferenceManager.setUserMail(emailId);
                                preferenceManager = new PreferenceManager(context);

                                // Clearing both flags before calling the two enable methods
                                // returns the whole form to read-only and hides the country code.
                                // loginId is emptied so that an old OTP id is not sent with a
                                // later update.
                                isEditable = false;
                                isMobileEditable = false;
                                loginId = "";

                                setEnableFeild();
                                setEnableMobileFeild();
                                CustomAlertDialog.makeSimpleAlert(context, getString(R.string.profile_updated), response.getString("message"));
                                // The fields are refilled with the submitted values, so a changed
                                // mobile shows with its country prefix.
                                fullNameEt.setText("" + fullName);
                                mobileIdEt.setText("" + mobile);
                                emailIdEt.setText("" + emailId);
                            } else {
                                CustomAlertDialog.makeSimpleAlert(context, "",  response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed response is reported through the same dialog as a
                            // network error.
                            onVolleyError(getString(R.string.internal_error_occurred));
                        }
                    }

                    @Override
                    public void onVolleyError(String message) {
                        hideProgressD();
                        CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                        alertDialog.setTitle("Message");
                        alertDialog.setMessage(message);
                        alertDialog.setCancelable(false);
                        alertDialog.setOkButton(getString(R.string.ok), null);
                        alertDialog.show();
                    }
                });
    }

    /**
     * Asks the server to send an OTP to the new number. Only on success, and only for a number not
     * already registered, is the OTP screen opened.
     */
    private void _sendOtp() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("mobile", mobile);

        showProgressD();
        new CustomVolleyRequest(context, "https://api.example/android/Passenger/send_login_otp", params)
                .POST(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject response) {
                        hideProgressD();
                        try {
                            if (response.getBoolean("status")) {
                                JSONObject responseJsonObject = response.getJSONObject("data");

                                // If the number already belongs to a user, an alert is shown and
                                // the flow stops, leaving the form in edit mode with the typed
                                // values.
                                if (response.getBoolean("user_exist")) {
                                    CustomAlertDialog.makeSimpleAlert(context, "", "This mobile number is already registered");
                                    return;
                                }

                                // The otp_id is kept in loginId for the later update request and
                                // is also passed to the OTP screen together with the number.
                                loginId = responseJsonObject.getString("otp_id");
                                Intent intent = new Intent(context, EditProfileOTPActivity.class);
                                intent.putExtra("login_id", loginId);
                                intent.putExtra("mobile", mobile);
                                startActivityForResult(intent, REQ_OTP);
                            } else {
                                // A false status is shown as a toast through the error callback.
                                onVolleyError(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            // A parse failure is only logged; the progress dialog was already
                            // hidden above.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onVolleyError(String message) {
                        hideProgressD();
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the OTP screen continues. A cancelled result leaves the
        // form in edit mode with its values intact.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_OTP) {
                // The update then uses the name, email and mobile saved by validation() before the
                // OTP screen opened.
                otp = data.getStringExtra("otp");
                _updateProfile(true);
            }
        }
    }
}
