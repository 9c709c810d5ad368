/*
 * Pairs a trip ID with an amount as a read-only value; both are set once in the constructor and
 * only read afterwards.
 */
package com.elsarix.gidicab_rider.views.RideCompleted.BorrowRide;

public class BorrowedRide {
    private String tripId;
    private double amount;

    public BorrowedRide(String tripId, double amount) {
        this.tripId = tripId;
        this.amount = amount;
    }
    public double getAmount(){
        return amount;
    }
    public String getTripId() {
        return tripId;
    }
}
