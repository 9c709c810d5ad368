/*
 * Holds one cab type's quote as parsed in QuoteActivity.setData: id, names, image, fare text, ETA
 * text and nearest driver position. QuotePagerAdapter and the map listeners read the fields
 * directly.
 */
package com.elsarix.gidicab_rider.views.GetQuote;

import com.google.android.gms.maps.model.LatLng;

/**
 * POJO class for holding quote item details.
 */
public class QuoteItems {
    /**
     * Holds the response's cabtype value, later sent as the booking's cabtype.
     */
    public String cabId;
    public String cabName;
    public String cabShortName;
    public String cabImageName;
    public String totalFare;
    public String ETA = "";
    public LatLng nearestDriverLatLng = null;

    public QuoteItems(String cabId, String cabName, String cabShortName, String cabImageName, String totalFare, String ETA, LatLng nearestDriver) {
        this.cabId = cabId;
        this.cabName = cabName;
        this.cabImageName = cabImageName;
        this.cabShortName = cabShortName;
        this.totalFare = totalFare;
        this.ETA = ETA;
        this.nearestDriverLatLng = nearestDriver;
    }
}
