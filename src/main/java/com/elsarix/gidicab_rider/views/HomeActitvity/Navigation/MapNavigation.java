/*
 * Fetches a driving route from the Directions web service and draws it on the given map as a blue
 * polyline. startNavigation sends the request and arms the isInitialised flag. The asynchronous
 * callback draws only while that flag is still set. stopNavigation clears the flag and removes any
 * line already drawn. The flag and routePolyline are the state that the callback and
 * stopNavigation share.
 */
package com.elsarix.gidicab_rider.views.HomeActitvity.Navigation;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws the driving route between two points, from the Google Directions web service. One
 * instance draws one route; stopNavigation removes it.
 */
public class MapNavigation {

    private Context context;
    private GoogleMap googleMap;
    /**
     * Null until a response is drawn, and null again after stopNavigation.
     */
    private Polyline routePolyline;
    private boolean isInitialised = false;

    public MapNavigation(Context context, GoogleMap googleMap) {
        this.context = context;
        this.googleMap = googleMap;
    }

    /**
     * Asks for the route from → to and draws it when it arrives; a failed request draws nothing.
     */
    public void startNavigation(Marker driverMarker, LatLng from, LatLng to) {
        // Set before the request goes out, so the callback sees it armed unless stopNavigation
        // runs first.
        isInitialised = true;

        HashMap<String, String> param = new HashMap<>();
        // Each point is sent as "lat,lng"; for example, a point at 6.5, 3.3 becomes
        // origin=6.5,3.3.
        param.put("origin", from.latitude + "," + from.longitude);
        param.put("destination", to.latitude + "," + to.longitude);
        param.put("key", context.getString(R.string.google_maps_key));

        new CustomVolleyRequest(context, "https://maps.googleapis.com/maps/api/directions/json", param)
                .GET(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject object) {
                        // A route that arrives after stopNavigation is dropped.
                        if (!isInitialised) {
                            return;
                        }
                        try {
                            // Only the first route's overview_polyline is used. An empty routes
                            // array or a missing key throws JSONException, which is caught below,
                            // so nothing is drawn.
                            String points = object.getJSONArray("routes").getJSONObject(0)
                                    .getJSONObject("overview_polyline").getString("points");
                            routePolyline = googleMap.addPolyline(new PolylineOptions()
                                    .addAll(Utilities.decodePolyline(points))
                                    .width(10f)
                                    .color(ContextCompat.getColor(context, R.color.blue_color)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onVolleyError(String error) {

                    }
                });
    }

    public boolean isInitialised() {
        return isInitialised;
    }

    public void stopNavigation() {
        // Clearing the flag first drops any response still in flight. Nulling the field makes a
        // second call do nothing.
        isInitialised = false;
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
    }
}
