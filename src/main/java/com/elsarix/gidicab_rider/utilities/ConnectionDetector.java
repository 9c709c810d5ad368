/*
 * Reads the active network from ConnectivityManager and answers whether it is connected, or
 * whether it is connected or still connecting. With no active network both answers are false.
 * errorDialog shows the no-internet alert at once, because CustomAlertDialog appears when it is
 * constructed.
 */
package com.elsarix.gidicab_rider.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;

/**
 * Network state checks and the shared "no internet" alert.
 */
public class ConnectionDetector {

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnectedOrConnecting(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Also true while a connection is being set up, when isConnected would still be false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static void errorDialog(Context context) {
        CustomAlertDialog.makeSimpleAlert(context, null, context.getString(R.string.no_internet_connection));
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
