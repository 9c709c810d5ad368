// Stands in for com.facebook.GraphResponse of the Facebook SDK (facebook-core).
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject graphObject;

    GraphResponse(JSONObject graphObject) {
        this.graphObject = graphObject;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: " + (graphObject == null ? 404 : 200) + ", graphObject: " + graphObject + "}";
    }
}
