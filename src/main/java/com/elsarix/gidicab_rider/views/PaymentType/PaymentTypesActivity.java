/*
 * Shows the rider's payment options (wallet, cash, a saved card and, when asked for, a
 * borrow-this-ride option) and, when opened for selection, returns the chosen option to the
 * caller. onCreate reads the launching intent's flags before calling initViews, because initViews
 * uses them to pick the title, the close icon and which rows are visible. initViews then starts
 * _getCard, a POST whose response fills in the saved card row. onClickMethod turns a tapped row
 * into a "payment_type" result and finishes. Outside selection mode, taps do nothing and the
 * screen only displays.
 */
package com.elsarix.gidicab_rider.views.PaymentType;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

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

public class PaymentTypesActivity extends CoreActivity {

    View addedCardView;
    TextView cardNoTv;
    /**
     * Set from the "open_as_selection" extra; when true, a tap on an option row ends the screen
     * with a result.
     */
    private Boolean isOpenAsSelection = false;
    /**
     * True whenever the intent carries an "is_borrow" extra, whatever its value; it decides
     * whether the borrow row is shown and its title built.
     */
    private boolean isBorrrow = false;
    private View borrowContainerView;
    TextView borrowRideTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_types);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Payment Options");
        Utilities.setCustomTitleFont(this,toolbar);
        // Both flags must be set before initViews runs, since initViews branches on them.
        isOpenAsSelection = getIntent().getBooleanExtra("open_as_selection",false);
        isBorrrow = getIntent().hasExtra("is_borrow");
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TextView addACardTextView = findViewById(R.id.addACardTextView);
        addedCardView = findViewById(R.id.addedCardView);
        cardNoTv = findViewById(R.id.hidedNumberTextView);
        borrowRideTV = findViewById(R.id.borrowRideTV);
        borrowContainerView = findViewById(R.id.borrowContainerView);
        ((TextView)findViewById(R.id.walletTextView)).setTypeface(MyApplication.openSansRegular);
        ((TextView)findViewById(R.id.cashTextView)).setTypeface(MyApplication.openSansRegular);
        ((TextView)findViewById(R.id.borrowRideTV)).setTypeface(MyApplication.openSansRegular);
        cardNoTv.setTypeface(MyApplication.openSansRegular);
        borrowRideTV.setTypeface(MyApplication.openSansRegular);
        addACardTextView.setTypeface(MyApplication.openSansRegular);

        if(isOpenAsSelection){
            getSupportActionBar().setTitle("Select Payment");
            getSupportActionBar().setHomeAsUpIndicator(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_close_24,null));
            // isAnyCardAdded returns false, so in selection mode the card row starts hidden and
            // the add-card text stays. The card row appears later only if _getCard's response has
            // status true.
            if(!isAnyCardAdded()){
                addedCardView.setVisibility(View.GONE);
            }else{
                addACardTextView.setVisibility(View.GONE);
            }
        }
        if (isBorrrow){
            setSpannableBorrowRideTittle();
            setVisibilityBorrowContainer(View.VISIBLE);
        }else {
            setVisibilityBorrowContainer(View.GONE);
        }

        _getCard();
    }

    /**
     * Posts the app key and user id to the get_card endpoint, with a progress dialog shown until
     * either callback runs. A true "status" puts data.card_hash into the card row and shows it;
     * false hides the row. A network error opens a non-cancelable dialog whose retry calls this
     * method again, so retries can repeat without limit. Cancel closes the dialog and leaves the
     * rows as they were.
     */
    private void _getCard() {
        HashMap<String, String> map = new HashMap<>();
        map.put("appkey", preferenceManager.getAppKey(true));
        map.put("user_id",preferenceManager.getUserId());
        showProgressD();
        new CustomVolleyRequest(PaymentTypesActivity.this,"https://api.rider-app.example/android/Payment/get_card", map).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    boolean status = response.getBoolean("status");
                    if(status){
                        JSONObject jsonObject = response.getJSONObject("data");
                        cardNoTv.setText(_getSpannableCardText(jsonObject.getString("card_hash")));
                        addedCardView.setVisibility(View.VISIBLE);
                    }else {
                        addedCardView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; progress is already hidden and row
                    // visibility is unchanged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                new CustomAlertDialog(context)
                        .setMessage(error)
                        .setOkButton(getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _getCard();
                            }
                        })
                        .setCancelable(false)
                        .setCancelButton(getString(R.string.cancel), null)
                        .show();


            }
        });
    }

    /**
     * For hash "1234" the text is "Card - 1234", 11 characters long, and the span covers indices 7
     * to 11. The fixed start of 7 matches the prefix only while the literal stays exactly "Card -
     * ".
     */
    private SpannableString _getSpannableCardText(String cardHash) {
        String text = "Card - "+cardHash;
        SpannableString spannableString = new SpannableString(text);
        // Grey out the card number after the "Card - " prefix
        spannableString.setSpan(new ForegroundColorSpan(Color.GRAY),7,text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


    /**
     * Does nothing unless the screen was opened for selection. Each known row id maps to one of
     * "wallet", "cash", "card" or "borrow". Any other id leaves paymentType null and the screen
     * stays open. On a match it sets RESULT_OK with a "payment_type" extra and finishes.
     */
    public void onClickMethod(View view) {
        if(!isOpenAsSelection)
            return;
        String paymentType = null;
        int id = view.getId();
        if (id == R.id.selectWallet) {
            paymentType = "wallet";
        } else if (id == R.id.selectCash) {
            paymentType = "cash";
        } else if (id == R.id.addedCardView) {
            paymentType = "card";
        } else if (id == R.id.borrowRideView) {
            paymentType = "borrow";
        }

        if(paymentType != null){
            Intent intent = new Intent();
            intent.putExtra("payment_type", paymentType);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up or close icon is handled like back, and no result is set here, so the caller
        // receives no payment_type.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setVisibilityBorrowContainer(int visibility) {
        borrowContainerView.setVisibility(visibility);
    }

    /**
     * Builds "Borrow This Ride  (max limit X) ", where X is the currency-formatted "borrow_amount"
     * extra, or "0" when that extra is absent. Grey and 0.8x size spans run from where the limit
     * part starts to the end of the text, because the end expression rebuilds the same string as
     * text.
     */
    private void setSpannableBorrowRideTittle() {
        String borrowAmount = "0";
        if (getIntent().hasExtra("borrow_amount"))
            borrowAmount = getIntent().getStringExtra("borrow_amount");
        String maxLimit = " (max limit "+preferenceManager.getCurrencyFormatedString(borrowAmount)+") ";
        String text = "Borrow This Ride "+maxLimit;
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(Color.GRAY),text.indexOf(maxLimit),("Borrow This Ride "+maxLimit).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.8f),text.indexOf(maxLimit),("Borrow This Ride "+maxLimit).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        borrowRideTV.setText(spannableString);
    }

    private boolean isAnyCardAdded() {
        return false;
    }
}
