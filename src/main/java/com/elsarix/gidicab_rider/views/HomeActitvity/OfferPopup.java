package com.elsarix.gidicab_rider.views.HomeActitvity;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.elsarix.gidicab_rider.R;

/**
 * The coupon offer shown once on the home screen after sign-up: the two stored lines and OK.
 */
public class OfferPopup {

    private AlertDialog alertDialog;

    private OfferPopup(Context context) {
        alertDialog = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    public static OfferPopup create(Context context) {
        return new OfferPopup(context);
    }

    public void show(String line1, String line2) {
        alertDialog.setTitle(line1);
        alertDialog.setMessage(line2);
        alertDialog.show();
    }
}
