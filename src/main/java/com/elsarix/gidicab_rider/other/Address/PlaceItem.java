/*
 * Holds one place for the app's lists and pickers and round-trips it through JSON text.
 * Coordinates can be given as strings, as boxed Doubles or as a LatLng. The string and Double
 * forms leave latLng null when a coordinate is missing or not a number, so callers check latLng
 * before using it.
 */
package com.elsarix.gidicab_rider.other.Address;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place: title, address, coordinates (null when unknown) and the server id of a saved place.
 * serialise() gives the JSON text that PlaceItem(JSONObject) reads back.
 */
public class PlaceItem {

    public LatLng latLng;
    public String address;
    private String title;
    private String id;

    public PlaceItem(String lat, String lon, String address, String id) {
        this.address = address;
        this.id = id;
        try {
            // Text such as "abc" throws NumberFormatException here, which leaves latLng null
            // instead of failing construction.
            latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
        } catch (NumberFormatException e) {
            latLng = null;
        }
    }

    public PlaceItem(String lat, String lon, String address) {
        // Used where no server id exists; the id becomes "" rather than null.
        this(lat, lon, address, "");
    }

    public PlaceItem(String title, String address, Double lat, Double lon, String id) {
        this.title = title;
        this.address = address;
        this.id = id;
        latLng = (lat == null || lon == null) ? null : new LatLng(lat, lon);
    }

    public PlaceItem(String title, String address, Double lat, Double lon) {
        this(title, address, lat, lon, "");
    }

    public PlaceItem(String address, LatLng latLng) {
        this.address = address;
        // Title and id stay null here, so getName returns the address and getId returns null.
        this.latLng = latLng;
    }

    public PlaceItem(JSONObject object) throws JSONException {
        // Keys absent from the object give a null title or address, null coordinates and an empty
        // id, matching what serialise leaves out.
        this(object.optString("title", null), object.optString("address", null),
                object.has("lat") ? object.getDouble("lat") : null,
                object.has("lng") ? object.getDouble("lng") : null,
                object.optString("id", ""));
    }

    public String serialise() {
        JSONObject object = new JSONObject();
        try {
            // org.json's put removes the key when the value is null, so a missing title or address
            // is omitted and reads back as null.
            object.put("title", title);
            object.put("address", address);
            object.put("id", id);
            if (latLng != null) {
                object.put("lat", latLng.latitude);
                object.put("lng", latLng.longitude);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * The title, or the address when there is none.
     */
    public String getName() {
        return title == null || title.isEmpty() ? address : title;
    }

    public String getId() {
        return id;
    }
}
