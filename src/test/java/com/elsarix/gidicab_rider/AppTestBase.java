package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.utilities.GetEncrypt;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.SplashAndLoginSignup.SplashScreenActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
    /** The card number typed into card forms. */
    protected static final String CARD = "4084084084084081";

    /** The screens the test opened, destroyed after it so that their threads end. */
    protected static final List<ActivityController<?>> screens = new ArrayList<>();

    protected Server server;
    /** The home screen home() built, whose drawer drawer() taps. */
    private HomeActivity home;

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
        closeAll();
        if (CustomVolleyRequest.requestQueue != null) {
            CustomVolleyRequest.requestQueue.stop();
            CustomVolleyRequest.requestQueue = null;
        }
        server.stop();
        FirebaseInstanceId.setFailure(null);
    }

    /** Destroys the screens the test opened, so that their threads end. */
    protected static void closeAll() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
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

    /** A screen started from the given intent, destroyed after the test so that its threads end. */
    protected static <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The next screen the app started, checked against the expected one, opened as above. */
    protected <T extends Activity> T open(Class<T> activity) {
        return open(activity, nextIntent(activity));
    }

    /** The app started from the launcher, as Android starts it. */
    protected SplashScreenActivity launchApp() {
        return launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The app started from the launcher, on the home screen. */
    protected HomeActivity startHome() {
        launchApp();
        return open(HomeActivity.class);
    }

    /** The app started from the launcher with the device at Allen Avenue, on the home screen. */
    protected HomeActivity openHome() {
        at(6.6018, 3.3515);
        return startHome();
    }

    /** The home screen of the signed-in rider, built straight away. */
    protected HomeActivity home() {
        home = open(HomeActivity.class, null);
        return home;
    }

    /** Taps the drawer row with this title on the home screen (built first if the test has none). */
    protected void drawer(int title) {
        RecyclerView nav = (home != null ? home : home()).findViewById(R.id.rvNavigation);
        String text = home.getString(title);
        nav.scrollToPosition(0);
        for (int scrolls = 0; scrolls < 5; scrolls++, nav.scrollBy(0, 200)) {
            for (int i = 0; i < nav.getChildCount(); i++) {
                View row = nav.getChildAt(i);
                if (text.equals(((TextView) row.findViewById(R.id.tvNavTitle)).getText().toString())) {
                    row.findViewById(R.id.clNavRow).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    /** The device reports this position, as its GPS would. */
    protected static void at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
    }

    protected static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    protected static void returnResult(Activity caller, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field of a screen, for what only its map shows. */
    @SuppressWarnings("unchecked")
    protected static <T> T read(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The view under root that shows exactly that text, or null. */
    protected static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the list that shows the text somewhere once the screen is up to date, or null. */
    protected static View row(View list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recyclerView = (RecyclerView) list;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            if (find(recyclerView.getChildAt(i), text) != null) {
                return recyclerView.getChildAt(i);
            }
        }
        return null;
    }

    /** A list row made and bound as the list would. */
    @SuppressWarnings("unchecked")
    protected static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** A text of the last dialog shown, or "" while there is none. */
    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || dialog.findViewById(id) == null ? "" : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The message of the last dialog shown, or "" while there is none. */
    protected static String dialogMessage() {
        return dialogText(R.id.message_text_view);
    }

    /** Waits for a dialog on screen whose view with this id shows this text. */
    protected void waitForDialog(int id, String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && text.equals(dialogText(id)));
    }

    /** Taps the view with this id in the dialog on top. */
    protected static void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Types CARD, its expiry and CVV into a card form. */
    protected void typeCard(Activity activity) {
        type(activity, R.id.cardNumberET, CARD);
        type(activity, R.id.expiryMonthET, "12");
        type(activity, R.id.expiryYearET, "30");
        type(activity, R.id.cvvET, "408");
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
