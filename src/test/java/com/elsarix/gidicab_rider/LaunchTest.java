package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.Login.NewLoginActivity;
import com.elsarix.gidicab_rider.views.SplashAndLoginSignup.SplashScreenActivity;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    private SplashScreenActivity startApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return launch(SplashScreenActivity.class, intent);
    }

    @Test
    public void loggedOutUserLandsOnLogin() {
        SplashScreenActivity splash = startApp();
        next(NewLoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInRiderLandsOnHome() throws Exception {
        signIn();
        startApp();
        nextIntent(HomeActivity.class);
    }
}
