/*
 * Persists the rider's account, session and app settings in two private SharedPreferences files.
 * The main file holds login data, trip state, home, work and saved places, pickup, wallet, token
 * and coupon text, and clearSession wipes it. The static file keeps the support number and version
 * code across logouts. Every setter writes through a shared editor and commits at once. The
 * constructor copies the user id, names, email, mobile and photo into fields, so those getters
 * return the values present when the instance was built. Checks such as isUserLogged, hasHomePlace
 * and hasPickUp derive their answer from the stored strings.
 */
package com.elsarix.gidicab_rider.other;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.other.Address.PlaceItem;
import com.elsarix.gidicab_rider.utilities.GetEncrypt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceManager {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Cached once at construction; setUserDetails, setUserSession and the single-field setters
     * write to the file but do not refresh these fields.
     */
    private String userID;
    private String userName, userFullName;
    private String userMail;
    private String mobileNumber;
    private String userProfileImage;
    private final String PREF_PICKUP_LAT = "pref_pickup_lat?*";
    private final String PREF_PICKUP_LONG = "pref_pickup_long?*";
    /**
     * Separate file that clearSession leaves untouched.
     */
    private SharedPreferences staticPreference;
    private SharedPreferences.Editor staticEditor;
    private String PREF_SUPPORT_NUMBER = "icabsupportnumber?";
    private String PREF_VERSION_CODE = "prefversioncode?";
    private final String PREF_SELECTED_LANGUAGE="pref_selected_lang";
    private final String PREF_CONTACT_HISTORY="pref_contact_history?";
    private final String PREF_TOKEN="pref_token?";
    private final String PREF_REFCODE_SHARE_MESSAGE="pref_ref_code_share_message?";
    private final String PREF_COUPON_TEXTLINE_1="pref_coupon_textline1";
    private final String PREF_COUPON_TEXTLINE_2="pref_coupon_textline2";

    public PreferenceManager(Context context) {
        preferences = context.getSharedPreferences("infiniteCabPassengerPreference", Context.MODE_PRIVATE);
        editor = preferences.edit();

        staticPreference = context.getSharedPreferences("static_pref?!", Context.MODE_PRIVATE);
        staticEditor = staticPreference.edit();


        // Missing keys read as empty strings, which isUserLogged treats as logged out.
        userID = preferences.getString("user_id_prefs", "");
        userName = preferences.getString("user_full_name", "");
        userFullName = preferences.getString("user_full_name", "");
        userMail = preferences.getString("user_email", "");
        mobileNumber = preferences.getString("user_mobile", "");
        userProfileImage = preferences.getString("user_photo", "");
    }

    public String getUserId() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getLastTripId() {
        return preferences.getString("infcablasttripid", "");
    }

    public void resetLastTripId() {
        editor.putString("infcablasttripid", "");
        // commit writes synchronously and also flushes any other edits still pending on the shared
        // editor.
        editor.commit();
    }

    public void setLastTripId(String tripid) {
        editor.putString("infcablasttripid", tripid);
        editor.commit();
    }

    public String getLastDriverData() {
        return preferences.getString("infcablasttripdriverdetail", "");
    }

    public void resetLastDriverData() {
        editor.putString("infcablasttripdriverdetail", "");
        editor.commit();
    }

    public void setLastDriverData(String tripDriverData) {
        editor.putString("infcablasttripdriverdetail", tripDriverData);
        editor.commit();
    }

    public String getUserMail() {
        return userMail;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getUserProfileImage() {
        // Re-read on every call instead of using the cached field, so a setUserProfileImage on
        // this instance is seen; spaces become %20 for use in a URL, e.g. "my pic.jpg" gives
        // "my%20pic.jpg".
        userProfileImage = preferences.getString("user_photo", "");
        return userProfileImage.replace(" ", "%20");
    }

    public void setUserFullName(String name) {
        editor.putString("user_full_name", name);
        editor.commit();
    }

    public void setUserMail(String email) {
        editor.putString("user_email", email);
        editor.commit();
    }

    public void setMobileNumber(String mobileNumber) {
        editor.putString("user_mobile", mobileNumber);
        editor.commit();
    }

    public void setUserProfileImage(String userProfileImage) {
        editor.putString("user_photo", userProfileImage);
        editor.commit();
    }

    public Boolean isUserLogged() {
        // An empty id, including the default for a missing key, means no one is logged in.
        return getUserId().length() != 0;
    }

    public void setHome(String lat, String lon, String name, String id) {
        editor.putString("home_name", name);
        editor.putString("home_lat", lat);
        editor.putString("home_lon", lon);
        editor.putString("home_id", id);
        editor.commit();

    }

    public void setWork(String lat, String lon, String name, String id) {
        editor.putString("work_name", name);
        editor.putString("work_lat", lat);
        editor.putString("work_lon", lon);
        editor.putString("work_id", id);
        editor.commit();
    }

    public PlaceItem getHome() {
        String lat = preferences.getString("home_lat", "");
        String lon = preferences.getString("home_lon", "");
        String name = preferences.getString("home_name", "");
        String id = preferences.getString("home_id", "");
        // All four values are stored as strings; missing keys reach PlaceItem as empty strings.
        return new PlaceItem(lat, lon, name, id);
    }

    public PlaceItem getWork() {
        String lat = preferences.getString("work_lat", "");
        String lon = preferences.getString("work_lon", "");
        String name = preferences.getString("work_name", "");
        String id = preferences.getString("work_id", "");
        return new PlaceItem(lat, lon, name, id);
    }

    public Boolean hasHomePlace() {
        // True only when the PlaceItem built from the stored strings ends up with a non-null
        // latLng.
        return getHome().latLng != null;
    }

    public Boolean hasWorkPlace() {
        return getWork().latLng != null;
    }

    public void setPickupLatLong(String lat, String lng) {
        editor.putString(PREF_PICKUP_LAT, lat);
        editor.putString(PREF_PICKUP_LONG, lng);
        editor.commit();
    }

    public LatLng getPickupLatLong() {
        try {
            // A missing key yields an empty string, which parseDouble rejects; the exception is
            // caught and null is returned, which is how hasPickUp detects that no pickup was set.
            Double lat = Double.parseDouble(preferences.getString(PREF_PICKUP_LAT, ""));
            Double lng = Double.parseDouble(preferences.getString(PREF_PICKUP_LONG, ""));
            return new LatLng(lat, lng);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public boolean hasPickUp() {
        return getPickupLatLong() != null;
    }

    public void clearSession() {
        // Clears only the main file; the support number and version code in the static file
        // survive.
        editor.clear();
        editor.commit();
    }

    /**
     * Each getString throws JSONException on a missing key, which aborts before commit. The field
     * names read here differ from those setUserSession reads, e.g. fullname and profile_pic versus
     * full_name and image.
     */
    public void setUserDetails(JSONObject userData) throws JSONException {
        editor.putString("user_id_prefs", userData.getString("user_id"));

        editor.putString("username_prefs", userData.getString("user_name"));

        editor.putString("user_full_name", userData.getString("fullname"));
        editor.putString("user_mobile", userData.getString("mobile"));
        editor.putString("user_email", userData.getString("email"));
        editor.putString("user_photo", userData.getString("profile_pic"));
        editor.putString("referral_code", userData.getString("referral_code"));
        editor.commit();
    }

    public String getAccountType() {
        return preferences.getString("prefaccounttype?", "");
    }


    public void setSupportNumber(String supportNumber) {
        staticEditor.putString(PREF_SUPPORT_NUMBER, supportNumber);
        staticEditor.commit();
    }

    public String getSupportNumber() {
        // Falls back to a fixed number when none has been stored.
        return staticPreference.getString(PREF_SUPPORT_NUMBER, "767");
    }


    public void setVersionCode(int versionCode) {
        staticEditor.putInt(PREF_VERSION_CODE, versionCode);
        staticEditor.commit();
    }

    public int getVersionCode() {
        // 0 means no version code has been stored yet.
        return staticPreference.getInt(PREF_VERSION_CODE, 0);
    }

    public String getWalletAmount() {
        return preferences.getString("wallet_amount", "0");
    }

    public void setWalletAmount(String amount) {
        editor.putString("wallet_amount", amount);
        editor.commit();
    }

    public String getCurrencyFormatedString(Object object) {
        // Prefixes the naira sign U+20A6 to the argument's string form, e.g. 1500 becomes ₦1500.
        return "\u20A6" + object;
    }

    public String getReferrelCode() {
        return preferences.getString("referral_code", "");
    }

    /**
     * Entries with a missing or mistyped field, or a latitude or longitude that is not a number,
     * are skipped. The rest are stored in PlaceItem.serialise() form, not in the server's field
     * names.
     */
    public void setSavedPlace(JSONArray savedArray) {
        JSONArray optimizedArray = new JSONArray();
        for (int i = 0; i < savedArray.length(); i++) {

            try {
                JSONObject item = savedArray.getJSONObject(i);
                // Latitude and longitude arrive as strings and are parsed here, so a non-numeric
                // value skips just this entry.
                Double lat = Double.parseDouble(item.getString("latitude"));
                Double lon = Double.parseDouble(item.getString("longitude"));
                String address = item.getString("address");
                String id = item.getString("id");
                String title = item.getString("title");
                PlaceItem place = new PlaceItem(title, address, lat, lon, id);
                optimizedArray.put(new JSONObject(place.serialise()));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The whole list is replaced, so an input with no valid entries stores an empty array.
        editor.putString("savedplaces?", optimizedArray.toString());
        editor.commit();
    }


    public JSONArray getSavedPlaces() {
        try {
            // Before any setSavedPlace, the default empty string fails to parse and the empty
            // array below is returned.
            return new JSONArray(preferences.getString("savedplaces?", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Loads the full profile from the response in one commit. Here username_prefs gets the mobile
     * number, and wallet, rating, join date and account type are stored too, for getWalletAmount,
     * getUserRating and getAccountType to read.
     */
    public void setUserSession(JSONObject userData) throws JSONException {
        editor.putString("user_id_prefs", userData.getString("user_id"));

        editor.putString("username_prefs", userData.getString("mobile"));

        editor.putString("user_full_name", userData.getString("full_name"));
        editor.putString("user_mobile", userData.getString("mobile"));
        editor.putString("user_email", userData.getString("email"));
        editor.putString("user_photo", userData.getString("image"));
        editor.putString("referral_code", userData.getString("referral_code"));
        editor.putString("wallet_amount", userData.getString("wallet_balance"));
        editor.putString("prefrating?", userData.getString("rating"));
        editor.putString("prefjoindate?", userData.getString("join_date"));
        editor.putString("prefaccounttype?", userData.getString("account_type"));
        editor.commit();

    }

    public String getAppKey(boolean isMd5) {
        // true returns the token stored by setUserToken; false returns GetEncrypt.md5Encrypt().
        if (isMd5)
            return getToken();
        else
            return GetEncrypt.md5Encrypt();
    }

    public void setStartLocation(Double lat, Double lon, String name) {
        editor.putString("prefstartlocname?", name);
        // The Doubles are stored as strings by concatenation, so a null lat is stored as the text
        // "null".
        editor.putString("prefstartloclat?", "" + lat);
        editor.putString("prefstartloclon?", "" + lon);
        editor.commit();
    }

    public PlaceItem getStartLocation() {
        String lat = preferences.getString("prefstartloclat?", "");
        String lon = preferences.getString("prefstartloclon?", "");
        String name = preferences.getString("prefstartlocname?", "");
        // Uses the three-argument PlaceItem with no id, unlike getHome and getWork.
        return new PlaceItem(lat, lon, name);

    }


    public Boolean hasStartLocation() {
        return getStartLocation().latLng != null;
    }


    public void setSelectedLanguage(String selectedLanguage){
        editor.putString(PREF_SELECTED_LANGUAGE, selectedLanguage);
        editor.commit();
    }

    public String getSelectedLanguage(){
        // Defaults to "english" until a language is chosen.
        return preferences.getString(PREF_SELECTED_LANGUAGE, "english");

    }

    public void setContactsArray(JSONArray jsonArray){
        editor.putString(PREF_CONTACT_HISTORY, jsonArray.toString());
        editor.commit();
    }

    public JSONArray getContactsArray(){
        JSONArray contactArray;
        try {
            // Empty or unparsable history falls back to an empty array, so callers never receive
            // null.
            contactArray=  new JSONArray(preferences.getString(PREF_CONTACT_HISTORY, ""));

        } catch (JSONException e) {
            e.printStackTrace();
            contactArray=  new JSONArray();
        }

        return  contactArray;
    }

    public void setUserRating(String rating) {
        editor.putString("prefrating?",rating);
        editor.commit();
    }
    public void setUserToken(String token){
        editor.putString(PREF_TOKEN, token);
        editor.commit();

    }


    public String getToken(){
        return  preferences.getString(PREF_TOKEN,"");
    }

    public String getUserRating(){
        // Defaults to "5" until setUserRating or setUserSession stores a rating.
        return preferences.getString("prefrating?","5");
    }

    public void setReferalCodeShareMessage(String message){
        editor.putString(PREF_REFCODE_SHARE_MESSAGE,message);
        editor.commit();
    }

    public String getReferalCodeShareMessage() {
        // The default embeds the current referral code, so it is rebuilt on each call; it is used
        // only when no share message has been stored.
        String defaultMessage = "Hi, I just discovered a taxi App called Gidi Cab, cheaper than any other, where you can earn on every ride and you can also take a ride and pay later. Please sign up with my referral code "+getReferrelCode();
        return preferences.getString(PREF_REFCODE_SHARE_MESSAGE,defaultMessage);
    }

    public void setCouponOffer(String textLine1, String textLine2) {
        editor.putString(PREF_COUPON_TEXTLINE_1,textLine1);
        editor.putString(PREF_COUPON_TEXTLINE_2,textLine2);
        editor.commit();
    }

    public String getCouponTextline1() {
        return preferences.getString(PREF_COUPON_TEXTLINE_1,"");
    }

    public String[] getCouponTexts() {
        // Reads both lines and then clears them, so the offer is handed out once. After this call
        // hasCoupon returns false until setCouponOffer stores new text.
        String[] strings = {getCouponTextline1(),getCouponTextline2()};
        setCouponOffer("","");
        return strings;
    }

    public String getCouponTextline2() {
        return preferences.getString(PREF_COUPON_TEXTLINE_2,"");
    }

    public boolean hasCoupon() {
        // Only the first text line decides, and whitespace-only text counts as no coupon.
        return !getCouponTextline1().trim().isEmpty();
    }
}
