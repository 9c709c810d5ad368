/*
 * Adds a card to the rider's account in two requests. _chargeCard sends the typed card with a
 * fixed small amount to Paystack's charge endpoint, and on approval _saveCard sends the returned
 * reference to the app server, which stores the card. Whether the screen was opened from
 * registration decides how it ends: after a save or a skip, it either opens the home screen as a
 * fresh task or just finishes. The static validation is shared with the wallet funding screen.
 */
package com.elsarix.gidicab_rider.views.AddMoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the rider's card: a small Paystack charge checks it, and the server saves it by the
 * charge's reference. After registration, saving or skipping opens the home screen.
 */
public class PaymentActivity extends CoreActivity {

    /**
     * Naira charged to check a new card.
     */
    private static final String VERIFICATION_AMOUNT = "50";

    private EditText cardNumberET, expiryMonthET, expiryYearET, cvvET;
    /**
     * Set once in onCreate from the "is_from_registration" extra, and false when that extra is
     * absent; it chooses the exit in onClickSkip and after a save.
     */
    private boolean isFromRegistration = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        isFromRegistration = getIntent().getBooleanExtra("is_from_registration", false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.add_card));
        // From registration there is no screen to go back to; skip leads on instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isFromRegistration);
        Utilities.setCustomTitleFont(context, toolbar);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        cardNumberET = findViewById(R.id.cardNumberET);
        expiryMonthET = findViewById(R.id.expiryMonthET);
        expiryYearET = findViewById(R.id.expiryYearET);
        cvvET = findViewById(R.id.cvvET);

        Utilities.setFonts(MyApplication.openSansRegular, cardNumberET, expiryMonthET, expiryYearET, cvvET,
                findViewById(R.id.cardInfoTV), findViewById(R.id.cardNumberTitleTV), findViewById(R.id.expiryTitleTV),
                findViewById(R.id.cvvTitleTV));
        Utilities.setFonts(MyApplication.openSansSemiBold, findViewById(R.id.saveCardBT), findViewById(R.id.skipTV));
    }

    public void onClickSaveCard(View view) {
        // Nothing is sent unless all four fields hold text.
        if (validation(cardNumberET, expiryMonthET, expiryYearET, cvvET)) {
            _chargeCard();
        }
    }

    public void onClickSkip(View view) {
        // Skipping saves nothing; from registration it goes home, and otherwise the screen closes
        // with no result set.
        if (isFromRegistration) {
            openHomePage();
        } else {
            finish();
        }
    }

    /**
     * Every empty card field gets its error; the wallet funding screen checks its card fields here too.
     */
    static boolean validation(EditText... fields) {
        // The loop checks every field instead of stopping at the first empty one. With card number
        // and expiry filled but cvv blank, only cvv shows the error, any old errors on the filled
        // fields are cleared, and false is returned. Text made only of spaces counts as empty
        // after trim, and with no fields passed the result is true.
        boolean result = true;
        for (EditText field : fields) {
            if (field.getText().toString().trim().length() == 0) {
                field.setError(field.getContext().getString(R.string.this_field_is_required));
                result = false;
            } else {
                field.setError(null);
            }
        }
        return result;
    }

   /* ******************************** Network Call Function *****************************************************/

    private void _chargeCard() {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", Config.paystackPublicKey);
        params.put("email", preferenceManager.getUserMail());
        // The card is checked with a charge of VERIFICATION_AMOUNT rather than any amount the
        // rider chose.
        params.put("amount", VERIFICATION_AMOUNT);
        params.put("card_number", cardNumberET.getText().toString().trim());
        params.put("expiry_month", expiryMonthET.getText().toString().trim());
        params.put("expiry_year", expiryYearET.getText().toString().trim());
        params.put("cvv", cvvET.getText().toString().trim());

        showProgressD();
        new CustomVolleyRequest(context, "https://api.paystack.co/charge", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if (response.getBoolean("status")) {
                        // The reference ties the approved charge to the card the server is asked
                        // to save.
                        _saveCard(response.getJSONObject("data").getString("reference"));
                    } else {
                        // A declined charge shows the processor's message through the same alert
                        // path as a network error.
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
                // The overlay is hidden in both callbacks, so a failed charge leaves the form
                // usable for another try.
                CustomAlertDialog.makeSimpleAlert(context, "", error);
            }
        });
    }

    private void _saveCard(String reference) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        params.put("reference", reference);

        showProgressD();
        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Payment/save_card", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    if (response.getBoolean("status")) {
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                        // RESULT_OK is set before finishing, so a screen that started this one for
                        // a result learns that a card was saved; a skip never sets it.
                        setResult(RESULT_OK);
                        if (isFromRegistration) {
                            openHomePage();
                        } else {
                            finish();
                        }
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

    private void openHomePage() {
        Intent intentHome = new Intent(context, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK starts home as the root of a fresh task and drops the
        // registration screens beneath it, so back from home leaves the app instead of returning
        // here.
        intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentHome);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is shown only when not opened from registration, and then it acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
