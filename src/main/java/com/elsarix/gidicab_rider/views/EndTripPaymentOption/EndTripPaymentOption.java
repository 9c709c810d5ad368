/*
 * Drives the end-of-trip screen where the rider splits the trip's total fare across cash, card,
 * mileage points, borrowing and wallet. onCreate reads the fare JSON and trip id from the
 * launching intent, then initViews hides every payment row, shows the total, attaches a shared
 * text watcher and a decimal input filter to each amount field, and asks the server which methods
 * are allowed. The server reply reveals only the enabled rows and stores the mileage, borrow and
 * wallet limits. Pressing pay runs validation(), which copies the entered amounts into fields that
 * _submitPay() then posts.
 */
package com.elsarix.gidicab_rider.views.EndTripPaymentOption;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen finishes itself on success (RESULT_OK) or when the trip-ended broadcast arrives, and
 * back navigation does nothing.
 */
public class EndTripPaymentOption extends CoreActivity {
    private View cashPaymentLayout, cardPaymentLayout, mileagePaymentLayout, borrowPaymentLayout, walletPaymentLayout;
    private TextView remainingTV, mileageTV, borrowTV, walletTV, borrorTripViewTV, promptTV;
    private EditText cashET, cardET, mileageET, borrowET, walletET;
    /**
     * total comes from the fare JSON; remaining is total minus all entered amounts, rounded to two
     * decimals by the text watcher.
     */
    private float total, remaining = 0f;
    /**
     * Filled by validation() just before submission, and read by _submitPay() as the amounts to
     * send.
     */
    private float cash, card, mileage, borrow, wallet;
    /**
     * Stay 0 unless the server enables that method, and cap the matching amount field in
     * validation().
     */
    private float milegeLimit, borrowLimit, walletLimit;
    private JSONObject tripFaresObj;
    /**
     * Trip id taken from the launching intent; sent with both server requests.
     */
    private String tripId = "";

    private FareInfoAlert fareInfoAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_trip_payment_option);
        try {
            // Must run before initViews(), which reads total_charge from this object.
            tripFaresObj = new JSONObject(getIntent().getStringExtra("trip_fares"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tripId = getIntent().getStringExtra("trip_id");
        initViews();

    }

    @Override
    protected void initViews() {
        super.initViews();


        TextView totalTV = findViewById(R.id.totalTV);
        borrorTripViewTV = findViewById(R.id.borrorTripViewTV);
        promptTV = findViewById(R.id.promptTV);
        remainingTV = findViewById(R.id.remainingTV);

        cashET = findViewById(R.id.cashET);
        cardET = findViewById(R.id.cardET);
        mileageET = findViewById(R.id.mileageET);
        borrowET = findViewById(R.id.borrowET);
        walletET = findViewById(R.id.walletET);

        mileageTV = findViewById(R.id.mileageTV);
        borrowTV = findViewById(R.id.borrowTV);
        walletTV = findViewById(R.id.walletTV);

        cashPaymentLayout = findViewById(R.id.cashPaymentLayout);
        cardPaymentLayout = findViewById(R.id.cardPaymentLayout);
        mileagePaymentLayout = findViewById(R.id.mileagePaymentLayout);
        borrowPaymentLayout = findViewById(R.id.borrowPaymentLayout);
        walletPaymentLayout = findViewById(R.id.walletPaymentLayout);

        // All rows start hidden so that only the methods the server reply enables become visible.
        cashPaymentLayout.setVisibility(View.GONE);
        cardPaymentLayout.setVisibility(View.GONE);
        mileagePaymentLayout.setVisibility(View.GONE);
        borrowPaymentLayout.setVisibility(View.GONE);
        walletPaymentLayout.setVisibility(View.GONE);

        Utilities.setFonts(MyApplication.openSansRegular,
                totalTV,

                cashET,
                cardET,
                mileageET,
                borrowET,
                walletET,

                remainingTV,
                borrorTripViewTV);


        try {

            // total_charge is stored as a string in the JSON and parsed here; if the key is absent
            // total stays 0.
            total = Float.parseFloat(tripFaresObj.getString("total_charge"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Nothing has been entered yet, so the whole fare is still due.
        remaining = total;

        remainingTV.setText(setSpannableRemainingString(getString(R.string.remaining), String.format(Locale.ENGLISH, "%.2f", remaining)));
        totalTV.setText(setTotalSpanableString("₦ " + String.format("%.2f", total)));

        // One shared watcher recomputes remaining from all five fields, whichever one changed.
        cashET.addTextChangedListener(textChangedListener);
        cardET.addTextChangedListener(textChangedListener);
        mileageET.addTextChangedListener(textChangedListener);
        borrowET.addTextChangedListener(textChangedListener);
        walletET.addTextChangedListener(textChangedListener);


        setEditTextDecimalFilter(cashET);
        setEditTextDecimalFilter(cardET);
        setEditTextDecimalFilter(mileageET);
        setEditTextDecimalFilter(borrowET);
        setEditTextDecimalFilter(walletET);

        // Fetches allowed methods and limits; the rows stay hidden until it answers.
        _getPaymentStatus();
        // Listens for the trip-ended action so the screen closes itself; onDestroy unregisters
        // this receiver, so registration has to happen here first.
        registerReceiver(tripEndReceiever, new IntentFilter("trip_ended_case?."));
    }

    private Spannable setTotalSpanableString(String amount) {
        String title = "\n" + getString(R.string.total_fare).toUpperCase();
        String fullText = amount + title;
        Spannable spannable = new SpannableString(fullText);
        // Shrinks the second line (the upper-cased total fare label) to half size beneath the
        // amount.
        spannable.setSpan(new RelativeSizeSpan(0.5f), fullText.indexOf(title), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The amount is at the start of the text, so this bolds characters 0 through
        // amount.length().
        spannable.setSpan(new StyleSpan(Typeface.BOLD), fullText.indexOf(amount), amount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }


    BroadcastReceiver tripEndReceiever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    TextWatcher textChangedListener = new TextWatcher() {
        public void afterTextChanged(Editable s) {

            float c = getFloatFromEditText(cashET);
            c += getFloatFromEditText(cardET);
            c += getFloatFromEditText(mileageET);
            c += getFloatFromEditText(borrowET);
            c += getFloatFromEditText(walletET);

            // Rounding through "%.2f" lets entries that sum to the total in cents give exactly 0.
            // For example, total 10.00 with 3.33 + 3.33 + 3.34 may sum in float to 9.999999, and
            // the difference is formatted as "0.00", so remaining becomes 0.
            remaining = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", (total - c)));
            Constants.makeLog("remain:" + remaining);
            // A negative remaining means more was entered than the fare; its absolute value is
            // shown as an excess, e.g. total 100 with cash 120 shows 20.00.
            if (remaining < 0) {
                remainingTV.setText(setSpannableRemainingString("Excess", String.format(Locale.ENGLISH, "%.2f", Math.abs(remaining))));
            } else {
                remainingTV.setText(setSpannableRemainingString(getString(R.string.remaining), String.format(Locale.ENGLISH, "%.2f", remaining)));
            }

        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    /**
     * Returns 0 for an empty field or text that does not parse as a float, so a lone "." or a
     * blank field adds nothing to the sum.
     */
    private float getFloatFromEditText(EditText et) {
        String value = et.getText().toString().trim();
        if (value.length() == 0) {
            return 0.0f;
        }
        float fv = 0.0f;
        try {
            fv = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return fv;
    }

    /**
     * Builds "label : value" with the value enlarged 1.4 times.
     */
    private SpannableString setSpannableTotalString(String value) {
        String leftPart = getString(R.string.total_fare) + " : ";
        String message = leftPart + value;
        SpannableString spannableString = new SpannableString(message);
        spannableString.setSpan(new RelativeSizeSpan(1.4f), leftPart.length(), message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Produces "LABEL : ₦ value" with the amount part enlarged 1.8 times. The value string must be
     * a parseable number, since it is parsed again for the colour choice.
     */
    private SpannableString setSpannableRemainingString(String text, String value) {
        String leftPart = text.toUpperCase() + " : ";
        String rightPart = "₦ " + value;
        String message = leftPart + rightPart;
        SpannableString spannableString = new SpannableString(message);
        spannableString.setSpan(new RelativeSizeSpan(1.8f), leftPart.length(), message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Blue marks a fully settled amount ("0.00" parses to 0); any other value is black.
        if (Float.valueOf(value) == 0) {
            spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), leftPart.length(), message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), leftPart.length(), message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Appends a dark-grey, slightly smaller suffix to a payment label, used for the balance hint
     * beside the wallet, borrow and mileage rows.
     */
    private SpannableString setSpannablePaymentOptionString(String text, String value) {
        String leftPart = text + " ";
        String message = leftPart + value;
        SpannableString spannableString = new SpannableString(message);

        spannableString.setSpan(new ForegroundColorSpan(Color.DKGRAY), leftPart.length(), message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.8f), leftPart.length(), message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


    /**
     * Posts appkey, user id and trip id, and shows a progress dialog until the reply or error
     * arrives.
     */
    private void _getPaymentStatus() {
        HashMap<String, String> stringStringHashMap = new HashMap<>();
        stringStringHashMap.put("appkey", preferenceManager.getAppKey(true));
        stringStringHashMap.put("user_id", preferenceManager.getUserId());
        stringStringHashMap.put("trip_id", tripId);
        showProgressD();
        new CustomVolleyRequest(context, "https://app.rideservice.example/android/Passenger/payment_options", stringStringHashMap).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if (response.getBoolean("status")) {
                        JSONObject data = response.getJSONObject("data");

                        // An optional prompt is displayed; its visibility later lets validation()
                        // accept a wallet amount above the wallet balance.
                        if (response.has("prompt")) {
                            promptTV.setText(response.getString("prompt"));
                            promptTV.setVisibility(View.VISIBLE);
                        }

                        boolean cach_status = data.getBoolean("cash_pay_status");
                        boolean card_status = data.getBoolean("card_pay_status");
                        boolean wallet_status = data.getBoolean("wallet_pay_status");
                        boolean borrow_status = data.getBoolean("borrow_status");
                        boolean mileage_status = data.getBoolean("mileage_status");

                        // When earlier borrowed fare is carried into this trip, a message with
                        // that trip's id and amount is shown; otherwise the message row stays
                        // hidden.
                        if (response.has("borrow_details")) {
                            JSONObject jsonObject = response.getJSONObject("borrow_details");
                            String strMsg = MessageFormat.format("{0} ({1}) {2} {3}{4} {5}",
                                    getString(R.string.the_last_trip),
                                    jsonObject.getString("trip_id"),
                                    getString(R.string.fare),
                                    "₦",
                                    jsonObject.getString("amount"),
                                    getString(R.string.has_included_along_with_this_trip));
                            borrorTripViewTV.setText(strMsg);
                            borrorTripViewTV.setVisibility(View.VISIBLE);
                        } else {
                            borrorTripViewTV.setVisibility(View.GONE);
                        }

                        if (cach_status) {
                            cashPaymentLayout.setVisibility(View.VISIBLE);
                        }
                        if (card_status) {
                            cardPaymentLayout.setVisibility(View.VISIBLE);
                        }
                        if (wallet_status) {
                            walletPaymentLayout.setVisibility(View.VISIBLE);
                            // Limits are only set for enabled methods; a disabled method keeps a
                            // limit of 0.
                            walletLimit = Float.parseFloat(response.getString("wallet_balance"));
                            walletTV.setText(setSpannablePaymentOptionString(getString(R.string.by_wallet), "( balance :₦" + walletLimit + " )"));
                        }
                        if (borrow_status) {
                            borrowPaymentLayout.setVisibility(View.VISIBLE);
                            borrowLimit = Float.parseFloat(response.getString("borrow_limit"));
                            borrowTV.setText(setSpannablePaymentOptionString(getString(R.string.by_borrow_trip), "( balance :₦" + borrowLimit + " )"));
                        }
                        if (mileage_status) {
                            mileagePaymentLayout.setVisibility(View.VISIBLE);
                            float mileage_points = Float.parseFloat(response.getString("mileage_points"));
                            float mileage_value = Float.parseFloat(response.getString("mileage_value"));
                            // The mileage balance in currency is points times value per point,
                            // e.g. 200 points at 0.5 gives a limit of 100.
                            milegeLimit = mileage_points * mileage_value;
                            mileageTV.setText(setSpannablePaymentOptionString(getString(R.string.by_mileage), "( balance :₦" + milegeLimit + " )"));
                        }

                    } else {
                        // A false status, or a JSON parsing failure below, ends in a dialog that
                        // cannot be cancelled and shows the message.
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String errorMessage) {
                hideProgressD();
                new CustomAlertDialog(context)
                        .setCancelable(false)
                        .setMessage(errorMessage)
                        .setCancelButton(getString(R.string.ok), null)
                        .show();
            }
        });
    }

    /**
     * Pay button handler; submits only when every check in validation() passes.
     */
    public void onClickPay(View view) {
        if (validation()) {
            _submitPay();
        }
    }

    /**
     * Runs every check, even after one fails, so each bad field gets its error marker; focus ends
     * on the last failing field.
     */
    private boolean validation() {
        boolean isValide = true;
        cash = getFloatFromEditText(cashET);
        card = getFloatFromEditText(cardET);
        mileage = getFloatFromEditText(mileageET);
        borrow = getFloatFromEditText(borrowET);
        wallet = getFloatFromEditText(walletET);

        // Each limited method must not exceed the balance loaded from the server; a field over its
        // limit gets an error and focus, and a field within it has its old error cleared.
        if (mileage > milegeLimit) {
            isValide = false;
            mileageET.setError(getString(R.string.millege_error_message));
            mileageET.requestFocus();
        } else {
            mileageET.setError(null);
        }

        if (borrow > borrowLimit) {
            isValide = false;
            borrowET.setError(getString(R.string.borrow_error_message));
            borrowET.requestFocus();
        } else {
            borrowET.setError(null);
        }

        // A wallet amount above the balance is allowed only when the server sent a prompt, which
        // makes promptTV visible.
        if (wallet > walletLimit && promptTV.getVisibility() == View.GONE) {
            isValide = false;
            walletET.setError(getString(R.string.wallet_error_message));
            walletET.requestFocus();
        } else {
            walletET.setError(null);
        }

        // The entries must add up exactly to the total; remaining is the two-decimal value the
        // text watcher last computed, so any shortfall or excess blocks payment.
        if (remaining != 0f) {
            isValide = false;
            Toast.makeText(context, R.string.payment_missmatch, Toast.LENGTH_SHORT).show();
        }
        return isValide;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in initViews().
        unregisterReceiver(tripEndReceiever);
        super.onDestroy();
    }

    // Back navigation is disabled on this screen.
    @Override
    public void onBackPressed() {

    }

    /**
     * Restricts input to a decimal amount with at most two digits after the point,
     * appended only at the end of the current text.
     */
    private void setEditTextDecimalFilter(final EditText editText) {
        // The listener is built with sign off and decimal on, so only digits and one decimal point
        // pass the final super.filter check.
        editText.setFilters(new InputFilter[]{
                new DigitsKeyListener(Boolean.FALSE, true) {
                    int beforeDecimal = 100, afterDecimal = 2;

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        // temp is the text the field would hold if source were appended at the
                        // end.
                        String temp = editText.getText() + source.toString();
                        // Edits anywhere other than at the end are rejected, so the two-decimal
                        // rule only needs to look at appended text.
                        if (editText.getSelectionStart() < editText.getText().length()) {
                            return "";
                        } else if (temp.equals(".")) {
                            // Typing a bare point into an empty field inserts "0." instead.
                            return "0.";
                        } else if (temp.indexOf(".") == -1) {
                            // Without a point, up to 100 digits are allowed.
                            if (temp.length() > beforeDecimal) {
                                return "";
                            }
                        } else {
                            // With a point, at most two digits may follow it. For example, "12.34"
                            // is accepted, but appending "5" gives "345" after the point and is
                            // rejected.
                            temp = temp.substring(temp.indexOf(".") + 1);
                            if (temp.length() > afterDecimal) {
                                return "";
                            }
                        }

                        return super.filter(source, start, end, dest, dstart, dend);
                    }
                }
        });
    }


    /**
     * Reads the amounts that validation() has just stored in fields, so it must only be called
     * after validation() passes. Floats become strings by concatenation, e.g. 1000 is sent as
     * "1000.0".
     */
    private void _submitPay() {
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("appkey", preferenceManager.getAppKey(true));
        dataMap.put("user_id", preferenceManager.getUserId());
        dataMap.put("trip_id", tripId);
        dataMap.put("cash", cash + "");
        dataMap.put("card", card + "");
        dataMap.put("ewallet", wallet + "");
        dataMap.put("borrow", borrow + "");
        dataMap.put("mileage", mileage + "");
        showProgressD();
        new CustomVolleyRequest(context, "https://app.rideservice.example/android/Passenger/select_pay_methods", dataMap).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if (response.getBoolean("status")) {
                        // On success the caller receives RESULT_OK and the screen closes.
                        setResult(RESULT_OK, new Intent());
                        finish();
                    } else {
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onVolleyError(String errorMessage) {
                hideProgressD();
                // Both a false status and a network error show the error message in a simple
                // alert.
                CustomAlertDialog.makeSimpleAlert(context, "", errorMessage);
            }
        });
    }

}
