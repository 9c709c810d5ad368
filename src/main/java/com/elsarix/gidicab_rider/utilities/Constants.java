package com.elsarix.gidicab_rider.utilities;

import android.util.Log;

/**
 * App-wide values: the debug log, the running notification count and the country list used by
 * the country pickers.
 */
public class Constants {

    private static final String LOG_TAG = "RiderApp";

    /**
     * Notification ids are NOTIF_COUNT + 1001; the service counts it up after each one.
     */
    public static int NOTIF_COUNT = 0;

    public static boolean IsAppOpen = false;

    /**
     * Country names and their calling codes (digits, without "+"), in the same order.
     */
    public static String[] countryNames = {"Benin", "Cameroon", "Canada", "China", "Egypt", "France",
            "Germany", "Ghana", "India", "Kenya", "Niger", "Nigeria", "Senegal", "South Africa", "Togo",
            "United Kingdom", "United States"};

    public static String[] countryAreaCodes = {"229", "237", "1", "86", "20", "33",
            "49", "233", "91", "254", "227", "234", "221", "27", "228",
            "44", "1"};

    public static void makeLog(String message) {
        Log.d(LOG_TAG, "" + message);
    }
}
