/*
 * Holds one booked ride's display values for the adapter. Date and time come from the first two
 * entries of result, so it needs at least two. Coordinates are set afterwards through setLatlng,
 * which returns this for chaining. Until then both getters return null.
 */
package com.elsarix.gidicab_rider.views.BookedRides;

import com.google.android.gms.maps.model.LatLng;

public class BookedRideDataSet {

    public String date;
    public String time;
    public String from;
    public String to;
    private LatLng fromLatlng, toLatlng;
    public String trip_id;

    public String driverName;
    public String driverDetailJSonString;

    public BookedRideDataSet(
            String result[],
            String pickupAddress,
            String dropAddress,
            String rideId,
            String driverName,
            String driverDetailJSonString
    ) {
        this.date = result[ 0 ];
        this.time = result[ 1 ];
        this.from = pickupAddress;
        this.to = dropAddress;
        this.trip_id = rideId;
        this.driverName = driverName;
        this.driverDetailJSonString = driverDetailJSonString;

    }

    public LatLng getFromLatlng() {
        return fromLatlng;
    }

    public LatLng getToLatlng() {
        return toLatlng;
    }

    public BookedRideDataSet setLatlng(LatLng fromLatlng, LatLng toLatlng) {
        this.toLatlng = toLatlng;
        this.fromLatlng = fromLatlng;
        return this;
    }
}
