/*
 * Holds one recent location, its display name and coordinates, read from a JSON object.
 */
package com.elsarix.gidicab_rider.views.LocationPicker.recent;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentLocationItem {
    private String name;
    private LatLng latLng;

    /**
     * Reads "address", "latitude" and "longitude"; a missing key or a non-numeric coordinate
     * throws JSONException.
     */
    public RecentLocationItem(JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString("address");
        latLng = new LatLng(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
