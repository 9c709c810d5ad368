package com.elsarix.gidicab_rider.views.SplashAndLoginSignup;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.Login.NewLoginActivity;

/**
 * The launcher. It asks for the location permission the home screen needs, then opens the home
 * screen for a signed-in user and the login screen for anyone else, and closes itself. The
 * answer to the permission request does not change the route.
 */
public class SplashScreenActivity extends CoreActivity {

    private static final int REQ_LOCATION_PERMISSION = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            openNextActivity();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_LOCATION_PERMISSION) {
            openNextActivity();
        }
    }

    private void openNextActivity() {
        Intent intent;
        if (preferenceManager.isUserLogged()) {
            intent = new Intent(context, HomeActivity.class);
        } else {
            intent = new Intent(context, NewLoginActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
