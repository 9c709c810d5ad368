// Stands in for com.google.android.libraries.places.api.Places of the Places SDK
// (com.google.android.libraries.places:places). Its client asks the Place Autocomplete web service
// for predictions, at the app's server setting (Config.SERVER) when that is set; the task's
// listeners run on the main thread.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.elsarix.gidicab_rider.Config.Config;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class Places {
    private static final String AUTOCOMPLETE_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json";

    private static final Executor NETWORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "places");
        thread.setDaemon(true);
        return thread;
    });

    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("API Key must not be null or empty.");
        }
        // The context passed to initialize and createClient is never used here, while the SDK
        // keeps it.
        Places.apiKey = apiKey;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        final String key = apiKey;
        return request -> findAutocompletePredictions(request, key);
    }

    private static Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(final FindAutocompletePredictionsRequest request, final String key) {
        final TaskCompletionSource<FindAutocompletePredictionsResponse> result = new TaskCompletionSource<>();
        NETWORK.execute(() -> {
            try {
                result.setResult(fetch(request, key));
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    private static FindAutocompletePredictionsResponse fetch(FindAutocompletePredictionsRequest request, String key) throws Exception {
        StringBuilder url = new StringBuilder(Config.serverUrl(AUTOCOMPLETE_URL))
                .append("?input=").append(URLEncoder.encode(request.getQuery() == null ? "" : request.getQuery(), "UTF-8"))
                .append("&key=").append(URLEncoder.encode(key, "UTF-8"));
        if (request.getCountry() != null) {
            url.append("&components=country:").append(request.getCountry().toLowerCase(Locale.ROOT));
        }
        if (request.getSessionToken() != null) {
            url.append("&sessiontoken=").append(request.getSessionToken());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, "HTTP " + code));
            }
            JSONObject body;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                body = new JSONObject(out.toString("UTF-8"));
            }
            String status = body.optString("status");
            if (!status.equals("OK") && !status.equals("ZERO_RESULTS")) {
                throw new ApiException(new Status(CommonStatusCodes.ERROR, status + ": " + body.optString("error_message")));
            }
            List<AutocompletePrediction> predictions = new ArrayList<>();
            JSONArray items = body.optJSONArray("predictions");
            for (int i = 0; items != null && i < items.length(); i++) {
                predictions.add(new AutocompletePrediction(items.getJSONObject(i)));
            }
            return FindAutocompletePredictionsResponse.newInstance(predictions);
        } finally {
            connection.disconnect();
        }
    }
}
