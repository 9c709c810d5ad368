/*
 * Builds a multipart/form-data body by hand on a background thread and posts it to the address
 * Config.serverUrl builds from the first execute argument. Callers add string and file parts and
 * set the listener before execute. doInBackground writes the string parts, then the file parts,
 * each in insertion order, and leaves an error text in errorMessage whenever it returns null.
 * onPostExecute then runs on the UI thread and calls onCompleteExecution with the parsed reply, or
 * onVolleyError with that text, so one listener method runs per upload.
 */
package com.elsarix.gidicab_rider.utilities.MultipartFileUpload;

import android.os.AsyncTask;

import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.utilities.Constants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multipart POST of string and file parts, sent by execute(url); the listener gets the JSON reply
 * or an error message. A null string value is sent as "".
 */
public class FileUpload extends AsyncTask<String, Void, JSONObject> {

    /**
     * Each part starts with "--" plus this text and the body ends with it followed by "--", so it
     * must not occur inside any part's content.
     */
    private static final String BOUNDARY = "----RiderFormBoundary7MA4YWxkTrZu0gW";
    private static final String LINE_END = "\r\n";

    private Map<String, String> stringParams = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps parts in the order they were added; adding a key again replaces its
     * earlier value but keeps its first position.
     */
    private Map<String, File> fileParams = new LinkedHashMap<>();
    private CustomVolleyListener listener;
    /**
     * Set in the background only just before returning null, and read in onPostExecute.
     */
    private String errorMessage;

    public void addStringParam(String key, String value) {
        stringParams.put(key, value == null ? "" : value);
    }

    public void addFileParam(String key, File file) {
        fileParams.put(key, file);
    }

    public void setListener(CustomVolleyListener listener) {
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first execute argument is used.
            String url = Config.serverUrl(urls[0]);
            Constants.makeLog("uploading " + stringParams + " and " + fileParams.keySet() + " to " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            for (Map.Entry<String, String> entry : stringParams.entrySet()) {
                // A string part with key "name" and value "Ann" is written as --boundary, CRLF,
                // Content-Disposition: form-data; name="name", CRLF, a blank line, then Ann and
                // CRLF.
                outputStream.write(("--" + BOUNDARY + LINE_END
                        + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                        + LINE_END + entry.getValue() + LINE_END).getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, File> entry : fileParams.entrySet()) {
                File file = entry.getValue();
                // Guessed from the file name, e.g. ".jpg" gives image/jpeg; an unknown extension
                // falls back to application/octet-stream.
                String contentType = URLConnection.guessContentTypeFromName(file.getName());
                outputStream.write(("--" + BOUNDARY + LINE_END
                        + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                        + "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + LINE_END
                        + LINE_END).getBytes(StandardCharsets.UTF_8));
                InputStream fileStream = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = fileStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                fileStream.close();
                // The CRLF after the file bytes ends the part before the next boundary line.
                outputStream.write(LINE_END.getBytes(StandardCharsets.UTF_8));
            }
            // The closing delimiter, the boundary with a trailing "--", tells the server that no
            // parts follow.
            outputStream.write(("--" + BOUNDARY + "--" + LINE_END).getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            outputStream.close();

            // A non-200 status is reported as a network error without reading the error body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorMessage = "Network error occurred.";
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
            try {
                // A 200 reply whose body is not a JSON object is reported as an internal error
                // rather than a network one.
                return new JSONObject(body);
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "Internal error occurred";
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "Network error occurred.";
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result != null) {
            // listener has no null check here, so setListener must be called before execute.
            listener.onCompleteExecution(result);
        } else {
            listener.onVolleyError(errorMessage);
        }
    }
}
