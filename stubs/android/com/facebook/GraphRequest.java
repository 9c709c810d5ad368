// Stands in for com.facebook.GraphRequest of the Facebook SDK (facebook-core): a "me" request
// answers, on the main looper, with the fields asked for (default id and name) of the profile set
// with LoginManager.setProfile.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = me(parameters.getString("fields", "id,name"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    private static JSONObject me(String fields) {
        JSONObject profile = LoginManager.getProfile();
        if (profile == null) {
            return null;
        }
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                // "picture.type(large)" asks for "picture".
                String name = field.trim().split("[.{(]")[0];
                if (profile.has(name)) {
                    me.put(name, profile.get(name));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
