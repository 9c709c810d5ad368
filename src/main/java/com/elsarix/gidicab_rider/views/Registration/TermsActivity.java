/*
 * Final registration step: shows a terms notice with a tappable link and, on confirmation, submits
 * the collected sign-up data. Sign-up values arrive as intent extras and are copied into fields by
 * getIntentDatas during initViews. _userRegister then sends them as one multipart request. Tapping
 * the link fetches the terms text from the server and shows it as HTML in a dialog. A successful
 * registration stores the session and token, then openHomePage looks up the push token and opens
 * PaymentActivity flagged as coming from registration before finishing this screen.
 */
package com.elsarix.gidicab_rider.views.Registration;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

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
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.FCMTokenUpdate;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.ConnectionDetector;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.utilities.MultipartFileUpload.FileUpload;
import com.elsarix.gidicab_rider.views.AddMoney.PaymentActivity;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsActivity extends CoreActivity {

    private TextView agreeTextTv, termsTv;

    /**
     * Set only for a normal account that passed an image path; while null, no file part is added
     * to the upload.
     */
    private File profileImageFile;

    /**
     * Decides whether a password is sent and whether the passed image is uploaded as a file; it is
     * compared with equalsIgnoreCase, so it has to be non-null by the time those checks run.
     */
    private String accountType;

    /**
     * The empty-string defaults do not survive: getIntentDatas assigns each of these except
     * imageFileName from getStringExtra, which yields null for an absent extra. imageFileName
     * stays null unless the profile_pic_image extra exists.
     */
    private String imageFileName = null, firstName, middleName = "", lastName = "", emailId, password, gender, userId = "",
            referralCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        setSupportActionBar(findViewById(R.id.toolbar));
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        agreeTextTv = findViewById(R.id.agreeTextTv);
        termsTv = findViewById(R.id.termsTv);
        Utilities.setFonts(MyApplication.openSansRegular, agreeTextTv, termsTv);
        // termsTv has to be assigned before the span is built; getIntentDatas runs last and only
        // fills fields read when the user taps next.
        setTermsSpannable();
        getIntentDatas();
    }

    private void setTermsSpannable() {
        String text = "To learn more, see our " +
                "Terms and Conditions";
        SpannableString spannable = new SpannableString(text);
        // Offset 23 is the length of the prefix "To learn more, see our ", so the bold and click
        // spans cover exactly the 20 characters of "Terms and Conditions" (indices 23 to 43);
        // editing the prefix means updating both offsets.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 23, text.length()
                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                // Without a connection, a shared error dialog is shown instead and no request or
                // progress dialog starts.
                if (ConnectionDetector.isConnected(TermsActivity.this)) _getTerms();
                else ConnectionDetector.errorDialog(TermsActivity.this);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Calling super keeps the link colour; only the underline is removed.
                ds.setUnderlineText(false);
            }
        };

        spannable.setSpan(clickableSpan, 23, text.length()
                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsTv.setText(spannable);
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpan.
        termsTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void _getTerms() {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        showProgressD();
        CustomVolleyRequest request = new CustomVolleyRequest(TermsActivity.this,
                "https://api.rideapp.example/android/Passenger/termsandconditions", params);
        request.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                try {
                    hideProgressD();
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
                    // Expects a data object whose content string holds HTML; a missing key throws
                    // and falls through to the error path below.
                    customAlertDialog.setHtmlContentMessage(response.getJSONObject("data").getString("content"));
                    customAlertDialog.setTitle(getString(R.string.terms_and_conditions));
                    customAlertDialog.setOkButton(getString(R.string.ok), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reusing onVolleyError hides the progress dialog again and shows a generic
                    // error alert.
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String message) {
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(context, null, message);
            }
        });
    }

    public void onClickNext(View view) {
        _userRegister();
    }

    /**
     * Builds one multipart request from the fields filled by getIntentDatas; absent values are
     * passed to addStringParam as they stand.
     */
    private void _userRegister() {
        showProgressD();
        FileUpload fileUpload = new FileUpload();
        // The picture goes as a file part only when getIntentDatas created profileImageFile, that
        // is, for a normal account with an image path.
        if (profileImageFile != null) fileUpload.addFileParam("profile_pic", profileImageFile);
        fileUpload.addStringParam("appkey", preferenceManager.getAppKey(false));
        fileUpload.addStringParam("user_id", userId);
        fileUpload.addStringParam("first_name", firstName);
        fileUpload.addStringParam("middle_name", middleName);
        fileUpload.addStringParam("last_name", lastName);
        fileUpload.addStringParam("mail", emailId);
        fileUpload.addStringParam("referral_code", referralCode);
        fileUpload.addStringParam("account_type", accountType);
        fileUpload.addStringParam("gender", gender);
        fileUpload.addStringParam("profile_pic_name", imageFileName);
        // Any account type other than facebook, compared case-insensitively, also sends the
        // password.
        if (!accountType.equalsIgnoreCase("facebook")) {
            fileUpload.addStringParam("password", password);
        }
        fileUpload.setListener(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                try {
                    // A false status carries a server message shown through the error path; a
                    // missing status, data, token or message key throws and ends in the generic
                    // error alert.
                    if (response.getBoolean("status")) {
                        preferenceManager.setUserSession(response.getJSONObject("data"));
                        preferenceManager.setUserToken(response.getString("token"));
                        openHomePage();
                        // openHomePage finishes the activity only from its asynchronous callback,
                        // so this result is already set when the screen closes.
                        setResult(RESULT_OK);
                    } else onVolleyError(response.getString("message"));
                } catch (JSONException e) {
                    onVolleyError(getString(R.string.internal_error_occurred));
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String message) {
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(context, null, message);
            }
        });
        fileUpload.execute("https://api.rideapp.example/android/Passenger/register_user_new");
    }

    private void openHomePage() {
        // When the token is non-null, PaymentActivity opens only after FCMTokenUpdate reports
        // completion. A null token or a failed lookup opens it directly. Both paths pass the same
        // two registration flags.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "getInstanceId failed", task.getException());
                        }
                        String token = task.isSuccessful() ? task.getResult().getToken() : null;

                        Constants.makeLog("fcm token : "+token);
                        if (token != null) {
                            new FCMTokenUpdate(token, getApplicationContext(), new FCMTokenUpdateListener() {
                                @Override
                                public void onCompleteUpdate() {
                                    Intent intent = new Intent(context, PaymentActivity.class);
                                    intent.putExtra("is_from_payment_options", true);
                                    intent.putExtra("is_from_registration", true);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                        else {
                            Intent intent = new Intent(context, PaymentActivity.class);
                            intent.putExtra("is_from_payment_options", true);
                            intent.putExtra("is_from_registration", true);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
    }

    /**
     * Copies the sign-up extras into fields. The profile_pic_image extra does double duty: its
     * value first becomes imageFileName, but for a normal account it is treated as a local path,
     * turned into profileImageFile and given a freshly generated name. Example: a normal account
     * passing a path uploads that file under a new name, while another account type sends the
     * extra's value only as profile_pic_name.
     */
    public void getIntentDatas() {
        firstName = getIntent().getStringExtra("first_name");
        middleName = getIntent().getStringExtra("middle_name");
        lastName = getIntent().getStringExtra("last_name");
        emailId = getIntent().getStringExtra("email");
        gender = getIntent().getStringExtra("gender");
        userId = getIntent().getStringExtra("user_id");
        accountType = getIntent().getStringExtra("account_type");
        referralCode = getIntent().getStringExtra("referral_code");
        password = getIntent().getStringExtra("password");
        if (getIntent().hasExtra("profile_pic_image")) {
            imageFileName = getIntent().getStringExtra("profile_pic_image");
        }
        String imagePath = getIntent().getStringExtra("profile_pic_image");
        // A missing extra leaves imageFileName null and no file attached.
        if(imagePath!=null && accountType.equalsIgnoreCase("normal")) {
            imageFileName = Utilities.generateImageName();
            profileImageFile = new File(imagePath);
            Constants.makeLog(profileImageFile.getAbsolutePath());
        }
    }
}
