package com.elsarix.gidicab_rider.views.HomeActitvity.Navigation;

import android.content.Context;
import android.location.Location;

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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws the driving route between two points, from the Google Directions web service. One
 * instance draws one route; stopNavigation removes it.
 */
public class MapNavigation {

    private Context context;
    private GoogleMap googleMap;
    private Polyline routePolyline;
    private boolean isInitialised = false;

    public MapNavigation(Context context, GoogleMap googleMap) {
        this.context = context;
        this.googleMap = googleMap;
    }

    /**
     * Asks for the route from → to and draws it when it arrives. driverMarker may be null; when
     * given, it is turned to face along the first stretch of the route. A failed request draws
     * nothing.
     */
    public void startNavigation(final Marker driverMarker, LatLng from, LatLng to) {
        isInitialised = true;

        HashMap<String, String> param = new HashMap<>();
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
                            String points = object.getJSONArray("routes").getJSONObject(0)
                                    .getJSONObject("overview_polyline").getString("points");
                            List<LatLng> route = Utilities.decodePolyline(points);

                            routePolyline = googleMap.addPolyline(new PolylineOptions()
                                    .addAll(route)
                                    .width(10f)
                                    .color(ContextCompat.getColor(context, R.color.blue_color)));

                            if (driverMarker != null && route.size() > 1) {
                                driverMarker.setRotation(toLocation(route.get(0)).bearingTo(toLocation(route.get(1))));
                            }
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
        isInitialised = false;
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
    }

    private Location toLocation(LatLng latLng) {
        Location location = new Location("route");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }
}
