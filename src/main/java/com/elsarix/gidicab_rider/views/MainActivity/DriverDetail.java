/*
 * Holds one driver's contact details, rating, optional cab details, trip addresses and an optional
 * map position. It is built either from a JSON string or from explicit values plus setters.
 * toString writes back the same keys the JSON constructor reads, and both treat the three cab keys
 * as present only when there is a cab number. The position is kept as two nullable Doubles and is
 * exposed as a LatLng only when both are set.
 */
package com.elsarix.gidicab_rider.views.MainActivity;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.utilities.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverDetail {
    /**
     * These default to empty strings, so an object made with the values-based constructor still
     * writes both address keys in toString; the JSON constructor overwrites them.
     */
    private String fromAddress = "";
    private String destAddress = "";
    private String firstName;
    private String lastName;
    private String mail;
    private String mobileNumber;
    private String profileImage;
    private String cabNumber;
    private String cabModel;
    private String cabType;
    /**
     * Boxed so that null means no position has been set, which getLocation checks.
     */
    private Double latitude;
    private Double longitude;
    private float rating = 0;

    /**
     * Each getString throws JSONException when its key is missing, so the name, mail, mobile,
     * image_name, rating and both address keys are all required.
     */
    public DriverDetail(String response) throws JSONException {

        JSONObject driverData = new JSONObject(response);

        firstName = driverData.getString("first_name");
        lastName = driverData.getString("last_name");
        mail = driverData.getString("mail");
        mobileNumber = driverData.getString("mobile");
        profileImage = driverData.getString("image_name");

        // A non-numeric rating such as "n/a" leaves rating at 0 instead of failing the whole
        // parse; a missing rating key still throws.
        try {
            rating = Float.parseFloat(driverData.getString("rating"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Only cab_number is tested, so once it exists cab_type and cab_model must exist too or
        // the constructor throws.
        if (driverData.has("cab_number")) {
            cabType = driverData.getString("cab_type");
            cabNumber = driverData.getString("cab_number");
            cabModel = driverData.getString("cab_model");
        }

        fromAddress = driverData.getString("from_address");
        destAddress = driverData.getString("dest_address");
    }

    /**
     * Leaves the cab fields and the location null and the addresses empty; setCabDetail,
     * setLocation and the address setters fill them later.
     */
    public DriverDetail(String firstName, String lastName, String mail, String mobileNumber, String profileImage, float rating) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.mail = mail;
        this.mobileNumber = mobileNumber;
        this.profileImage = profileImage;
        this.rating = rating;
    }

    public void setCabDetail(String cabNumber, String cabType, String cabModel) {
        this.cabNumber = cabNumber;
        this.cabType = cabType;
        this.cabModel = cabModel;
        Constants.makeLog("test..." + getCabModel());
    }

    public void setLocation(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns null when either coordinate is unset, so callers must check before using it.
     */
    public LatLng getLocation() {
        if (latitude == null || longitude == null)
            return null;
        return new LatLng(latitude, longitude);
    }

    public String getFullName() {
        // A null part prints as "null"; for example first name "Sam" with a null last name gives
        // "Sam null".
        return firstName + " " + lastName;
    }

    public String getMail() {
        return mail;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public float getRating() {
        return rating;
    }

    public String getCabNumber() {
        return cabNumber;
    }

    public String getCabType() {
        return cabType;
    }

    public String getCabModel() {
        return cabModel;
    }

    /**
     * The rating is written as a string, for example 4.5f becomes "4.5", which matches the
     * constructor's getString plus parseFloat. Returns null if a put throws JSONException.
     */
    @Override
    public String toString() {
        JSONObject mainObj = new JSONObject();

        try {
            mainObj.put("first_name", firstName);
            mainObj.put("last_name", lastName);
            mainObj.put("mail", mail);
            mainObj.put("mobile", mobileNumber);
            mainObj.put("image_name", profileImage);
            mainObj.put("rating", rating + "");

            // Mirrors the constructor's has("cab_number") test, so cab keys appear only when a cab
            // number is set.
            if (cabNumber != null) {
                mainObj.put("cab_type", cabType);
                mainObj.put("cab_number", cabNumber);
                mainObj.put("cab_model", cabModel);

            }
            mainObj.put("from_address", fromAddress);
            mainObj.put("dest_address", destAddress);

            return mainObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    public String getFromAddress() {
        return fromAddress;
    }

    /**
     * Returns this so the two address setters can be chained.
     */
    public DriverDetail setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
        return this;
    }

    public DriverDetail setDestAddress(String destAddress) {
        this.destAddress = destAddress;
        return this;
    }

    public String getDestAddress() {
        return destAddress;
    }

}
