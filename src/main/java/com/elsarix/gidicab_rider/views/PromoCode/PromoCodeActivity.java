/*
 * Screen where a rider enters or picks a coupon code and redeems it, returning the coupon id to
 * the caller. onCreate builds the views and adapter, then _getPromo posts to get_my_coupons and a
 * successful reply fills the adapter. Tapping a listed coupon only copies its code into the text
 * field through onClickPromo. Apply sends the field's text to the redeem endpoint, and on success
 * an OK dialog finishes with RESULT_OK and a coupon_id extra. Cancel, back and the toolbar home
 * button all finish with RESULT_CANCELED.
 */
package com.elsarix.gidicab_rider.views.PromoCode;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.GetQuote.QuoteActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodeActivity extends CoreActivity implements onClickPromoCodeListener {

    EditText promocodeET;
    Button cancelBT, applyBT;
    RecyclerView couponRV;
    ArrayList<CouponItem> couponItems;
    CouponAdapter couponAdapter;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_code);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.promo_code);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(this, toolbar);

        preferences = Utilities.getSharedPreference(this);
        // initViews must run before setFont and _getPromo, because both use the views and adapter
        // it assigns and would otherwise throw a NullPointerException.
        initViews();
        setFont();
        _getPromo();
    }

    private void setFont() {
        promocodeET.setTypeface(MyApplication.openSansLight);
        cancelBT.setTypeface(MyApplication.openSansRegular);
        applyBT.setTypeface(MyApplication.openSansRegular);
    }

    @Override
    protected void initViews() {
        super.initViews();
        promocodeET = findViewById(R.id.promocodeET);
        couponRV = findViewById(R.id.couponRecyclerViewRV);
        cancelBT = findViewById(R.id.cancelBT);
        applyBT = findViewById(R.id.applyBT);

        couponItems = new ArrayList<>();
        // The activity passes itself as the listener, so row taps arrive in onClickPromo.
        couponAdapter = new CouponAdapter(this, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        couponRV.setLayoutManager(layoutManager);
        couponRV.setAdapter(couponAdapter);
    }

    public void onClickApply(View v) {
        // The text in the field at tap time is sent, whether typed or filled from a list tap; an
        // empty field is sent as an empty coupon_code.
        _redeemCoupon(promocodeET.getText().toString());
    }

    private void _redeemCoupon(final String couponCode) {
        Map<String, String> params = new HashMap<>();
        // The user id here comes from raw shared preferences, defaulting to an empty string when
        // absent, while _getPromo asks preferenceManager instead.
        params.put("userid", preferences.getString("user_id_prefs", ""));
        params.put("coupon_code", couponCode);
        params.put("appkey", preferenceManager.getAppKey(true));
        // Both callbacks below call hideProgressD, so the indicator closes on every reply path.
        showProgressD();

        new CustomVolleyRequest(getApplicationContext(),
                "https://api.rider.example/android/Passenger/readyeem",
                params,
                new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject result) {
                        hideProgressD();
                        try {
                            // If the reply lacks "status", getBoolean throws. The catch only
                            // prints the trace, so the progress indicator is already gone but no
                            // message appears.
                            if (result.getBoolean("status")) {
                                // coupon_id is read before the dialog is built, so a success reply
                                // without data.coupon_id goes to the catch and shows nothing.
                                String couponId = result.getJSONObject("data").getString("coupon_id");
                                final CustomAlertDialog alert = new CustomAlertDialog(PromoCodeActivity.this);
                                alert.setMessage(result.getString("message"));
                                // Because the dialog cannot be cancelled, OK is the only way out,
                                // so the result is always set before the activity finishes.
                                alert.setCancelable(false);
                                alert.setOkButton(getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alert.dismiss();
                                        // This intent only carries result data. Passing it to
                                        // setResult does not start QuoteActivity.
                                        Intent intent = new Intent(PromoCodeActivity.this, QuoteActivity.class);
                                        intent.putExtra("coupon_id", couponId);
                                        setResult(Activity.RESULT_OK, intent);
                                        PromoCodeActivity.this.finish();
                                    }
                                });
                                alert.show();
                            } else {
                                // A rejected code is routed through the error callback, so the
                                // server's message appears in the same simple alert.
                                onVolleyError(result.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onVolleyError(String error) {
                        hideProgressD();
                        CustomAlertDialog.makeSimpleAlert(PromoCodeActivity.this, null, error);
                    }
                });
    }

    public void onClickCancel(View v) {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes through onBackPressed, and the call then still falls through to
        // super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED, so the caller can tell a skipped redemption from a
        // successful one.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClickPromo(String promoCode) {
        promocodeET.setText(promoCode);
    }

    private void _getPromo() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));
        showProgressD();

        new CustomVolleyRequest(context, "https://api.rider.example/android/Passenger/get_my_coupons",
                params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) {
                hideProgressD();
                try {
                    // When status is false, the list stays empty and no message is shown.
                    if (result.getBoolean("status")) {
                        JSONArray array = result.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            // Both content and code come from coupon_code, and the title comes
                            // from description. For example, an entry {coupon_code:"X",
                            // description:"Y"} shows Y as the title and X as the body, and a tap
                            // fills X into the field.
                            String couponContent = jsonObject.getString("coupon_code");
                            String couponTitle = jsonObject.getString("description");
                            String couponCode = jsonObject.getString("coupon_code");
                            CouponItem item = new CouponItem(couponContent, couponTitle, couponCode);
                            couponAdapter.addCoupon(item);
                        }
                        // A single refresh is made after the loop instead of one per item.
                        couponAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                alertDialog.setMessage(error);
                alertDialog.setCancelable(false);
                // Retry dismisses the dialog and calls _getPromo again, which shows progress and
                // posts freshly built params. Cancel only closes the dialog and leaves the list as
                // it was.
                alertDialog.setOkButton(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        _getPromo();
                    }
                });
                alertDialog.setCancelButton(getString(R.string.cancel), null);
                alertDialog.show();
            }
        });
    }
}
