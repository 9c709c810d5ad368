/*
 * Form-encodes the parameters, sends them as the request body to the address Config.serverUrl
 * builds from url, and parses the reply as JSON. The call blocks the calling thread for up to the
 * connect and read timeouts. A non-200 status, an I/O error and a body that is not a JSON object
 * all end as null, so callers test for null rather than catching.
 */
package com.elsarix.gidicab_rider.utilities;

import com.elsarix.gidicab_rider.Config.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking form POST for background threads. Returns the JSON reply, or null on any failure.
 */
public class JsonParser {

    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append("&");
                }
                // Each key and value is URL-encoded as UTF-8, so {name: "Ann Lee"} becomes
                // name=Ann+Lee. A null value throws and the request returns null. HashMap gives no
                // fixed order to the pairs.
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            String requestUrl = Config.serverUrl(url);
            Constants.makeLog("sending " + params + " to " + requestUrl);

            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            // 25 s each for connecting and for reading; a timeout throws and returns null.
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(query.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.close();

            // Any status but 200 returns null without reading the error body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                response.write(buffer, 0, read);
            }
            inputStream.close();
            String body = response.toString("UTF-8");
            Constants.makeLog("Response of : " + url + " is :" + body);
            return new JSONObject(body);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }
}
