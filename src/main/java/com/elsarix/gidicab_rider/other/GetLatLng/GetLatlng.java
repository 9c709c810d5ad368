/*
 * Resolves a Google Place ID to coordinates through the Geocoding web service. It sends the
 * request asynchronously via CustomVolleyRequest and hands the LatLng of the first result to a
 * GetLatlngListener.
 */
package com.elsarix.gidicab_rider.other.GetLatLng;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.utilities.Constants;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLatlng {

    private Context context;

    public GetLatlng(Context context) {
        this.context = context;
    }

    public void getLatLng(GetLatlngListener listener, String placeId){
        // Without a listener there is nobody to deliver the result to, so no request is sent.
        if(listener == null){return;}

        HashMap<String,String> param = new HashMap<>();
        param.put("place_id", placeId);
        param.put("key", "YOUR_GOOGLE_MAPS_API_KEY");

        new CustomVolleyRequest(context, "https://maps.googleapis.com/maps/api/geocode/json", param)
                .GET(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject object) {
                        try {
                            // Reads results[0].geometry.location; an empty results array, a
                            // missing key or a number that cannot be parsed throws, and the catch
                            // below handles it.
                            JSONArray data = (JSONArray) object.get("results");
                            JSONObject locationObj = data.getJSONObject(0)
                                    .getJSONObject("geometry")
                                    .getJSONObject("location");

                            // lat and lng are read with getString and then parsed, so both numeric
                            // and string JSON values are accepted.
                            LatLng latLng = new LatLng(Double.parseDouble(locationObj.getString("lat")),
                                    Double.parseDouble(locationObj.getString("lng")));

                            Constants.makeLog("latLng from Address: "+latLng);

                            listener.onGetLatlng(latLng);
                        }catch (Exception e){
                            e.printStackTrace();
                            // Parse failures are routed into this request's own onVolleyError
                            // handler.
                            onVolleyError("Error occurred");
                        }
                    }

                    @Override
                    public void onVolleyError(String errorMsg) {

                    }
                });

    }

}
