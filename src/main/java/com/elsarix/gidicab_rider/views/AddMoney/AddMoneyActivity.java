/*
 * Funds the rider's wallet in steps. The screen shows the cached balance and refreshes it from the
 * server, the user enters an amount and picks a method in SelectPaymentMethodActivity, and the add
 * money tap then follows that method. For a saved card, _getCard first confirms a card exists and
 * _addMoney later asks the server to charge it. For a card processor, _chargeCard sends the typed
 * card details and passes the returned reference to _addMoney. The field method is shared by the
 * picker result, the click handler and the network callbacks, and every request except the balance
 * refresh shows the progress overlay and hides it in both callbacks.
 */
package com.elsarix.gidicab_rider.views.AddMoney;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Funds the wallet: an amount, a method from SelectPaymentMethodActivity, the charge, then the
 * server credits the wallet.
 */
public class AddMoneyActivity extends CoreActivity {

    /**
     * Request code of the method picker; onActivityResult reacts only to this code together with
     * RESULT_OK, so a cancelled pick leaves method unchanged.
     */
    private static final int REQ_SELECT_METHOD = 124;
    private EditText amountET, cardNumberET, expiryMonthET, expiryYearET, cvvET;
    private TextView balanceTV, methodTV;
    private View cardDetailsLL;
    /**
     * Null until a method is picked, and again after _getCard fails; "saved_card" and "pay_stack"
     * are matched by name, and any other value takes the second processor's label and endpoint.
     */
    private String method;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.fund_wallet));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(context, toolbar);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        balanceTV = findViewById(R.id.balanceTV);
        amountET = findViewById(R.id.amountET);
        methodTV = findViewById(R.id.methodTV);
        cardDetailsLL = findViewById(R.id.cardDetailsLL);
        cardNumberET = findViewById(R.id.cardNumberET);
        expiryMonthET = findViewById(R.id.expiryMonthET);
        expiryYearET = findViewById(R.id.expiryYearET);
        cvvET = findViewById(R.id.cvvET);

        Utilities.setFonts(MyApplication.openSansRegular, amountET, methodTV, cardNumberET, expiryMonthET, expiryYearET,
                cvvET, findViewById(R.id.amountTitleTV), findViewById(R.id.methodTitleTV), findViewById(R.id.cardNumberTitleTV),
                findViewById(R.id.expiryTitleTV), findViewById(R.id.cvvTitleTV));
        Utilities.setFonts(MyApplication.openSansSemiBold, balanceTV, findViewById(R.id.addMoneyBT));

        // The cached balance is shown at once so the line is never blank; _getBalance replaces it
        // only when the server answers with status true.
        setBalance(preferenceManager.getWalletAmount());
        _getBalance();
    }

    private void setBalance(String balance) {
        balanceTV.setText(getString(R.string.wallet_balance_s, preferenceManager.getCurrencyFormatedString(balance)));
    }

    public void onClickSelectMethod(View view) {
        startActivityForResult(new Intent(context, SelectPaymentMethodActivity.class), REQ_SELECT_METHOD);
    }

    /**
     * Without a method the picker opens first.
     */
    public void onClickAddMoney(View view) {
        String amount = amountET.getText().toString().trim();
        if (amount.length() == 0) {
            amountET.setError(getString(R.string.please_enter_amount));
            return;
        }
        amountET.setError(null);

        // With no method yet, the tap only opens the picker, so the user taps again after
        // choosing; the amount is checked first, so an empty amount never opens it.
        if (method == null) {
            onClickSelectMethod(view);
        } else if (method.equals("saved_card")) {
            _addMoney(amount, null);
        } else if (PaymentActivity.validation(cardNumberET, expiryMonthET, expiryYearET, cvvET)) {
            _chargeCard(amount);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_SELECT_METHOD && resultCode == Activity.RESULT_OK) {
            method = data.getStringExtra("method");
            if (method.equals("saved_card")) {
                methodTV.setText(getString(R.string.saved_card));
                // The typed card fields are hidden for a saved card, since that path never reads
                // them.
                cardDetailsLL.setVisibility(View.GONE);
                // _getCard shows the stored card's hash in the method line, or clears method if
                // the server reports none.
                _getCard();
            } else {
                // Any method other than "pay_stack" is labelled as the second processor, matching
                // the else branch of _chargeCard.
                methodTV.setText(getString(method.equals("pay_stack") ? R.string.label_paystack : R.string.label_flutterwave));
                cardDetailsLL.setVisibility(View.VISIBLE);
            }
        }
    }

   /* ******************************** Network Call Function *****************************************************/

    private void _getBalance() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());
        // The empty error callback leaves the cached balance on screen when the refresh fails.
        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Passenger/showbalance", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                try {
                    // Only a true status updates both the stored wallet amount and the label, and
                    // both take the same "data" string.
                    if (response.getBoolean("status")) {
                        preferenceManager.setWalletAmount(response.getString("data"));
                        setBalance(response.getString("data"));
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
     * Shows the saved card; without one the method is dropped.
     */
    private void _getCard() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        showProgressD();
        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Payment/get_card", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if (response.getBoolean("status")) {
                        String cardHash = response.getJSONObject("data").getString("card_hash");
                        methodTV.setText(getString(R.string.saved_card) + " (" + cardHash + " )");
                    } else {
                        // A false status is routed to onVolleyError, so it takes the same reset
                        // path as a network failure.
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                // Clearing method means the next add money tap opens the picker again instead of
                // charging a card that is not there.
                method = null;
                methodTV.setText(getString(R.string.choose_payment_method));
                CustomAlertDialog.makeSimpleAlert(context, "", error);
            }
        });
    }

    /**
     * An approved charge answers data.reference.
     */
    private void _chargeCard(final String amount) {
        HashMap<String, String> params = new HashMap<>();
        String url;
        // The two processors differ in endpoint and key fields; the email, amount and card fields
        // below are sent to either one.
        if (method.equals("pay_stack")) {
            url = "https://api.paystack.co/charge";
            params.put("key", Config.paystackPublicKey);
        } else {
            url = "https://api.flutterwave.com/v3/charges";
            params.put("public_key", Config.FLUTTER_PUB);
            params.put("seckey", Config.FLUTTER_SEC);
            params.put("currency", "NGN");
        }
        params.put("email", preferenceManager.getUserMail());
        // The amount goes out as the trimmed text the user typed, with no conversion.
        params.put("amount", amount);
        params.put("card_number", cardNumberET.getText().toString().trim());
        params.put("expiry_month", expiryMonthET.getText().toString().trim());
        params.put("expiry_year", expiryYearET.getText().toString().trim());
        params.put("cvv", cvvET.getText().toString().trim());

        showProgressD();
        new CustomVolleyRequest(context, url, params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if (response.getBoolean("status")) {
                        // An approved charge's reference is handed to _addMoney, so the add_money
                        // request carries it.
                        _addMoney(amount, response.getJSONObject("data").getString("reference"));
                    } else {
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(context, "", error);
            }
        });
    }

    /**
     * Without a reference the server charges the saved card.
     */
    private void _addMoney(String amount, String reference) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        params.put("amount", amount);
        // The key is left out on the saved-card path, where reference is null.
        if (reference != null) {
            params.put("reference", reference);
        }

        showProgressD();
        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Payment/add_money", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if (response.getBoolean("status")) {
                        // The server's new wallet_balance replaces both the cache and the label,
                        // and the amount field is emptied, so a repeated tap stops at the
                        // empty-amount check.
                        String balance = response.getString("wallet_balance");
                        preferenceManager.setWalletAmount(balance);
                        setBalance(balance);
                        amountET.setText("");
                        CustomAlertDialog.makeSimpleAlert(context, getString(R.string.success), response.getString("message"));
                    } else {
                        onVolleyError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(context, "", error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts as back and closes this screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
