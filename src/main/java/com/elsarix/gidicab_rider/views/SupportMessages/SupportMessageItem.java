/*
 * Holds one support thread read from a server JSON object and is not changed after construction.
 * The adapter binds its fields to a list row and passes its id on when the row is tapped.
 */
package com.elsarix.gidicab_rider.views.SupportMessages;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportMessageItem {
    private String id, content, driverName, time;
    private boolean isOpen;

    public SupportMessageItem(JSONObject j) throws JSONException {
        // A status other than "open", in any letter case, counts as closed. A missing key throws
        // JSONException, and the caller then skips the rest of that page.
        this.isOpen = j.getString("status").equalsIgnoreCase("open");
        this.content = j.getString("message");
        this.driverName = j.getString("bottom_text");
        this.time = j.getString("right_text");
        this.id = j.getString("id");
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getDriverName() {
        return driverName;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public String getTime() {
        return time;
    }
}
