/*
 * Shows the receipt for a finished ride and collects the rider's rating before the screen closes.
 * onCreate sets up the views and a bottom sheet that starts fully hidden, reads the trip id and
 * serialised ride details from the launching Intent, and fills the receipt only when those details
 * are present. setData fills the fare breakdown from the RideDetail object and the trip summary
 * from a separate "response_data" JSON extra, and it wires the submit button. Submitting a rating
 * posts it through CustomVolleyRequest, and either outcome opens the tip dialog. The tip dialog's
 * callback, the close action, the toolbar home button and back press all end the activity with
 * RESULT_OK.
 */
package com.elsarix.gidicab_rider.views.RideCompleted;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.interfaces.TipClickListener;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.RideCompleted.BorrowRide.BorrowedRide;
import com.elsarix.gidicab_rider.views.RideCompleted.Tip.TipAlertDialog;
import com.elsarix.gidicab_rider.views.RideHistory.RideDetailActivity;

import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives rating results through RateInteractionListener and the tip dialog's completion through
 * TipClickListener; both callbacks are implemented below.
 */
public class RideCompleteActivity extends CoreActivity implements RateInteractionListener, TipClickListener {

    private TextView paidStatusLabel;
    private TextView totalFareLabel;
    private TextView fromTV;
    private TextView destinationTV;
    private TextView dateTv;
    private TextView totalFareTextView;
    private TextView totalDistanceTextView;
    private TextView runningChargeTextView;
    private TextView totalWaitingTimeTextView;
    private TextView initWaitTimeTextView;
    private TextView initFreeWaitingTextView;
    private TextView totalFreeWaitingTextView;
    private TextView SmsChargeTextView;
    private TextView discountTextView;
    private TextView tollChargeTV;
    private TextView tollChargeTitleTV;
    private TextView borrorTripViewTV;
    private TextView waitingChargeTextView;
    private RatingBar ratingDriverRBar;
    private TextView rideTopNoteTv;
    private TextView totalFareTitle;
    private TextView ratingBarNoteTv;
    private TextView writeCommentTitleTv;
    private EditText commentEt;
    private Button submitForReviewBtn;
    private AppCompatImageView moreDiscountIV;

    /**
     * Read from the "trip_id" Intent extra and sent with both the rating request and the tip
     * dialog; stays null when the extra is absent.
     */
    private String tripID;
    /**
     * Stays null unless the Intent carried "serialised_ride_details"; setData,
     * showRateContentView, onClickExtraCharges and onClickMoreDiscount all dereference it without
     * a check.
     */
    private RideDetail rideDetailObject;
    private BottomSheetBehavior bottomSheetBehavior;

    /**
     * Changed only by onRateSubmit; onClickContinue reads it together with comments to choose
     * between the tip dialog and posting a rating.
     */
    private float driverRating = 0f;
    private String comments = "";
    private View backGroundBlurView;
    /**
     * Tapping the dimmed background collapses the sheet, then the listener removes itself so later
     * taps pass through until the sheet is expanded again.
     */
    private View.OnClickListener blurViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            backGroundBlurView.setOnClickListener(null);
            backGroundBlurView.setClickable(false);
        }
    };
    private View tollContainer;
    private View tollDivider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ride_complete);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(this, toolbar);

        preferenceManager.resetLastTripId();

        initViews();
        // The overlay is made VISIBLE but fully transparent, so onSlide can fade it in by changing
        // only its alpha.
        backGroundBlurView = findViewById(R.id.backGroundBlurView);
        backGroundBlurView.setVisibility(View.VISIBLE);
        backGroundBlurView.setAlpha(0);
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetBehaviour));
        // A peek height of 0 together with the collapsed state keeps the sheet completely off
        // screen until something expands it.
        bottomSheetBehavior.setPeekHeight(0);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The overlay catches taps only while the sheet is fully expanded; collapsing
                // disarms it, so it never blocks the receipt underneath.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    backGroundBlurView.setClickable(true);
                    backGroundBlurView.setOnClickListener(blurViewClickListener);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    backGroundBlurView.setOnClickListener(null);
                    backGroundBlurView.setClickable(false);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Fade the background in proportion to how far the sheet has moved
                if (slideOffset > -0.50 && slideOffset <= 0) {
                    backGroundBlurView.setAlpha(-slideOffset);
                } else if (slideOffset < 0.50 && slideOffset >= 0) {
                    backGroundBlurView.setAlpha(slideOffset);
                }
            }
        });

        Intent intent = getIntent();
        tripID = intent.getStringExtra("trip_id");
        // Without this extra rideDetailObject stays null, and the check below skips setData, so
        // the receipt keeps its layout defaults.
        if (intent.hasExtra("serialised_ride_details"))
            setTripDetails(intent.getStringExtra("serialised_ride_details"));

        if (rideDetailObject != null)
            setData();
    }


    /**
     * Hides or shows the toll row and its divider together, so a divider is never left with no
     * row.
     */
    private void setTollVisibility(int visibility) {
        tollContainer.setVisibility(visibility);
        tollDivider.setVisibility(visibility);
    }

    @Override
    protected void initViews() {
        // The base class's views are bound first, then the receipt fields are looked up and given
        // their typefaces.
        super.initViews();

        paidStatusLabel = findViewById(R.id.paidStatusLabel);
        totalFareLabel = findViewById(R.id.totalFareLabel);
        fromTV = findViewById(R.id.fromTV);
        destinationTV = findViewById(R.id.destinationTV);
        dateTv = findViewById(R.id.dateTv);
        totalFareTextView = findViewById(R.id.totalFareTextView);
        totalDistanceTextView = findViewById(R.id.totalDistanceTextView);
        runningChargeTextView = findViewById(R.id.runningChargeTextView);
        totalWaitingTimeTextView = findViewById(R.id.totalWaitingTimeTextView);
        initWaitTimeTextView = findViewById(R.id.initWaitTimeTextView);
        waitingChargeTextView = findViewById(R.id.waitingChargeTextView);
        initFreeWaitingTextView = findViewById(R.id.initFreeWaitingTextView);
        totalFreeWaitingTextView = findViewById(R.id.totalFreeWaitingTextView);
        SmsChargeTextView = findViewById(R.id.SmsChargeTextView);
        discountTextView = findViewById(R.id.discountTextView);
        tollChargeTV = findViewById(R.id.tollChargeTV);
        tollChargeTitleTV = findViewById(R.id.tollChargeTitleTV);
        borrorTripViewTV = findViewById(R.id.borrorTripViewTV);
        moreDiscountIV = findViewById(R.id.moreDiscountIV);
        ratingDriverRBar = findViewById(R.id.ratingDriverRBar);
        rideTopNoteTv = findViewById(R.id.rideTopNoteTv);
        totalFareTitle = findViewById(R.id.totalFareTitle);
        ratingBarNoteTv = findViewById(R.id.ratingBarNoteTv);
        writeCommentTitleTv = findViewById(R.id.writeCommentTitleTv);
        commentEt = findViewById(R.id.commentEt);
        submitForReviewBtn = findViewById(R.id.submitForReviewBtn);
        Utilities.setFonts(MyApplication.openSansRegular, dateTv, rideTopNoteTv, totalFareTitle, ratingBarNoteTv, writeCommentTitleTv,
                commentEt, submitForReviewBtn);

        tollContainer = findViewById(R.id.tollContainer);
        tollDivider = findViewById(R.id.tollDivider);

        TextView receiptTitleLabel = findViewById(R.id.receiptTitleLabel);
        receiptTitleLabel.setTypeface(MyApplication.openSansSemiBold);
        ((TextView) findViewById(R.id.titleTotalFare)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleSmsChargeDiscountLabel)).setTypeface(MyApplication.openSansLight);

        ((TextView) findViewById(R.id.titleTotalDistanceLabel)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleRunningCharge)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleTotalWaitingLabel)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleInitWaitTimeLabel)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleWaitingChargeLabel)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleInitFreeWaiting)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleTotalFreeWaitingLabel)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleDiscountLabel)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleDiscountLabel)).setTypeface(MyApplication.openSansLight);

        tollChargeTitleTV.setTypeface(MyApplication.openSansLight);
        tollChargeTV.setTypeface(MyApplication.openSansSemiBold);
        totalFareLabel.setTypeface(MyApplication.openSansSemiBold);
        Utilities.setFonts(MyApplication.openSansLight, fromTV, destinationTV, initWaitTimeTextView, totalWaitingTimeTextView,
                runningChargeTextView, totalFreeWaitingTextView, initFreeWaitingTextView, discountTextView, waitingChargeTextView,
                totalDistanceTextView, totalFareTextView, SmsChargeTextView);

        Utilities.setFonts(MyApplication.openSansRegular, paidStatusLabel, borrorTripViewTV);

        Button buttonContinue = findViewById(R.id.buttonContinue);
        buttonContinue.setTypeface(MyApplication.openSansRegular);
        // The arrow toggles the discount list between one line and all entries; setDiscount
        // controls whether the arrow is visible.
        moreDiscountIV.setOnClickListener(onClickMoreDiscount);
    }

    /**
     * Opens the rating dialog preset to aRate, with the driver photo URL built from the profile
     * image file name; choosing this activity as listener routes the result into onRateSubmit.
     */
    private void showRateContentView(float aRate) {
        RateRiderDialog.create(this, aRate)
                .setImage("https://api.cabservice.example/public_html/images/faces/" + rideDetailObject.driverProfileImage)
                .setListener(this);
    }

    /**
     * Expands the hidden bottom sheet, which in turn makes onStateChanged arm the background tap
     * to close it.
     */
    private View.OnClickListener onClickViewDetail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    };

    /**
     * Prefixes the naira sign and shrinks only that first character to 70% size; for "1250.50" the
     * text is "₦1250.50" with span 0–1 on the sign.
     */
    private SpannableString getFareSpannable(String amount) {
        Constants.makeLog("totalFare 4:" + amount);
        String text = "₦" + amount;
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new RelativeSizeSpan(0.70f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Fills every receipt row from rideDetailObject, so it must run only after setTripDetails has
     * succeeded.
     */
    private void setData() {
        if (rideDetailObject.hasTollCharge()) {
            try {
                // If the toll object has no "amount", the JSONException is logged and the row
                // stays visible with its layout text.
                tollChargeTV.setText(MessageFormat.format("{0} {1}", "₦", rideDetailObject.getTollObject().getString("amount")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setTollVisibility(View.GONE);
        }

        // A null SMS charge hides the whole SMS row instead of showing an empty amount.
        if (rideDetailObject.getSmsCharge() != null) {
            SmsChargeTextView.setText("\u20A6" + rideDetailObject.getSmsCharge());
            findViewById(R.id.smsLayout).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.smsLayout).setVisibility(View.GONE);

        setDiscount();

        if (rideDetailObject.hasPendingFare()) {
            BorrowedRide detail = rideDetailObject.getPendingFareDetail();
            // Builds a sentence naming the earlier trip id and its amount, for example "… (123) …
            // ₦500 …", from the string resources and the BorrowedRide fields.
            borrorTripViewTV.setText(getString(R.string.the_last_trip) +
                    " (" + detail.getTripId() + ") " +
                    getString(R.string.fare) + " ₦" + detail.getAmount() +
                    " " + getString(R.string.has_included_along_with_this_trip));
            borrorTripViewTV.setVisibility(View.VISIBLE);
        } else {
            borrorTripViewTV.setVisibility(View.GONE);
        }

        float totalFare = rideDetailObject.getTotalFareFloat();
        Constants.makeLog("farefare1: " + rideDetailObject.getPayableBalance());
        // An empty payable balance leaves the label with whatever text the layout already gave it.
        if (!rideDetailObject.getPayableBalance().equalsIgnoreCase("")) {
            paidStatusLabel.setText("Pay ₦ " + rideDetailObject.getPayableBalance());
        }
        // The large label is re-formatted from the float to two decimals (1250.5 becomes
        // "1250.50"), while the breakdown row below shows getTotalFare as given.
        totalFareLabel.setText(getFareSpannable(String.format("%.02f", totalFare)));
        totalFareTextView.setText(MessageFormat.format("{0} {1}", "₦", rideDetailObject.getTotalFare()));
        runningChargeTextView.setText(MessageFormat.format("{0} {1}", "₦", rideDetailObject.getRunningCharge()));
        waitingChargeTextView.setText(MessageFormat.format("{0} {1}", "₦", rideDetailObject.getWaitingCharge()));
        totalWaitingTimeTextView.setText(rideDetailObject.getTotalWaitingTime());
        initWaitTimeTextView.setText(rideDetailObject.getInitialWaiting());
        initFreeWaitingTextView.setText(rideDetailObject.getInitialFreeWaiting());
        totalFreeWaitingTextView.setText(rideDetailObject.getTotalFreeWaiting());
        totalDistanceTextView.setText(MessageFormat.format("{0}km", rideDetailObject.distance));

        JSONObject responseDetails;
        // The summary comes from a separate "response_data" extra, not from rideDetailObject; a
        // JSONException skips the top note and the detail-arrow listener, but the rest of setData
        // still runs.
        String responseData = getIntent().getStringExtra("response_data");
        try {
            JSONObject data = new JSONObject(responseData);
            responseDetails = data.getJSONObject("trip_details");
            rideTopNoteTv.setText("You have completed " + responseDetails.getString("total_distance") + "km in "
                    + responseDetails.getString("total_time") + "mins");

            // The click handler keeps responseDetails; if "direction" is missing,
            // RideDetailActivity still gets the full "data_json" string.
            findViewById(R.id.moreArrowBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, RideDetailActivity.class);
                    try {
                        intent.putExtra("directions", responseDetails.getString("direction"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("data_json", responseDetails.toString());
                    startActivity(intent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        submitForReviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ratings below one star are refused with a toast; half stars of 1 or more go
                // through.
                if (ratingDriverRBar.getRating() < 1) {
                    Toast.makeText(context, "Please rate the driver", Toast.LENGTH_SHORT).show();
                } else
                    _rateThisRide();//rating, comment, TripID, UserID
            }
        });

        dateTv.setText(rideDetailObject.date);
        fromTV.setText(rideDetailObject.tripFrom);
        destinationTV.setText(rideDetailObject.tripTo);
    }

    /**
     * Starts from "₦0" so the field never shows stale text; a null array hides the expand arrow
     * and leaves the discount row as the layout set it.
     */
    private void setDiscount() {
        discountTextView.setText("₦0");
        if (rideDetailObject.getDiscountArray() == null) {
            moreDiscountIV.setVisibility(View.GONE);
            return;
        }
        JSONArray array = rideDetailObject.getDiscountArray();
        String dText = "";
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);
                if (i != 0)
                    dText = dText + "\n";
                // Each entry becomes "name : ₦value" on its own line, so two entries give "A :
                // ₦10\nB : ₦5".
                dText = dText + jsonObject.getString("name") + " : \u20A6" + jsonObject.getString("value");
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        // The expand arrow appears only when at least two entries exist, since one entry already
        // fits the collapsed single line.
        if (dText.length() != 0 && array.length() >= 2)
            moreDiscountIV.setVisibility(View.VISIBLE);
        else
            moreDiscountIV.setVisibility(View.GONE);

        if (dText.length() != 0) {
            discountTextView.setText(dText);
            findViewById(R.id.discountLayout).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.discountLayout).setVisibility(View.GONE);
    }


    /**
     * Replaces any earlier RideDetail and fills it from the serialised string passed in the
     * Intent.
     */
    private void setTripDetails(String detailsString) {
        rideDetailObject = new RideDetail();
        rideDetailObject.unSerialise(detailsString);
    }

    public void onClickContinue(View v) {
        // With no rating and no comment from the rating dialog the rider goes straight to tipping;
        // otherwise the rating is posted, and that request also ends in the tip dialog.
        if (driverRating == 0 && comments.length() == 0) {
            showTipDialog();
        } else
            _rateThisRide();
    }

    private void showTipDialog() {
        TipAlertDialog.create(this)
                .setListener(this)
                .setTripId(tripID)
                .show();
    }

    /**
     * Returns RESULT_OK with an empty Intent so the caller can tell the receipt screen closed
     * normally.
     */
    private void openMainActivity() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back press reports the same RESULT_OK as the other exits, so the caller cannot tell them
        // apart by result.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    public void onTipClickListener() {
        openMainActivity();
    }

    @Override
    public void onRateSubmit(float rate, String comment) {
        driverRating = rate;
        comments = comment;
    }

    /**
     * Posts the app key, trip id, user id, rating and comment; the progress dialog shown here is
     * hidden in the callbacks.
     */
    private void _rateThisRide() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("trip_id", tripID);
        params.put("user_id", preferenceManager.getUserId());
        // The float is turned into text, so four stars are sent as "4.0".
        params.put("rate", "" + ratingDriverRBar.getRating());
        params.put("comment", commentEt.getText().toString());

        showProgressD();
        new CustomVolleyRequest(getApplicationContext(), "https://api.cabservice.example/android/Passenger/ratedriver", params,
                new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                // Success goes through the error handler, so both outcomes hide the progress
                // dialog and open the tip dialog.
                onVolleyError("");
            }

            @Override
            public void onVolleyError(String message) {
                hideProgressD();
                showTipDialog();

            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the activity, yet the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home)
            openMainActivity();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a toll charge opens the breakdown dialog; with no toll, tapping does nothing.
     */
    public void onClickExtraCharges(View view) {
        if (rideDetailObject.hasTollCharge()) {
            FareDetailsAlert.createInstance(this, rideDetailObject.getTollObject());
        }
    }

    public void onClickClose(View view) {
        openMainActivity();
    }

    private View.OnClickListener onClickMoreDiscount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Collapsed means exactly one line; expanding allows the entry count plus two, so
            // three discounts allow five lines.
            if (discountTextView.getMaxLines() == 1) {
                moreDiscountIV.setImageResource(R.drawable.ic_up_24);
                discountTextView.setMaxLines(rideDetailObject.getDiscountArray().length() + 2);
            } else {
                moreDiscountIV.setImageResource(R.drawable.ic_down_24);
                discountTextView.setMaxLines(1);
            }
        }
    };
}
