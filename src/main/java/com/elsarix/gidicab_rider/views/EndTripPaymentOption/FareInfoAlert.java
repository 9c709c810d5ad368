/*
 * Fare breakdown dialog. The constructor inflates the fare-details layout, builds the AlertDialog
 * around it, and binds and styles its text fields. Callers fill it with setData from a trip fare
 * JSON and then call show(), which shows the dialog only for an Activity context that is not
 * finishing. Every setter returns this, so calls can be chained after create().
 */
package com.elsarix.gidicab_rider.views.EndTripPaymentOption;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.Utilities;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class FareInfoAlert {
    private Context context;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private TextView totalChargeTV, minChargeTV, waitingChargeTV,
            totalTimeTV, discountTV, cashBackTV, tollTV, distanceTV;

    /**
     * The dialog is created once here and reused by show() and hide(); the text views are bound
     * immediately, so setData works before the dialog is shown.
     */
    public FareInfoAlert(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.layout_faredetails_alert, null, false);
        builder.setView(v);
        alertDialog = builder.create();
        setView(v);
    }

    /**
     * Skips showing while the hosting Activity is finishing, and does nothing for a context that
     * is not an Activity.
     */
    public FareInfoAlert show() {
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return this;
            } else {
                alertDialog.show();
            }
        }
        return this;
    }

    public FareInfoAlert hide() {
        alertDialog.hide();
        return this;
    }

    public boolean isShowing() {
        return alertDialog.isShowing();
    }

    /**
     * Values use the regular font and the title labels use the light font.
     */
    private void setView(View v) {
        totalChargeTV = v.findViewById(R.id.totalChargeTV);
        minChargeTV = v.findViewById(R.id.minChargeTV);
        waitingChargeTV = v.findViewById(R.id.waitingChargeTV);

        totalTimeTV = v.findViewById(R.id.totalWaitingTimeTV);
        discountTV = v.findViewById(R.id.discountTV);
        cashBackTV = v.findViewById(R.id.cashBackTV);
        tollTV = v.findViewById(R.id.tollTV);
        distanceTV = v.findViewById(R.id.distanceTV);

        Utilities.setFonts(MyApplication.openSansRegular, totalChargeTV,
                minChargeTV,
                waitingChargeTV,

                totalTimeTV,
                discountTV,
                cashBackTV,
                tollTV,
                distanceTV,
                v.findViewById(R.id.tittleTV));
        Utilities.setFonts(MyApplication.openSansLight,
                v.findViewById(R.id.minChargeTittleTV), v.findViewById(R.id.waitingChargeTittleTV),
                v.findViewById(R.id.totalWaitingTittleTV), v.findViewById(R.id.discountTittleTV)
                , v.findViewById(R.id.cashBacktTittleTV), v.findViewById(R.id.tollTittleTV),
                v.findViewById(R.id.distanceTittleTV), v.findViewById(R.id.totalChargeTittleTV));
    }

    /**
     * Money fields get a ₦ prefix, waiting time gets a " mins" suffix and distance a " km" suffix.
     * A missing key throws at that field, so it and every later field keep their previous text
     * while the earlier ones are already set.
     */
    public FareInfoAlert setData(JSONObject tripFaresObj) {
        try {

            totalChargeTV.setText(MessageFormat.format("{0}{1}", "₦", tripFaresObj.getString("total_charge")));
            minChargeTV.setText(MessageFormat.format("{0}{1}", "₦", tripFaresObj.getString("minimum_charge")));
            waitingChargeTV.setText(MessageFormat.format("{0}{1}", "₦", tripFaresObj.getString("waiting_charge")));
            totalTimeTV.setText(MessageFormat.format("{0} mins", tripFaresObj.getString("total_waiting")));
            discountTV.setText(MessageFormat.format("{0}{1}", "₦", tripFaresObj.getString("discount")));
            cashBackTV.setText(MessageFormat.format("{0}{1}", "₦", tripFaresObj.getString("promo_cash_back")));
            tollTV.setText(MessageFormat.format("{0}{1}", "₦", tripFaresObj.getString("toll_charge")));
            distanceTV.setText(MessageFormat.format("{0} km", tripFaresObj.getString("distance")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }


    /**
     * Static factory equivalent to the constructor, allowing create(context).setData(obj).show()
     * chains.
     */
    public static FareInfoAlert create(Context context) {
        return new FareInfoAlert(context);
    }
}
