/*
 * Holds one wallet history entry read from a JSON object. getString throws JSONException when any
 * of the four keys is missing, and the activity's response handler catches it.
 */
package com.elsarix.gidicab_rider.views.EWallet;

import org.json.JSONException;
import org.json.JSONObject;

class EWalletItem {
    String date, description, amount, amount_colour;

    public EWalletItem(JSONObject object) throws JSONException {
        date = object.getString("date");
        description = object.getString("description");
        amount = object.getString("amount");
        amount_colour = object.getString("amount_colour");
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getAmount() {
        return amount;
    }

    public String getAmount_colour() {
        return amount_colour;
    }
}
