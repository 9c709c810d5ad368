package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.utilities.GetEncrypt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import backend.Server;

/**
 * Runs the app against a fresh server stand-in on 127.0.0.1 and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String MOBILE = "+2348012345678";
    protected static final String PASSWORD = "secret1";

    protected Server server;

    @Before
    public void startServer() throws Exception {
        server = Server.start(0);
        Config.SERVER = server.url();
        CustomVolleyRequest.requestQueue = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        if (CustomVolleyRequest.requestQueue != null) {
            CustomVolleyRequest.requestQueue.stop();
            CustomVolleyRequest.requestQueue = null;
        }
        server.stop();
    }

    /** Idles the main looper until the condition holds; the server answers on other threads. */
    protected void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts an activity as Android would from its launch intent. */
    protected <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The next activity the app started, checked against the expected screen and created. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> activity) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return launch(activity, intent);
    }

    /** Waits until the app has started the given screen, and returns its intent without creating it. */
    protected Intent nextIntent(Class<? extends Activity> activity) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a toast with the given text. */
    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A registered rider signed in on this device: the session, token and share message stored as
     * the password screen stores the answer of verify_login_password.
     */
    protected PreferenceManager signIn() throws Exception {
        server.addUser(MOBILE, PASSWORD, "Ada", "Obi", "ada@example.com");
        JSONObject answer = post("/android/Passenger/verify_login_password",
                "appkey", GetEncrypt.md5Encrypt(), "mobile", MOBILE, "password", PASSWORD);
        PreferenceManager preferenceManager = new PreferenceManager(RuntimeEnvironment.getApplication());
        preferenceManager.setUserSession(answer.getJSONObject("data"));
        preferenceManager.setUserToken(answer.getString("token"));
        preferenceManager.setReferalCodeShareMessage(answer.getString("referral_msg"));
        return preferenceManager;
    }

    /** A form POST to the server stand-in, as a third party (the driver's app, an operator) would send. */
    protected JSONObject post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next());
        }
    }
}
