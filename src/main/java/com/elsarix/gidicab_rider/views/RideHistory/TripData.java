/*
 * Holds one trip row's display strings, its encoded route for map images, and the full trip JSON
 * passed on to the detail screen.
 */
package com.elsarix.gidicab_rider.views.RideHistory;

import org.json.JSONObject;

public class TripData {

    public String tripId, encodedPolyLine, date, fare;
    public JSONObject jsonObject;

    public TripData(String tripId, String encodedPolyLine, String date, String fare, JSONObject jsonObject) {
        this.tripId = tripId;
        this.encodedPolyLine = encodedPolyLine;
        this.date = date;
        this.fare = fare;
        this.jsonObject = jsonObject;
    }
}
