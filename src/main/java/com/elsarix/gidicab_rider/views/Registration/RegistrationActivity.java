/*
 * Collects a new rider's sign-up details, checks them, and posts them with an optional profile
 * photo as a multipart upload to a registration endpoint. The launching intent can prefill name,
 * email, photo URL and gender, and its "account_type" extra decides whether the password fields
 * are shown, checked and sent. onClickNext runs validateFields, which copies the checked text into
 * fields, and then _userRegister reads those fields to build the request. On success the session
 * and token are stored, and openHomePage fetches a Firebase instance-ID token before opening the
 * payment screen in a cleared task. Camera or gallery results arrive in onActivityResult, which
 * sets the file and name used by the upload.
 */
package com.elsarix.gidicab_rider.views.Registration;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.adapters.GenderSpinnerAdapter;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.interfaces.FCMTokenUpdateListener;
import com.elsarix.gidicab_rider.other.CircleTransform;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.FCMTokenUpdate;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.ConnectionDetector;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.utilities.MultipartFileUpload.FileUpload;
import com.elsarix.gidicab_rider.utilities.MultipartFileUpload.PathUtil;
import com.elsarix.gidicab_rider.views.AddMoney.PaymentActivity;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends CoreActivity {

    private EditText firstNameEt, emailIdEt, referralCodeEt, passwordEt, confirmPasswordEt, middleNameEt, lastNameEt;
    private Spinner genderSpinner;
    private GenderSpinnerAdapter spinnerAdapter;
    /**
     * Only validateFields writes firstName, emailId, password and gender, and _userRegister reads
     * them, so registering needs a successful validation first. referralCode, password and
     * accountType start as empty strings, so they are never null when compared or sent.
     */
    private String firstName, emailId, referralCode = "", password = "", gender, accountType = "";
    private ImageView profilePicIv;
    /**
     * profileImageFile is the file attached as "profile_pic". imageFileName goes out as
     * "profile_pic_name" and holds a remote URL from the intent, a local absolute path, or a
     * generated name for "normal" accounts.
     */
    private File profileImageFile;
    private String imageFileName = null;
    /**
     * These request codes let onActivityResult tell a camera capture from a gallery pick.
     */
    private static final int REQ_PICK_FROM_CAMERA = 234;
    private static final int REQ_PICK_FROM_GALLERY = 235;
    private TextView nameTitleTV, agreeTextTv, addPicture;

    private String middleName = "", lastName = "";

    /**
     * A RESULT_OK result that comes back under this code closes this screen in onActivityResult.
     */
    private static final int REQ_NEXT_ACTIVITY = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        Utilities.setCustomTitleFont(this, toolbar);
        Intent intent = getIntent();
        // initViews must run before the prefill below, because it looks up the views written to
        // here and also reads account_type.
        initViews();
        if (intent.hasExtra("name")) {
            firstNameEt.setText(intent.getStringExtra("name"));
        }
        if (intent.hasExtra("email")) {
            emailIdEt.setText(intent.getStringExtra("email"));
        }

        if (intent.hasExtra("profile_url")) {
            addPicture.setVisibility(View.GONE);
            imageFileName = intent.getStringExtra("profile_url");
            // Spaces are replaced with %20 so the URL loads. The same avatar drawable is shown
            // while loading and on error. This URL stays in imageFileName unless onClickNext
            // replaces it for a "normal" account.
            Picasso.with(context).load(imageFileName.replace(" ", "%20")).transform(new CircleTransform()).placeholder(R.drawable.ic_avatar_rounded_black).error(R.drawable.ic_avatar_rounded_black).into(profilePicIv);
        }
        if (intent.hasExtra("gender")) {
            // The match is case-insensitive: "male" selects position 1, and any other value
            // selects position 2. Without the extra, the spinner keeps its default selection,
            // which validateFields checks through the adapter's id.
            if (intent.getStringExtra("gender").equalsIgnoreCase("male")) {
                genderSpinner.setSelection(1);
            } else {
                genderSpinner.setSelection(2);
            }
        }
    }


    @Override
    protected void initViews() {
        super.initViews();
        profilePicIv = findViewById(R.id.profilePicIv);
        nameTitleTV = findViewById(R.id.nameTitleTV);
        agreeTextTv = findViewById(R.id.agreeTextTv);
        addPicture = findViewById(R.id.addPicture);
        TextView emailTitleTv = findViewById(R.id.emailTitleTv);
        firstNameEt = findViewById(R.id.firstNameEt);
        emailIdEt = findViewById(R.id.emailIdEt);
        referralCodeEt = findViewById(R.id.referralCodeEt);
        passwordEt = findViewById(R.id.passwordEt);
        confirmPasswordEt = findViewById(R.id.confirmPasswordEt);
        genderSpinner = findViewById(R.id.genderSpinner);
        middleNameEt = findViewById(R.id.middleNameEt);
        lastNameEt = findViewById(R.id.lastNameEt);
        setFirstLetterCapital();
        Utilities.setFonts(MyApplication.openSansRegular, nameTitleTV, emailTitleTv, agreeTextTv, addPicture, findViewById(R.id.signUpTV));
        Utilities.setFonts(MyApplication.openSansSemiBold, findViewById(R.id.signUpTV));
        Utilities.setFonts(MyApplication.openSansLight, firstNameEt, emailIdEt, referralCodeEt, middleNameEt, lastNameEt, passwordEt, confirmPasswordEt);
        spinnerAdapter = new GenderSpinnerAdapter(this);
        genderSpinner.setAdapter(spinnerAdapter);
        // Without the extra, accountType stays "", so the equalsIgnoreCase checks here and in
        // validateFields and _userRegister never meet null.
        if (getIntent().hasExtra("account_type")) {
            accountType = getIntent().getStringExtra("account_type");
        }
        // Facebook accounts get no password inputs. validateFields and _userRegister skip the
        // password for the same account type, so these three checks must stay in step.
        if (accountType.equalsIgnoreCase("facebook")) {
            findViewById(R.id.viewPassWordIV).setVisibility(View.GONE);
            findViewById(R.id.confirmViewPassWordIV).setVisibility(View.GONE);
            passwordEt.setVisibility(View.GONE);
            confirmPasswordEt.setVisibility(View.GONE);
        }
        findViewById(R.id.viewPassWordIV).setOnTouchListener(onTouchPwdViewListener);
        findViewById(R.id.confirmViewPassWordIV).setOnTouchListener(onTouchConfirmPwdViewListener);
        setTermsSpannable();
    }

    private void setFirstLetterCapital() {
        // CAP_SENTENCES makes the keyboard start each name field with a capital letter.
        firstNameEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        middleNameEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        lastNameEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }


    /**
     * Shows the password in plain text only while the eye icon is held. ACTION_DOWN reveals it,
     * and ACTION_UP or ACTION_CANCEL masks it again. Returning true consumes the gesture, so the
     * view keeps getting the later UP event.
     */
    private View.OnTouchListener onTouchPwdViewListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent evt) {

            switch (evt.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    Constants.makeLog("test down");
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    Constants.makeLog("test up");
                    return true;
            }
            // Other actions, such as ACTION_MOVE, are not consumed and leave the current masking
            // unchanged.
            return false;
        }
    };
    /**
     * Works the same press-and-hold way for the confirmation field.
     */
    private View.OnTouchListener onTouchConfirmPwdViewListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent evt) {

            switch (evt.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    confirmPasswordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    Constants.makeLog("test down");
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    confirmPasswordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    Constants.makeLog("test up");
                    return true;
            }
            return false;
        }
    };

    /**
     * Checks fields in a fixed order and stops at the first failure, setting an error on that
     * field and focusing it. Each value that passes is copied into a field that _userRegister
     * reads. Returns true only when every applicable check passes.
     */
    private boolean validateFields() {
        referralCode = referralCodeEt.getText().toString();
        // Name checks run only while the first-name input is visible. When it is hidden,
        // firstName, lastName and middleName keep their earlier values.
        if (firstNameEt.getVisibility() == View.VISIBLE) {

            if (firstNameEt.getText().toString().trim().isEmpty()) {
                firstNameEt.setError(getString(R.string.please_fill_first_name));
                firstNameEt.requestFocus();
                return false;
            } else if (firstNameEt.getText().toString().length() < 3) {
                firstNameEt.setError(getString(R.string.first_name_must_have_min_3_letters));
                firstNameEt.requestFocus();
                return false;
            }
            firstName = firstNameEt.getText().toString();

            if (lastNameEt.getText().toString().trim().isEmpty()) {
                lastNameEt.setError(getString(R.string.please_fill_surname));
                lastNameEt.requestFocus();
                return false;
            } else if (lastNameEt.getText().toString().length() < 3) {
                lastNameEt.setError(getString(R.string.last_name_must_have_min_3_letters));
                lastNameEt.requestFocus();
                return false;
            }
            lastName = lastNameEt.getText().toString();
            // The middle name is optional and sent exactly as typed, even when empty.
            middleName = middleNameEt.getText().toString();
        }

        if (emailIdEt.getText().toString().length() == 0) {
            emailIdEt.setError(getString(R.string.email_must_not_be_empty));
            emailIdEt.requestFocus();
            return false;
        } else if (!Utilities.EMAIL_ADDRESS.matcher(emailIdEt.getText().toString()).matches()) {
            emailIdEt.setError(getString(R.string.enter_a_valid_email_address));
            emailIdEt.requestFocus();
            return false;
        }
        // Clears any error left from an earlier failed attempt once the email passes.
        emailIdEt.setError(null);
        emailId = emailIdEt.getText().toString();
        // Non-facebook accounts need a password of at least six characters, so "abc12" is
        // rejected. The confirmation must match it exactly: the comparison is case-sensitive and
        // untrimmed.
        if (!accountType.equalsIgnoreCase("facebook")) {
            if (passwordEt.getText().toString().length() == 0) {
                passwordEt.setError(getString(R.string.password_is_empty));
                passwordEt.requestFocus();
                return false;
            } else if (passwordEt.getText().toString().length() < 6) {
                passwordEt.setError(getString(R.string.password_required_minimum_6_letters));
                passwordEt.requestFocus();
                return false;
            }
            password = passwordEt.getText().toString();

            if (!password.equals(confirmPasswordEt.getText().toString())) {
                confirmPasswordEt.setError(getString(R.string.passwords_donot_match));
                confirmPasswordEt.requestFocus();
                return false;
            }
        }
        if (genderSpinner.getVisibility() == View.VISIBLE) {
            // An empty id from the adapter for the selected position means no real gender was
            // chosen.
            if (spinnerAdapter.getId(genderSpinner.getSelectedItemPosition()).length() == 0) {
                Toast.makeText(context, R.string.please_select_gender, Toast.LENGTH_SHORT).show();
                return false;
            }
            gender = spinnerAdapter.getId(genderSpinner.getSelectedItemPosition());
        }
        return true;
    }


    /**
     * For "normal" accounts, imageFileName is replaced by a generated name, discarding any intent
     * URL or local path. Other account types send whatever imageFileName already holds. A picked
     * photo is still attached through profileImageFile.
     */
    public void onClickNext(View view) {
        if (validateFields()) {
            if (accountType.equalsIgnoreCase("normal")) {
                imageFileName = Utilities.generateImageName();
            }
            _userRegister();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers camera or gallery only once storage write permission is granted. Otherwise it
     * requests the permission with code 9000, which onRequestPermissionsResult handles, and the
     * user must tap again after granting.
     */
    public void onClickProfilePic(View view) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            CharSequence[] items = new CharSequence[]{getString(R.string.take_photo), getString(R.string.coose_from_gallery)};

            AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);

            builder.setItems(items, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int selection) {
                    // Item 0 is the camera. Without an output URI, the capture intent returns a
                    // small bitmap in the "data" extra, which onActivityResult reads.
                    if (selection == 0) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, REQ_PICK_FROM_CAMERA);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, REQ_PICK_FROM_GALLERY);


                    }
                }
            });
            builder.setCancelable(true);
            builder.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
        }
    }

    /**
     * Saves a camera bitmap to a file for upload and shows it cut to a circle. When isDecoded is
     * true it does nothing at all; the only caller here passes false.
     */
    private void processImage(Bitmap bitmap, boolean isDecoded) {
        if (isDecoded)
            return;
        try {
            // The file name is fixed, so each new capture overwrites the previous temp file. If
            // writing fails, no earlier file is uploaded and imageFileName keeps its earlier value,
            // but the preview below still shows the new bitmap.
            profileImageFile = Utilities.getFileFromBitmap(this, bitmap, "temp_profile.jpg");
            imageFileName = profileImageFile.getAbsolutePath();
        } catch (IOException e) {
            profileImageFile = null;
            e.printStackTrace();
            Constants.makeLog("tes" + e.getMessage());
        }
        profilePicIv.setImageBitmap(new CircleTransform().transform(bitmap));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 9000) {
            // If the permission is now granted, nothing else happens; the user taps the picture
            // again to choose a source.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return;

            // After a denial, a false result here means the system will not show the prompt again.
            // The dialog therefore sends the user to this app's settings page. When it returns
            // true, nothing is shown, and the next tap requests the permission again.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Message");
                builder.setCancelable(false);
                builder.setMessage("Inorder to continue, Please grant Storage permission to RideApp");
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" URI built from this app's package name opens this app's
                        // details page rather than the general settings.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is checked first, so an OK return from the next screen closes registration before
        // any image handling runs.
        if (requestCode == REQ_NEXT_ACTIVITY && resultCode == RESULT_OK) {
            finish();
            return;
        }
        // A cancelled pick fails this test, so the current picture, file and name stay as they
        // were.
        if (resultCode == RESULT_OK && (requestCode == REQ_PICK_FROM_CAMERA || requestCode == REQ_PICK_FROM_GALLERY)) {
            if (data == null) {
                Toast.makeText(this, getString(R.string.image_selection_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            Bitmap bitmap = null;
            if (requestCode == REQ_PICK_FROM_CAMERA) {
                // Either a missing extras bundle or a missing "data" entry leaves bitmap null,
                // which the check further down reports.
                bitmap = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                if (bitmap != null) processImage(bitmap, false);
            } else if (requestCode == REQ_PICK_FROM_GALLERY) {
                if (data != null) {
                    Uri uri = data.getData();
                    try {
                        // PathUtil turns the content URI into a filesystem path. A null path means
                        // the file can't be uploaded, so the toast appears and the earlier
                        // selection is kept.
                        String uriString = PathUtil.getPath(context, uri);
                        if(uriString == null) {
                            Toast.makeText(this, getString(R.string.image_selection_failed), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        profileImageFile = new File(uriString);
                        // The path is resolved a second time to build a reduced bitmap for the
                        // preview. The upload sends the original file, not this bitmap.
                        bitmap = Utilities.makeBitmapReduced(PathUtil.getPath(context, uri), this);
                        imageFileName = profileImageFile.getAbsolutePath();
                        profilePicIv.setImageBitmap(new CircleTransform().transform(bitmap));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }


                }
            }
            // Catches a camera result without a bitmap and a gallery branch that ended without
            // one.
            if (bitmap == null) {
                Toast.makeText(this, getString(R.string.image_selection_failed), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Every path that reaches this line passes the result on to the superclass; the early
        // returns above skip it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * validateFields skips the gender check while the spinner is hidden, so gender then keeps its
     * earlier value.
     */
    private void hideGender() {
        genderSpinner.setVisibility(View.GONE);
    }

    /**
     * validateFields decides by firstNameEt's visibility whether to check the names, so these
     * views are hidden together.
     */
    private void hideName() {
        firstNameEt.setVisibility(View.GONE);
        nameTitleTV.setVisibility(View.GONE);
        middleNameEt.setVisibility(View.GONE);
        lastNameEt.setVisibility(View.GONE);
    }

    public void onClickBackButton(View view) {
        onBackPressed();
    }

    private void setTermsSpannable() {
        // The text is a fixed English string built in code rather than read from resources.
        String agree = "By tapping the register I agree to Ride App's " + "terms and conditions";
        SpannableString spannable = new SpannableString(agree);
        // Index 46 is where "terms and conditions" starts
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 46, agree.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A tap fetches the terms only when ConnectionDetector reports a connection; otherwise it
        // shows its error dialog.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (ConnectionDetector.isConnected(RegistrationActivity.this))
                    _getTerms();
                else ConnectionDetector.errorDialog(RegistrationActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link styling but removes the underline that ClickableSpan draws by
                // default.
                ds.setUnderlineText(false);
            }
        };
        spannable.setSpan(clickableSpan, 46, agree.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreeTextTv.setText(spannable);
        // Without LinkMovementMethod, the TextView would not deliver taps to the ClickableSpan.
        agreeTextTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Posts the app key and shows the HTML found at data.content in a titled dialog. Both the
     * success path and the error path hide the progress dialog.
     */
    private void _getTerms() {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        showProgressD();
        new CustomVolleyRequest(this, "https://api.example/android/Passenger/termsandconditions", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                try {
                    // The progress dialog is hidden before parsing. A JSON failure then goes
                    // through onVolleyError, which hides it again and shows an alert.
                    hideProgressD();
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
                    customAlertDialog.setHtmlContentMessage(response.getJSONObject("data").getString("content"));
                    customAlertDialog.setTitle(getString(R.string.terms_and_conditions));
                    customAlertDialog.setOkButton(getString(R.string.ok), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response missing "data" or "content" ends in the same alert as a network
                    // error, carrying the internal-error message.
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(context, null, error);
            }
        });
    }

    /**
     * This function is used to register the user.
     */
    private void _userRegister() {

        // The progress dialog is hidden only in onVolleyError. On success it stays up until
        // openHomePage finishes the activity.
        showProgressD();
        FileUpload upload = new FileUpload();
        // The photo part is attached only when a local file exists. A remote profile URL is sent
        // only as the "profile_pic_name" text.
        if (profileImageFile != null)
            upload.addFileParam("profile_pic", profileImageFile);
        upload.addStringParam("appkey", preferenceManager.getAppKey(false));
        // getStringExtra returns null when the intent has no "user_id", and that value is passed
        // on as is.
        upload.addStringParam("user_id", getIntent().getStringExtra("user_id"));
        upload.addStringParam("first_name", firstName);
        upload.addStringParam("middle_name", middleName);
        upload.addStringParam("last_name", lastName);
        upload.addStringParam("mail", emailId);
        upload.addStringParam("referral_code", referralCode);
        upload.addStringParam("account_type", accountType);
        upload.addStringParam("gender", gender);
        upload.addStringParam("profile_pic_name", imageFileName);
        // The password goes out only for non-facebook accounts, matching the check in
        // validateFields.
        if (!accountType.equalsIgnoreCase("facebook")) {
            upload.addStringParam("password", password);
        }
        upload.setListener(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                try {
                    // On a true status, the session object and token are stored before navigating.
                    // The coupon lines are stored only when "coupon_text_line1" exists, and
                    // "coupon_text_line2" must then be present too, or the JSONException path
                    // shows the error alert.
                    if (response.getBoolean("status")) {
                        preferenceManager.setUserSession(response.getJSONObject("data"));
                        preferenceManager.setUserToken(response.getString("token"));
                        if (response.has("coupon_text_line1"))
                            preferenceManager.setCouponOffer(response.getString("coupon_text_line1"), response.getString("coupon_text_line2"));
                        openHomePage();
                    } else onVolleyError(response.getString("message"));
                } catch (JSONException e) {
                    onVolleyError(getString(R.string.internal_error_occurred));
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(context, null, error);
            }
        });
        // The listener is set before execute, so every response reaches it.
        upload.execute("https://api.example/android/Passenger/register_user_new");
    }

    /**
     * Runs after a successful registration. It asks Firebase for the instance-ID token and, when
     * there is one, sends it through FCMTokenUpdate. The payment screen opens only after that
     * update completes. The two extras tell PaymentActivity that it was reached from registration.
     */
    private void openHomePage() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "getInstanceId failed", task.getException());
                        }
                        // Get new Instance ID token
                        String token = task.isSuccessful() ? task.getResult().getToken() : null;
                        Constants.makeLog("fcm token : " + token);
                        // With no token, or when the lookup failed, navigation goes ahead without
                        // the update call.
                        if (token != null) {
                            new FCMTokenUpdate(token, getApplicationContext(), new FCMTokenUpdateListener() {
                                @Override
                                public void onCompleteUpdate() {
                                    Intent intent = new Intent(context, PaymentActivity.class);
                                    // CLEAR_TASK together with NEW_TASK starts a fresh task, so
                                    // back from the payment screen cannot return to registration.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("is_from_payment_options", true);
                                    intent.putExtra("is_from_registration", true);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        } else {
                            Intent intent = new Intent(context, PaymentActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("is_from_payment_options", true);
                            intent.putExtra("is_from_registration", true);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
    }
}
