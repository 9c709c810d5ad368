/*
 * Shows a non-cancelable tip dialog after a ride and sends the chosen amount to the server.
 * Building an instance inflates the layout, creates the dialog and at once starts a wallet-balance
 * request that fills in a hidden label if it succeeds. show() resets the choice to no tip and
 * attaches the click handlers. Done reads the amount field and posts it together with the trip and
 * user IDs, then notifies the listener on success. setTripId and setListener are meant to be
 * called before show, because both values are read only when Done is pressed.
 */
package com.elsarix.gidicab_rider.views.RideCompleted.Tip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.interfaces.TipClickListener;
import com.elsarix.gidicab_rider.other.CustomProgressDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.other.Utilities;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TipAlertDialog {

    Context context;
    TextView customTipTV, enterCustomAmountTV;
    private ImageView imCloseCustomTip;
    private LinearLayout customAmountLayout;
    private LinearLayout custmTipLayout;

    private TextView walletBalanceTV;
    private CustomProgressDialog progressDialog;

    private PreferenceManager preferenceManager;
    private String tripId;
    /**
     * Static, so it is shared by every instance; it is set just before _sendTipDetails reads it.
     */
    private static String tipAmount;
    private TipClickListener listener;
    /**
     * Created once in the constructor and reused by every show() call.
     */
    AlertDialog dialog;
    AlertDialog.Builder alertBuilder;



    TextView noTipTV,tip200TV,tip500TV;
    EditText customAmountET;
    Button doneBtn;
    private ConstraintLayout addTipLayout;
    TextView addtipTitleTV;


    /**
     * Starts the wallet request as soon as the object is built, even if show() is never called.
     */
    public TipAlertDialog(Context context) {

        this.context = context;

        preferenceManager = new PreferenceManager(context);

        alertBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tip_dialog_boxnew, null);
        alertBuilder.setView(view);

        // The progress overlay is tied to the rootView inside the dialog's own layout.
        progressDialog = new CustomProgressDialog(context, view.findViewById(R.id.rootView));

        dialog = alertBuilder.create();

// assigning
        noTipTV = view.findViewById(R.id.tv1);
        tip200TV = view.findViewById(R.id.tv2);
        tip500TV = view.findViewById(R.id.tv5);
        walletBalanceTV = view.findViewById(R.id.walletBalanceTV);
        customAmountET= view.findViewById(R.id.etTipCustmAmount);
        doneBtn = view.findViewById(R.id.addTipBtn);
        addTipLayout  = view.findViewById(R.id.addTipLayout);
        addtipTitleTV = view.findViewById(R.id.tipContainerTitleTV);

        Utilities.setFonts(MyApplication.openSansLight,noTipTV,tip200TV,tip500TV,customTipTV,enterCustomAmountTV,doneBtn,walletBalanceTV);

        TextView enterAmount = view.findViewById(R.id.enterAmountTV);
        enterAmount.setTypeface(MyApplication.openSansRegular);
        addtipTitleTV.setTypeface(MyApplication.openSansRegular);
        walletBalanceTV.setTypeface(MyApplication.openSansSemiBold);
        doneBtn.setTypeface(MyApplication.openSansSemiBold);




        // Stays hidden until the wallet request succeeds.
        walletBalanceTV.setVisibility(View.GONE);
        // Back and outside taps don't close it; only the outcome of the tip request dismisses it.
        dialog.setCancelable(false);

        _getWallet();

    }

    /**
     * If this is never set, null is sent as trip_id.
     */
    public TipAlertDialog setTripId(String tripId) {
        this.tripId = tripId;
        return this;
    }

    public TipAlertDialog setListener(TipClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Each call resets the choice to no tip with "0" and sets the listeners again, replacing the
     * earlier ones.
     */
    public void show() {

        noTipTV.setSelected(true);
        tip200TV.setSelected(false);
        tip500TV.setSelected(false);
        customAmountET.setText("0");

        // The three presets behave as one exclusive choice, and each writes its value into the
        // edit field, so the field always holds the amount that will be sent and the user can
        // still type over it.
        noTipTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noTipTV.setSelected(true);
                tip200TV.setSelected(false);
                tip500TV.setSelected(false);
                customAmountET.setText("0");
            }
        });
        tip200TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noTipTV.setSelected(false);
                tip200TV.setSelected(true);
                tip500TV.setSelected(false);
                customAmountET.setText("200");

            }
        });
        tip500TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noTipTV.setSelected(false);
                tip200TV.setSelected(false);
                tip500TV.setSelected(true);
                customAmountET.setText("500");
            }
        });

        // Only empty text is refused; any other text is sent as typed, so No tip still sends "0"
        // to the server.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customAmountET.getText().toString().length() == 0) {

                    Toast.makeText(context, "Invalid amount", Toast.LENGTH_SHORT).show();
                    return;
                }
                tipAmount = customAmountET.getText().toString();
                _sendTipDetails();

            }
        });


        // The dialog is shown unless the context is an Activity that is finishing; a context that
        // isn't an Activity always gets it.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {

        } else {
            dialog.show();
        }
    }

    /**
     * Hides the dialog rather than dismissing it while the progress overlay runs, so its views are
     * kept until the reply arrives.
     */
    private void _sendTipDetails() {
        HashMap<String, String> map = new HashMap<>();
        map.put("appkey", preferenceManager.getAppKey(true));
        map.put("trip_id", tripId);
        map.put("user_id", preferenceManager.getUserId());
        map.put("amount", tipAmount);

        dialog.hide();
        progressDialog.show();
        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Passenger/tip_to_driver", map, new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                try {
                    // On success both views close and the listener is told the tip is done.
                    if (response.getBoolean("status")) {
                        progressDialog.dismiss();
                        dialog.dismiss();
                        if (listener != null)
                            listener.onTipClickListener();
                    } else {
                        // A failure message goes through onVolleyError, which dismisses the dialog
                        // and shows a toast, so the tip can't be retried from this instance.
                        dialog.hide();
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onVolleyError(String errorMessage) {
                progressDialog.dismiss();
                dialog.dismiss();
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Runs once per instance; a network error is ignored and the balance label stays hidden.
     */
    private void _getWallet() {
        HashMap<String, String> map = new HashMap<>();
        map.put("appkey", preferenceManager.getAppKey(true));
        map.put("userid", preferenceManager.getUserId());

        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Passenger/showbalance", map, new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                try {
                    if (response.getBoolean("status")) {
                        walletBalanceTV.setVisibility(View.VISIBLE);
                        setSpannableWalletBalance(response.getString("data"));
                    } else {
                        walletBalanceTV.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String errorMessage) {

            }
        });
    }

    /**
     * The span range covers only the prefixed amount. For example, amount "1500" gives a
     * 5-character amountContainer in a 22-character heading, so both spans run from 17 to 22.
     */
    void setSpannableWalletBalance(String amount) {
        String amountContainer = "\u20a6" + amount;

        String heading = "Wallet Balance : " + amountContainer;
        SpannableString spannableString = new SpannableString(heading);
        // enlarge and colour only the amount part of the heading
        spannableString.setSpan(new RelativeSizeSpan(1.2f), heading.length() - amountContainer.length(), heading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#e0b404")), heading.length() - amountContainer.length(), heading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        walletBalanceTV.setText(spannableString);
    }


    /**
     * Same as calling the constructor; it lets the setters be chained after creation.
     */
    public static TipAlertDialog create(Context context) {
        return new TipAlertDialog(context);
    }
}
