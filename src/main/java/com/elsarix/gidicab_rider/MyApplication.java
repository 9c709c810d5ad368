package com.elsarix.gidicab_rider;

import android.app.Application;
import android.graphics.Typeface;

import com.google.android.libraries.places.api.Places;

/**
 * Loads the app-wide typefaces once, before any screen reads them, and initialises Places for
 * the location picker.
 */
public class MyApplication extends Application {

    public static Typeface openSansRegular, openSansLight, openSansSemiBold, openSansBold;

    @Override
    public void onCreate() {
        super.onCreate();
        openSansRegular = Typeface.create("sans-serif", Typeface.NORMAL);
        openSansLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        openSansSemiBold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        openSansBold = Typeface.create("sans-serif", Typeface.BOLD);

        // LocationPickerActivity creates its Places client without initialising Places itself.
        Places.initialize(this, getString(R.string.google_maps_key));
    }
}
