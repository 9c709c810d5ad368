/*
 * Receives a confirmed cancel's trip id and row position.
 */
package com.elsarix.gidicab_rider.views.BookedRides;

public interface BookedRideListener {
    void onCancelBookedTrip(String trip_id, int position);
}
