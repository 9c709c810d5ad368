/*
 * Sends the coordinates and the Maps key as a GET to the Geocoding JSON endpoint through
 * CustomVolleyRequest, and hands one address string to the GetAddressListener. The
 * formatted_address of the first result is used. A reply that cannot be read that way takes the
 * same fallback path as a request error, so the listener is reached on either path.
 */
package com.elsarix.gidicab_rider.other.Address;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.utilities.Constants;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Resolves coordinates to an address through the Google Geocoding web service. When that fails,
 * the address given to the constructor is passed on, or "lat, lng" when that is empty.
 */
public class GetAddress {

    private Context context;
    private LatLng latLng;
    private String address;

    public GetAddress(Context context, LatLng latLng, String address) {
        this.context = context;
        this.latLng = latLng;
        this.address = address;
    }

    public void getAddress(final GetAddressListener listener) {
        HashMap<String, String> param = new HashMap<>();
        // Sent as "lat,lng" with no space, e.g. 6.45 and 3.39 give "6.45,3.39"; the fallback below
        // uses ", " instead.
        param.put("latlng", latLng.latitude + "," + latLng.longitude);
        param.put("key", context.getString(R.string.google_maps_key));

        new CustomVolleyRequest(context, "https://maps.googleapis.com/maps/api/geocode/json", param)
                .GET(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject object) {
                        String foundAddress;
                        try {
                            // An empty results array makes getJSONObject(0) throw, so coordinates
                            // with no match end in the fallback rather than a crash.
                            foundAddress = object.getJSONArray("results").getJSONObject(0)
                                    .getString("formatted_address");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Reuses the error handler so that parse failures and network failures
                            // give the same fallback.
                            onVolleyError("Error occurred");
                            return;
                        }
                        Constants.makeLog("Address from latLng: " + foundAddress);
                        listener.onGetAddress(foundAddress);
                    }

                    @Override
                    public void onVolleyError(String errorMsg) {
                        // With no stored address the raw coordinates are shown, e.g. "6.45, 3.39".
                        if (address == null || address.isEmpty()) {
                            listener.onGetAddress(latLng.latitude + ", " + latLng.longitude);
                        } else {
                            listener.onGetAddress(address);
                        }
                    }
                });
    }
}
