/*
 * Wraps Volley form requests to the backend and turns replies into JSONObject callbacks. Each
 * constructor lazily creates one static request queue shared by all instances and stores the url
 * and parameter map. Unless disabled, it also adds the selected language as "language_name" to the
 * caller's own map. The listener constructor sends a POST at once; the others wait for GET or
 * POST, both of which funnel into request. request parses the reply, answers a session_status of
 * false with a forced re-login, and otherwise passes the JSON or an error message to the listener.
 */
package com.elsarix.gidicab_rider.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.Database.CabDatabase;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.views.SplashAndLoginSignup.SplashScreenActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomVolleyRequest {
    /**
     * Created on first construction with that call's context, then reused for the life of the
     * process.
     */
    public static RequestQueue requestQueue;
    PreferenceManager preferenceManager;
    private Map<String, String> params;
    private Context context;
    private String url;
    /**
     * 0 means the 25-second default policy with retries; only the constructor taking an int sets
     * another value.
     */
    private int timeOut = 0;


    public CustomVolleyRequest(Context context, String url, Map<String, String> params) {
        // HurlStack is given Config.serverUrl as its URL rewriter, so every request URL passes
        // through it before being sent.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context, new HurlStack(Config::serverUrl));
        preferenceManager = new PreferenceManager(context);
        this.url = url;
        this.params = params;
        this.context = context;
        // put writes into the map the caller passed, so the caller sees this entry too.
        this.params.put("language_name", preferenceManager.getSelectedLanguage());
        Constants.makeLog("sending " + params.toString() + " to " + url);
        VolleyLog.DEBUG = true;
    }

    public CustomVolleyRequest(Context context, String url, Map<String, String> params, int timeOut) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context, new HurlStack(Config::serverUrl));
        preferenceManager = new PreferenceManager(context);
        this.url = url;
        this.params = params;
        this.context = context;
        this.params.put("language_name", preferenceManager.getSelectedLanguage());
        this.timeOut = timeOut;
        Constants.makeLog("sending " + params.toString() + " to " + url);
        VolleyLog.DEBUG = true;
    }

    public CustomVolleyRequest(Context context, String url, Map<String, String> params, CustomVolleyListener customVolleyListener) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context, new HurlStack(Config::serverUrl));
        preferenceManager = new PreferenceManager(context);
        this.context = context;
        this.params = params;
        this.url = url;
        this.params.put("language_name", preferenceManager.getSelectedLanguage());
        // The request is queued before the log line below and before the constructor returns.
        request(Request.Method.POST, this.params, customVolleyListener);
        Constants.makeLog("sending " + params.toString() + " to " + url);
    }

    public CustomVolleyRequest(Context context, String url, Map<String, String> params, boolean disableInsertingLanguageKey) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context, new HurlStack(Config::serverUrl));
        preferenceManager = new PreferenceManager(context);
        this.url = url;
        this.params = params;
        this.context = context;
        // Pass true for endpoints that must not receive the language_name field.
        if (!disableInsertingLanguageKey)
            this.params.put("language_name", preferenceManager.getSelectedLanguage());
        Constants.makeLog("sending " + params.toString() + " to " + url);
        VolleyLog.DEBUG = true;
    }

    /**
     * Valid JSON without a false session_status goes to onCompleteExecution; unparsable text gives
     * onVolleyError("Internal error occurred"); a transport or HTTP error gives
     * onVolleyError("Network error occurred."); a false session_status with an Activity context
     * calls neither. Volley delivers these on the main thread by default, so the dialog and
     * listener can touch views.
     */
    public void request(int method, final Map<String, String> params, final CustomVolleyListener customVolleyListener) {

        StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Constants.makeLog("Response of : " + url + " is :" + response);
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    // has is checked first because getBoolean throws JSONException when the key is
                    // missing, which would send a normal reply to the error callback. The expiry
                    // path needs an Activity for the dialog and finish; with any other context the
                    // reply goes to the listener like any other.
                    if (responseJSON.has("session_status") && !responseJSON.getBoolean("session_status") && context instanceof Activity) {
                        String msg = context.getString(R.string.you_session_has_been_expired);
                        new CustomAlertDialog(context)
                                .setMessage(msg)
                                .setOkButton(context.getString(R.string.log_in), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Clears the stored session and local database, then
                                        // restarts at the splash screen in a new cleared task, so
                                        // no earlier screen remains on the back stack.
                                        preferenceManager.clearSession();
                                        new CabDatabase(context).deleteAll();
                                        Intent intent = new Intent(context, SplashScreenActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        context.startActivity(intent);
                                        ((Activity) context).finish();
                                    }
                                })
                                .setCancelable(false);
                    } else {
                        if (customVolleyListener != null) {
                            customVolleyListener.onCompleteExecution(responseJSON);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (customVolleyListener != null) {
                        customVolleyListener.onVolleyError("Internal error occurred");
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (customVolleyListener != null) {
                    customVolleyListener.onVolleyError("Network error occurred.");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Example: timeOut 0 gives a 25000 ms timeout with Volley's default retry count and
        // backoff; timeOut 8000 gives 8000 ms and no retry.
        if (timeOut == 0)
            request.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        else
            request.setRetryPolicy(new DefaultRetryPolicy(timeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Appends the parameters to url as a query string, then sends GET. Example: {language_name=en,
     * id=5} gives url?language_name=en&id=5 in the map's iteration order, with values URL-encoded
     * in UTF-8 (a space becomes +) and keys left as they are.
     */
    public void GET(CustomVolleyListener customVolleyListener) {
        StringBuilder query = new StringBuilder();
        boolean firstVal = true;
        for (String param : params.keySet()) {
            try {
                if (!firstVal) {
                    query.append("&");
                }
                query.append(param);
                query.append("=");
                query.append(URLEncoder.encode(params.get(param), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            firstVal = false;
        }
        // url itself is overwritten, so request reads the url with the query attached.
        url = url + "?" + query.toString();
        request(Request.Method.GET, params, customVolleyListener);
    }

    public void POST(CustomVolleyListener customVolleyListener) {
        request(Request.Method.POST, params, customVolleyListener);
    }
}
