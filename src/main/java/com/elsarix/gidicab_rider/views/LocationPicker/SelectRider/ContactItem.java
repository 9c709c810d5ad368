package com.elsarix.gidicab_rider.views.LocationPicker.SelectRider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rider: name and mobile number. getJson gives the object the JSON constructor reads back,
 * as stored in the contacts list and sent as "third_party".
 */
public class ContactItem {
    private String name, number;

    public ContactItem(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public ContactItem(JSONObject object) throws JSONException {
        this(object.getString("name"), object.getString("number"));
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public JSONObject getJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("number", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
