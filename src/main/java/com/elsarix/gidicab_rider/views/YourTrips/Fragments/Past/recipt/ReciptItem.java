/*
 * Holds one receipt row: its title, value, bold flag and two colours, all read as strings from a
 * JSON object.
 */
package com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.recipt;

import org.json.JSONException;
import org.json.JSONObject;

class ReciptItem {

    private String title, value, isBold, titleColor, valueColor;

    public ReciptItem(JSONObject detailsObj) {

        // Keys are read in order, and the first missing one throws, which leaves that field and
        // all later ones null. For example, a row without "bold" keeps its title and value but has
        // null for the bold flag and both colours.
        try {
            title = detailsObj.getString("title");
            value = detailsObj.getString("value");
            isBold = detailsObj.getString("bold");
            titleColor = detailsObj.getString("title_colour");
            valueColor = detailsObj.getString("font_colour");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }


    public String getIsBold() {
        return isBold;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getValueColor() {
        return valueColor;
    }
}
