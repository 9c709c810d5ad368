/*
 * Value object for one saved favourite place, built from an id, an address and a
 * latitude/longitude pair. Only the date can change after construction, through setDate.
 */
package com.elsarix.gidicab_rider.views.FavouritePlaces;

/**
 * One favourite destination: its id, address (the title from the server), position and date.
 */
public class FavouritePlaceItem {
    private String id, address, date;
    private double latitude, longitude;

    public FavouritePlaceItem(String id, String address, double latitude, double longitude) {
        this.id = id;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The constructor leaves date null, so getDate returns null until this is called.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
