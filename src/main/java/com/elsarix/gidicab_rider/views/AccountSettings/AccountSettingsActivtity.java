/*
 * Lets a signed-in rider view and edit account details: name, mobile number, profile photo, saved
 * home and work places, and language, plus links to the profile, about and saved-places screens
 * and sign-out. Values shown come from PreferenceManager; setData and setAddress redraw the screen
 * from it on create and on every resume. Home and work edits follow a chain: a tap on an add link
 * records which slot is being set in placePickPosition, opens the place picker, geocodes the
 * result and posts it to the server, then stores the server's copy and redraws. Photo changes go
 * from permission check to the selection dialog, then to camera or gallery, into onActivityResult
 * and finally a multipart upload that reads the shared profileImageFile field.
 */
package com.elsarix.gidicab_rider.views.AccountSettings;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.Database.CabDatabase;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.interfaces.FCMTokenUpdateListener;
import com.elsarix.gidicab_rider.other.Address.GetAddress;
import com.elsarix.gidicab_rider.other.Address.GetAddressListener;
import com.elsarix.gidicab_rider.other.Address.PlaceItem;
import com.elsarix.gidicab_rider.other.AlertDialog.ImageSelectionAlertDialog;
import com.elsarix.gidicab_rider.other.AlertDialog.ImageSelectorListner;
import com.elsarix.gidicab_rider.other.CircleTransform;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.FCMTokenUpdate;
import com.elsarix.gidicab_rider.other.MultiLanguage.LanguageAdapter;
import com.elsarix.gidicab_rider.other.MultiLanguage.LanguageAlertDialog;
import com.elsarix.gidicab_rider.other.MultiLanguage.LanguageClickListener;
import com.elsarix.gidicab_rider.other.MultiLanguage.LanguageItem;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.utilities.MultipartFileUpload.FileUpload;
import com.elsarix.gidicab_rider.utilities.MultipartFileUpload.PathUtil;
import com.elsarix.gidicab_rider.views.AboutUs;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.CustomPickUpLocation.CustomPlacePickerActivity;
import com.elsarix.gidicab_rider.views.Login.NewLoginActivity;
import com.elsarix.gidicab_rider.views.Profile.ProfileActivity;
import com.elsarix.gidicab_rider.views.SavedPlaces.SavedPlacesActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ImageSelectorListner so the photo-choice dialog opened by selectImage reports the
 * user's choice back through onSelected.
 */
public class AccountSettingsActivtity extends CoreActivity implements ImageSelectorListner {

    /**
     * Request code passed to startActivityForResult in setUpLocationPicker and matched in
     * onActivityResult.
     */
    private static final int REQUEST_PLACE_PICKER = 103;

    /**
     * Holds a display name, "English" or "French", not a language code; it is also handed to
     * LanguageAdapter.
     */
    String lang;


    private TextView nameTv, mobileTv, homeTv, workTv;
    private ImageView profilePicIv;
    /**
     * Camera and gallery requests use separate codes so onActivityResult knows whether the image
     * arrives as a bitmap extra or as a content Uri.
     */
    private static final int REQ_PICK_FROM_CAMERA = 234;
    private static final int REQ_PICK_FROM_GALLERY = 235;
    ImageSelectionAlertDialog imageSelectionDialog;
    /**
     * Shared between the image paths and the upload: processImage or the gallery branch sets it,
     * and _uploadProfileImage reads it, so it must be set before the upload starts.
     */
    private File profileImageFile = null;
    /**
     * used to decide when place picker is launched,
     * what to do with place selected
     */
    private int placePickPosition;
    /**
     * Delete buttons are visible only while the matching place is stored; setAddress toggles them.
     */
    private ImageView deleteHomeBtn;
    private ImageView deleteWorkBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings_activtity);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given a
        // toolbar.
        getSupportActionBar().setTitle(getString(R.string.title_activity_account_settings_activtity));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(context, toolbar);


        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        nameTv = findViewById(R.id.nameTv);
        mobileTv = findViewById(R.id.mobileTv);
        homeTv = findViewById(R.id.homeTv);
        workTv = findViewById(R.id.workTv);

        TextView accountTv = findViewById(R.id.accountTv);
        TextView aboutTv = findViewById(R.id.aboutTv);
        TextView logoutTv = findViewById(R.id.logoutTv);


        TextView languageTv = findViewById(R.id.languageTv);
        // Any stored code starting with "en" maps to English, and every other value maps to
        // French. For example, "en-US" gives English, while "fr" or "de" gives French.
        lang = preferenceManager.getSelectedLanguage();
        if (lang.startsWith("en")) {
            lang = "English";
        } else {
            lang = "French";
        }
        languageTv.setText(getString(R.string.langselected) + " " + lang);

        deleteHomeBtn = findViewById(R.id.deleteHomeBtn);
        deleteWorkBtn = findViewById(R.id.deleteWorkBtn);
        profilePicIv = findViewById(R.id.profilePicIv);

        Utilities.setFonts(MyApplication.openSansRegular, homeTv, workTv, accountTv, aboutTv, logoutTv, findViewById(R.id.changePicBtn), findViewById(R.id.nameTitleTV), findViewById(R.id.phoneTitleTV),findViewById(R.id.placesTitleTV));
        Utilities.setFonts(MyApplication.openSansBold, deleteHomeBtn, deleteWorkBtn);
        Utilities.setFonts(MyApplication.openSansSemiBold, nameTv, mobileTv);


        // Must run after the views are looked up above, since setData writes into them.
        setData();


    }

    private void setData() {

        nameTv.setText(preferenceManager.getUserFullName());
        mobileTv.setText(preferenceManager.getMobileNumber());
        // Picasso fetches the stored image URL and crops it to a circle; the rounded avatar
        // drawable shows while the image loads and stays if loading fails.
        Picasso.with(context).load(preferenceManager.getUserProfileImage())
                .transform(new CircleTransform())
                .error(R.drawable.ic_avatar_rounded_black)
                .placeholder(R.drawable.ic_avatar_rounded_black)
                .into(profilePicIv);
        setAddress();

    }

    private void setAddress() {
        PlaceItem work = preferenceManager.getWork();
        PlaceItem home = preferenceManager.getHome();


        // A null latLng is the sign that no home place is stored, so the row shows a tappable
        // "add" link instead of an address.
        if (home.latLng != null) {

            // The newline puts the title on a second line under the address.
            String address = home.address + "\n";

            String homeTitle = getString(R.string.home);
            String addS = address + homeTitle;

            Spannable spanTxt = new SpannableString(addS);
            // the title always follows the address
            spanTxt.setSpan(new RelativeSizeSpan(.7f), address.length(), addS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // indexOf(address) is always 0 because addS starts with address. For example, with "12
            // Main St\n" (11 chars) and a title "Home", addS has 15 chars; chars 0 to 11 are
            // black, and chars 11 to 15 show at 70% size.
            spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), addS.indexOf(address), address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            homeTv.setText(spanTxt);

            deleteHomeBtn.setVisibility(View.VISIBLE);

        } else {

            String string = getString(R.string.add_home);
            Spannable spanTxt = new SpannableString(string);
            // Tapping the link records slot 1 (home) before opening the picker; setLocationName
            // later reads this value to decide where the result is saved.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    placePickPosition = 1;
                    setUpLocationPicker();
                }


                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Keeps the clickable text looking like plain text by removing the default
                    // link underline.
                    ds.setUnderlineText(false);
                }
            };
            spanTxt.setSpan(clickableSpan, 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Without a LinkMovementMethod the TextView never delivers taps to the ClickableSpan.
            homeTv.setMovementMethod(new LinkMovementMethod());
            homeTv.setText(spanTxt);

            deleteHomeBtn.setVisibility(View.GONE);

        }



        // Same layout and link logic as home, using slot 2 and the work strings.
        if (work.latLng != null) {

            String address = work.address + "\n";

            String workTitle = getString(R.string.work);
            String addS = address + workTitle;

            Spannable spanTxt = new SpannableString(addS);
            // the title always follows the address
            spanTxt.setSpan(new RelativeSizeSpan(.7f), address.length(), addS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), addS.indexOf(address), address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            workTv.setText(spanTxt);

            deleteWorkBtn.setVisibility(View.VISIBLE);

        } else {

            String string = getString(R.string.add_work);
            Spannable spanTxt = new SpannableString(string);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    placePickPosition = 2;
                    setUpLocationPicker();
                }


                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            spanTxt.setSpan(clickableSpan, 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            workTv.setMovementMethod(new LinkMovementMethod());
            workTv.setText(spanTxt);

            deleteWorkBtn.setVisibility(View.GONE);

        }


    }

    public void onClickDeleteWork(View view) {
        // Sends the stored work place's server id together with the type used to choose what to
        // clear on success.
        _deleteSavePlaces(preferenceManager.getWork().getId(),"work");
    }

    public void onDeleteHome(View view) {
        _deleteSavePlaces(preferenceManager.getHome().getId(),"home");
    }

    /**
     * Posts appkey, user_id and the place id to the delete endpoint. Only on a true status is the
     * local copy cleared, and then the rows are redrawn; type must be "home" or "work" (case
     * ignored), otherwise nothing local changes.
     */
    private void _deleteSavePlaces(String id, String type) {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("appkey", preferenceManager.getAppKey(true));
        hashMap.put("user_id", preferenceManager.getUserId());
        hashMap.put("id", id);

        // The spinner is hidden in both callbacks, so every path out of the request removes it.
        showProgressD();
        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Passenger/delete_saved_place", hashMap).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();

                try {
                    if (response.getBoolean("status")) {

                        if (type.equalsIgnoreCase("home")) {
                            // Nulls replace the stored home values before setAddress redraws the
                            // rows from preferences.
                            preferenceManager.setHome(null,null,null,null);
                            setAddress();
                        } else if (type.equalsIgnoreCase("work")) {
                            preferenceManager.setWork(null,null,null,null);
                            setAddress();
                        }

                    } else {
                        // A false status sends the server's message through onVolleyError so it
                        // appears as a toast.
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; the spinner was already hidden above.
                    e.printStackTrace();
                }

            }

            @Override
            public void onVolleyError(String s) {
                hideProgressD();
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh PreferenceManager is built before setData so that values changed on screens
        // opened from here, such as profile or saved places, show on return.
        preferenceManager = new PreferenceManager(context);
        setData();
    }

    public void onClickSavedPlaces(View view) {

        Intent intent = new Intent(context, SavedPlacesActivity.class);
        // Tells SavedPlacesActivity that it was opened from this screen.
        intent.putExtra("is_from_account_settings", true);
        startActivity(intent);
    }


    public void onClickLanguage(View view) {


        // The adapter gets the display name held in lang, not the stored code.
        LanguageAdapter languageAdapter = new LanguageAdapter(this, lang);
        final LanguageAlertDialog languageAlert = new LanguageAlertDialog(this, languageAdapter);
        languageAlert.show();
        languageAdapter.setListener(new LanguageClickListener() {
            @Override
            public void onLanguageClickListener(LanguageItem lang) {
                languageAlert.dismiss();
                // The language switch is announced as a broadcast with action "reloadlanguage" and
                // the chosen code under "lang"; this method does not change its own strings.
                Intent refresh = new Intent("reloadlanguage");
                refresh.putExtra("lang",lang.languageCode);
                sendBroadcast(refresh);
            }
        });

    }

    public void onClickAccount(View view) {
        startActivity(new Intent(context, ProfileActivity.class));
    }

    public void onClickAbout(View view) {
        startActivity(new Intent(context, AboutUs.class));
    }

    public void onClickSignOut(View view) {

        // A null cancel listener leaves the dialog to close with no further action.
        new CustomAlertDialog(context)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.are_you_sure_want_to_logout))
                .setOkButton(getString(R.string.signout), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The listener is empty, so sign-out continues at once without waiting for
                        // the token reset to finish. The reset is built while the user is still
                        // stored, so it is sent for this user.
                        new FCMTokenUpdate("reset", getApplicationContext(), new FCMTokenUpdateListener() {
                            @Override
                            public void onCompleteUpdate() {
                            }
                        });

                        //clear session storage
                        preferenceManager.clearSession();


                        Intent intent = new Intent(context, NewLoginActivity.class);
                        // The local CabDatabase is emptied as well, so the next account starts
                        // without this rider's rows.
                        CabDatabase cabDatabase = new CabDatabase(context);
                        cabDatabase.deleteAll();

                        // CLEAR_TASK with NEW_TASK drops every activity in the current task, so
                        // Back from the login screen cannot return to signed-in screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                    }
                })
                .setCancelButton(getString(R.string.cancel), null);


    }

    private void setUpLocationPicker() {
        // The result returns to onActivityResult under REQUEST_PLACE_PICKER; placePickPosition
        // must already be set by the tapped link.
        startActivityForResult(new Intent(this, CustomPlacePickerActivity.class), REQUEST_PLACE_PICKER);
        Constants.makeLog("location changed");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PLACE_PICKER && resultCode == RESULT_OK) {

            // Missing "lat" or "lon" extras default to 0.
            Double latitude = data.getDoubleExtra("lat", 0f);
            Double longtude = data.getDoubleExtra("lon", 0f);
            String address = data.getStringExtra("address");
            LatLng latLng = new LatLng(latitude, longtude);

            //save picked location as home or work
            setLocationName(latLng, address);
        }

        // Both image request codes share one branch, so the null-data check covers camera and
        // gallery alike.
        if (resultCode == RESULT_OK && (requestCode == REQ_PICK_FROM_CAMERA || requestCode == REQ_PICK_FROM_GALLERY)) {


            Bitmap bmp = null;

            if (data == null) {
                Toast.makeText(this, getString(R.string.image_selection_failed), Toast.LENGTH_SHORT).show();
                return;
            }

            if (requestCode == REQ_PICK_FROM_CAMERA) {
                // The camera result carries its bitmap in the "data" extra. processImage writes it
                // to a file first because _uploadProfileImage reads profileImageFile, not the
                // bitmap.
                bmp = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                if (bmp != null) {
                    processImage(bmp, false);
                    _uploadProfileImage(bmp);
                }
            } else if (requestCode == REQ_PICK_FROM_GALLERY && data != null) {

                Uri filePath = data.getData();
                try {
                    // Converts the gallery content Uri to a file path; a null path stops with a
                    // failure toast and no upload.
                    String path = PathUtil.getPath(context, filePath);
                    if(path==null){
                        Toast.makeText(this, getString(R.string.image_selection_failed), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    profileImageFile = new File(path);
                    // The file sent is the original at path; the reduced bitmap is only used for
                    // the on-screen preview after a successful upload.
                    bmp = Utilities.makeBitmapReduced(PathUtil.getPath(context, filePath), this);
                    _uploadProfileImage(bmp);

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

            }


            // Reached with a null bitmap when the camera returned no bitmap or the gallery path
            // lookup threw URISyntaxException; either case ends with a failure toast.
            if (bmp == null) {
                Toast.makeText(this, getString(R.string.image_selection_failed), Toast.LENGTH_SHORT).show();
                return;
            }

        }
    }

    /**
     * Shows the spinner while GetAddress produces a location string for the picked point and the
     * picker's address, then saves it into the slot chosen by placePickPosition.
     */
    private void setLocationName(final LatLng latLng, String address) {


        showProgressD();
        new GetAddress(this, latLng, address).getAddress(new GetAddressListener() {
            @Override
            public void onGetAddress(String location) {

                hideProgressD();


                // Only 1 (home) and 2 (work) save anything; any other value drops the result
                // silently after the spinner hides.
                switch (placePickPosition) {

                    case 1:
                        _savePlaces("home", latLng, location);
                        break;

                    case 2:
                        _savePlaces("work", latLng, location);
                        break;


                }
            }
        });

    }

    /**
     * Posts the place to the add endpoint with an empty title. On success the local store takes
     * the server's returned coordinates, address and id, not the values that were sent.
     */
    private void _savePlaces(final String type, LatLng latLng, String address) {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("appkey", preferenceManager.getAppKey(true));
        // Coordinates go as strings through concatenation; for example, a longitude of 3.3792 is
        // sent as "3.3792".
        hashMap.put("longitude", "" + latLng.longitude);
        hashMap.put("latitude", "" + latLng.latitude);
        hashMap.put("address", address);
        hashMap.put("user_id", preferenceManager.getUserId());
        hashMap.put("type", type);
        hashMap.put("title", "");

        showProgressD();
        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Passenger/add_saved_place", hashMap).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();

                try {
                    if (response.getBoolean("status")) {

                        // The response holds a "data" object with a "home" or "work" object
                        // carrying latitude, longitude, address and id; a missing key throws
                        // JSONException and nothing is stored.
                        JSONObject data=response.getJSONObject("data");

                        if (type.equalsIgnoreCase("home")) {

                            JSONObject home=data.getJSONObject("home");

                            String lat = home.getString("latitude");
                            String lon = home.getString("longitude");
                            String addr = home.getString("address");
                            String id = home.getString("id");

                            preferenceManager.setHome(lat,lon,addr,id);

                        } else if (type.equalsIgnoreCase("work")) {

                            JSONObject work=data.getJSONObject("work");

                            String lat = work.getString("latitude");
                            String lon = work.getString("longitude");
                            String addr = work.getString("address");
                            String id = work.getString("id");

                            preferenceManager.setWork(lat,lon,addr,id);

                        }

                        //save new saved places here
                        if (data.has("saved")){
                            JSONArray saved=data.getJSONArray("saved");
                            preferenceManager.setSavedPlace(saved);
                        }

                        // Redraws the rows so the new place replaces the add link and its delete
                        // button shows.
                        setAddress();


                    } else {
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onVolleyError(String s) {
                hideProgressD();
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow behaves like the Back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickChangePhoto(View view) {

        // Storage permission gates the photo picker; without it a request is made, and the chooser
        // does not open in the same tap.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            selectImage();
        } else {
            // Code 9000 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Rechecks the current permission state instead of reading grantResults. A grant here does
        // not open the chooser; the user taps again.
        if (requestCode == 9000) {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // After a denial, a false rationale flag means the system will no longer prompt,
                // so the only way forward is the app settings page opened below.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle("Message");
                    dialog.setCancelable(false);
                    dialog.setMessage("Inorder to continue, Please grant Storage permission to RideApp");
                    dialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package Uri opens the settings details page for this app.
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    });

                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    private void selectImage() {


        // setListener returns the dialog itself, so the stored reference is the shown dialog and
        // onSelected can dismiss it.
        imageSelectionDialog = new ImageSelectionAlertDialog(this).setListener(this);
        imageSelectionDialog.show();
    }


    /**
     * With flip true nothing is written and profileImageFile keeps its old value. Otherwise the
     * bitmap is written to temp_profile.jpg; on IOException the field is set to null, so the
     * upload then goes without an image part.
     */
    private void processImage(Bitmap bitmap, boolean flip) {

        if (flip) {
            return;
        }
        try {
            profileImageFile = Utilities.getFileFromBitmap(this, bitmap, "temp_profile.jpg");
        } catch (IOException e) {
            profileImageFile = null;
            e.printStackTrace();
            Constants.makeLog("tes" + e.getMessage());
        }

    }

    private void _uploadProfileImage(final Bitmap bitmap) {

        // Sent as image_name only when a file is attached.
        final String imageName = Utilities.generateImageName();

        showProgressD();

        FileUpload fileUpload = new FileUpload();
        // With no file, the request still goes out carrying only appkey and user_id.
        if (profileImageFile != null) {
            fileUpload.addFileParam("image", profileImageFile);
            fileUpload.addStringParam("image_name", imageName);
        }




        fileUpload.addStringParam("appkey", preferenceManager.getAppKey(true));
        fileUpload.addStringParam("user_id", preferenceManager.getUserId());

        fileUpload.setListener(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {

                hideProgressD();

                try {
                    if (response.getBoolean("status")) {

                        // The preview uses the local bitmap cropped to a circle, while the
                        // server's new image URL from "data" is stored for later loads in setData.
                        profilePicIv.setImageBitmap(new CircleTransform().transform(bitmap));
                        preferenceManager.setUserProfileImage(response.getString("data"));

                        Toast.makeText(context, R.string.profile_photo_updates_successfully, Toast.LENGTH_SHORT).show();


                    } else {
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    // A malformed success response is reported with a generic internal-error
                    // toast.
                    onVolleyError(getString(R.string.internal_error_occurred));
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String s) {
                hideProgressD();
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            }
        });

        // The request starts only after the listener is set, so both callbacks are in place before
        // any response.
        fileUpload.execute("https://api.rideapp.example/android/Passenger/change_profile_pic");

    }

    @Override
    public void onSelected(String name) {
        imageSelectionDialog.dismiss();
        if (name.equals("gallery")) {
            // ACTION_PICK on external image media returns a content Uri that the gallery branch in
            // onActivityResult turns into a file path.
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pick, REQ_PICK_FROM_GALLERY);
        }
        if (name.equals("camera")) {
            // No output Uri is supplied, so the camera app returns a bitmap in the result's "data"
            // extra, which the camera branch reads.
            Intent pickImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(pickImage, REQ_PICK_FROM_CAMERA);
        }

    }


}
