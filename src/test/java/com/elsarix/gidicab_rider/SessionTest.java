/*
 * Checks how a signed-in session ends and how its token is kept current. When another sign-in
 * replaces this device's token, opening home shows an expiry alert; confirming it clears the
 * login, the token and the stored notices, then restarts at the splash screen and on to login. A
 * new FCM token from the messaging service is sent to the server.
 */
package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elsarix.gidicab_rider.Database.CabDatabase;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.utilities.GetEncrypt;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.HomeNotifications.NotificationItem;
import com.elsarix.gidicab_rider.views.Login.NewLoginActivity;
import com.elsarix.gidicab_rider.views.SplashAndLoginSignup.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SessionTest extends SignInFlow {

    @Test
    public void expiredSessionRestartsAtLogin() throws Exception {
        PreferenceManager prefs = signIn();
        CabDatabase database = new CabDatabase(RuntimeEnvironment.getApplication());
        // A stored notice, so that the expiry cleanup can be seen emptying the table.
        database.insertNotification(new NotificationItem("2024-05-01 10:00:00", "Welcome", true));
        // the rider signs in on another phone: this device's token ends
        post("/android/Passenger/verify_login_password", "appkey", GetEncrypt.md5Encrypt(), "mobile", MOBILE, "password", PASSWORD);

        launchApp();
        HomeActivity home = open(HomeActivity.class);
        waitForAlert(string(R.string.you_session_has_been_expired));
        tapInDialog(R.id.button_ok);
        // Confirming the alert signs out, empties the token and the notices, and finishes home.
        assertFalse(prefs.isUserLogged());
        assertEquals("", prefs.getToken());
        assertFalse(database.hasNotifications());
        assertTrue(home.isFinishing());

        Intent restart = nextIntent(SplashScreenActivity.class);
        // The splash screen is restarted with its task cleared and then leads to the login screen.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        launch(SplashScreenActivity.class, restart);
        next(NewLoginActivity.class);
    }

    @Test
    public void newDeviceTokenIsSent() throws Exception {
        signIn();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        // The token is sent in the background, so the test waits until the server holds it.
        waitFor(() -> "token-2".equals(server.user(MOBILE).deviceToken));
    }
}
