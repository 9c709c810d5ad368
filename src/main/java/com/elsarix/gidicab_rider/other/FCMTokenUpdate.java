/*
 * Sends the device's messaging token to the backend for the logged-in user, then calls the
 * listener's onCompleteUpdate. The constructor does all the work: with no stored user id it
 * completes at once, otherwise it POSTs the token through CustomVolleyRequest with itself as the
 * callback. A successful reply may carry user_data, which replaces the stored session. Both the
 * success and error callbacks end in the same listener call.
 */
package com.elsarix.gidicab_rider.other;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.interfaces.FCMTokenUpdateListener;
import com.elsarix.gidicab_rider.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMTokenUpdate implements CustomVolleyListener {
    private FCMTokenUpdateListener fcmTokenUpdateListener;
    private PreferenceManager preferenceManager;

    public FCMTokenUpdate(String fcmId, Context context, FCMTokenUpdateListener fcmTokenUpdateListener) {
        this.fcmTokenUpdateListener = fcmTokenUpdateListener;
        preferenceManager = new PreferenceManager(context);
        SharedPreferences preferences = Utilities.getSharedPreference(context);
        String userId = preferences.getString("user_id_prefs", "");
        // An empty id means no one is logged in, so no request is made.
        if (userId.equalsIgnoreCase("")) {
            Constants.makeLog("No logged user found. Exiting FCM update");
            if (fcmTokenUpdateListener != null) {
                fcmTokenUpdateListener.onCompleteUpdate();
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferences.getString("user_id_prefs", ""));
        params.put("gcm_id", fcmId);
        params.put("device_type", "android");
        // CustomVolleyRequest adds language_name to these params; if the reply has session_status
        // false, neither callback here runs, so the listener is not called in that case.
        new CustomVolleyRequest(context,  "https://androidapp.rideservice.example/android/Passenger/updategcmid", params, this);

    }

    @Override
    public void onCompleteExecution(JSONObject result) {
        try {
            if (result.has("user_data")) {
                JSONObject userData = result.getJSONObject("user_data");
                preferenceManager.setUserSession(userData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reuses the error path so both outcomes notify the listener the same way; the message is
        // ignored.
        onVolleyError("");
    }

    @Override
    public void onVolleyError(String errorMsg) {
        if (fcmTokenUpdateListener != null) {
            fcmTokenUpdateListener.onCompleteUpdate();
        }
    }
}
