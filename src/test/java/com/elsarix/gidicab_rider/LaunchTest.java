/*
 * Checks where the splash screen sends the rider: to login when no one is signed in, and to home
 * once signIn has stored a session.
 */
package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertTrue;

import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.Login.NewLoginActivity;
import com.elsarix.gidicab_rider.views.SplashAndLoginSignup.SplashScreenActivity;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void loggedOutUserLandsOnLogin() {
        SplashScreenActivity splash = launchApp();
        next(NewLoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInRiderLandsOnHome() throws Exception {
        signIn();
        launchApp();
        nextIntent(HomeActivity.class);
    }
}
