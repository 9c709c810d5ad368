/*
 * Holds one chat message: its time, its text and whether the rider sent it. The JSON constructor
 * maps a server record, treating an is_from_company value of "0" in any letter case as the rider's
 * own message; the other constructor builds a locally sent message.
 */
package com.elsarix.gidicab_rider.views.ComplaintChat;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintsChatItem {
    private String id, time, text;
    private boolean isSelf;

    public ComplaintsChatItem(JSONObject object) throws JSONException {
        isSelf = object.getString("is_from_company").equalsIgnoreCase("0");
        text = object.getString("msg_text");
        time = object.getString("time");
    }

    public ComplaintsChatItem(String time, String text, boolean isSelf) {
        this.time = time;
        this.text = text;
        this.isSelf = isSelf;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }
}
