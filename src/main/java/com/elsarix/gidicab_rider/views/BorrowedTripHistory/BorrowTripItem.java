/*
 * An immutable holder: every field is set once in the constructor and read only through its
 * getter, with no setters or logic.
 */
package com.elsarix.gidicab_rider.views.BorrowedTripHistory;

import org.json.JSONObject;

/**
 * One borrowed trip row. The full row JSON and its directions are kept for the detail screen.
 */
public class BorrowTripItem {
    private String id, date, directions;
    private float amount;
    private int status;
    private JSONObject jsonObject;

    /**
     * The arguments come in a different order from the fields, with directions last after the JSON
     * object, so callers must pass them in this order.
     */
    public BorrowTripItem(String id, String date, float amount, int status, JSONObject jsonObject, String directions) {
        this.id = id;
        this.date = date;
        this.amount = amount;
        this.status = status;
        this.jsonObject = jsonObject;
        this.directions = directions;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public float getAmount() {
        return amount;
    }

    public int getStatus() {
        return status;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getDirections() {
        return directions;
    }
}
