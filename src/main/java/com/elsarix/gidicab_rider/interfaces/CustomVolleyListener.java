/*
 * Callback for CustomVolleyRequest: a parsed JSON reply or an error message.
 */
package com.elsarix.gidicab_rider.interfaces;

import org.json.JSONObject;

public interface CustomVolleyListener {
        void onCompleteExecution(JSONObject result);

        void onVolleyError(String errorMsg);

}
