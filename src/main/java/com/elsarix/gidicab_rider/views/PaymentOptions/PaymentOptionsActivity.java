/*
 * Shows the rider's payment options screen. On creation it hides the card row, loads the method
 * icons and posts to the payment-options endpoint. That reply decides whether the saved card or
 * the add-card button is shown, what wallet and borrow-trip text appear, and whether the repay
 * button is visible. Adding a card goes through PaymentActivity for a result, and an OK return
 * re-runs the same status fetch. Removing a card and repaying a borrowed trip each post their own
 * request, and a successful repay also refetches the status. Each request shows the progress
 * dialog first and hides it again in both callbacks.
 */
package com.elsarix.gidicab_rider.views.PaymentOptions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.AddMoney.PaymentActivity;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOptionsActivity extends CoreActivity {

    /**
     * Matched in onActivityResult so that only the add-card screen's result triggers a refetch.
     */
    private static final int REQ_ADD_CARD = 123;
    private Button addPaymentButton;
    private TextView repayBorrowBT;
    private TextView cardTextView, walletTextView, borrowTextView;
    private ImageView borrowIv;
    private LinearLayout selectCardLL;
    CardView selectCardCV;
    private View cardDividerView;
    private ImageView cashIv, cardIv, walletIv;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );

        setContentView ( R.layout.activity_payment_options );

        Toolbar toolbar = findViewById ( R.id.toolbar );
        setSupportActionBar ( toolbar );
        getSupportActionBar ().setTitle ( getString ( R.string.title_activity_payment_options ) );
        getSupportActionBar ().setDisplayHomeAsUpEnabled ( true );
        Utilities.setCustomTitleFont ( this, toolbar );

        // Runs only after setContentView, because every findViewById in initViews needs the
        // inflated layout, and initViews also starts the network fetch.
        initViews ();

    }/*fun*/

    @Override
    protected void initViews () {
        super.initViews ();

        cardTextView = findViewById ( R.id.cardTextView );
        walletTextView = findViewById ( R.id.walletTextView );
        borrowTextView = findViewById ( R.id.borrowTextView );
        repayBorrowBT = findViewById(R.id.repayBorrowBT);
        addPaymentButton = findViewById ( R.id.addPaymentButton );
        selectCardLL = findViewById ( R.id.selectCardLL );
        selectCardCV = findViewById ( R.id.selectCardCV );
        cardDividerView = findViewById ( R.id.cardDividerView );

        cashIv = findViewById ( R.id.cashIv );
        cardIv = findViewById ( R.id.cardIv );
        walletIv = findViewById ( R.id.walletIv );
        borrowIv = findViewById ( R.id.borrowIv );

        Utilities.setFonts (
                MyApplication.openSansRegular,
                cardTextView, addPaymentButton, borrowTextView, walletTextView, repayBorrowBT );

        ( (TextView) findViewById ( R.id.cashTextView ) ).setTypeface ( MyApplication.openSansRegular );


        // The card row starts hidden with the add button shown, so no card appears until the
        // status reply confirms one.
        setCardVisibility ( View.GONE );
        // thumbnail(0.01f) makes Glide show a 1%-size version first while the full drawable loads.
        Glide.with ( context ).load ( R.drawable.cash ).thumbnail ( 0.01f ).into ( cashIv );
        Glide.with ( context ).load ( R.drawable.card ).thumbnail ( 0.01f ).into ( cardIv );
        Glide.with ( context ).load ( R.drawable.wallet ).thumbnail ( 0.01f ).into ( walletIv );
        Glide.with ( context ).load ( R.drawable.ic_borrowtrip ).thumbnail ( 0.01f ).into ( borrowIv );

        // The fetch is started only after every view field is assigned, because its callback
        // writes to those fields.
        _getPaymentStatus ();

    }/*fun*/

    /**
     * Builds the label followed by " ( ₦ balance )" and colours only the bracketed suffix black.
     * The span starts at text.length(), so the label keeps its default colour. If the label were
     * "By Wallet" and the balance were "250", the text would be "By Wallet ( ₦ 250 )", with black
     * from index 9 to the end.
     */
    private void setSpannableWallet ( String walletBalance ) {

        String text = getString ( R.string.by_wallet );
        String balance = " ( \u20A6 " + walletBalance + " )";
        String fullText = text + balance;
        SpannableString str = new SpannableString ( fullText );
        str.setSpan ( new ForegroundColorSpan ( Color.BLACK ), text.length (), fullText.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        walletTextView.setText ( str );

    }

    /**
     * When borrowStatus is true, amount is the borrow limit and is shown as " ( ₦ amount )". When
     * it is false, the suffix becomes "( ? )" and is made tappable.
     */
    private void setSpannableBorrow ( boolean borrowStatus, final String amount ) {

        String text = getString ( R.string.by_borrow_trip );
        String info = " ( \u20A6 " + amount + " )";
        if (!borrowStatus){
            // Unlike the available form, this suffix has no leading space, so it sits directly
            // against the label.
            info = "( ? )";
        }
        String fullText = text + info;
        SpannableString str = new SpannableString ( fullText );
        str.setSpan ( new ForegroundColorSpan ( Color.BLACK ), text.length (), fullText.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

        if(!borrowStatus){

            // when borrowing is unavailable, "amount" holds the server's explanation
            ClickableSpan clickableSpan = new ClickableSpan () {
                @Override
                public void onClick ( View view ) {

                    CustomAlertDialog.makeSimpleAlert ( context, "Message", amount );

                }/*fun*/
            };

            // Covers the same range as the black colour, so only the "( ? )" part reacts to taps.
            str.setSpan ( clickableSpan, text.length (), fullText.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

        }/*fi*/

        borrowTextView.setText ( str );
        // LinkMovementMethod is what lets a ClickableSpan receive taps. It is set in both
        // branches, even when no clickable span exists.
        borrowTextView.setMovementMethod ( new LinkMovementMethod () );

    }/*fun*/


    /**
     * The confirmation dialog is not cancelable, so the rider must pick yes or no. Yes starts the
     * removal request and then closes the dialog; no just closes it.
     */
    public void onClickRemoveCard ( View view ) {

        final CustomAlertDialog customAlertDialog = new CustomAlertDialog ( PaymentOptionsActivity.this );
        customAlertDialog.setMessage ( getString ( R.string.delete_card_message ) );
        customAlertDialog.setOkButton ( getString ( R.string.yes ), new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                _removeCard ();
                customAlertDialog.dismiss ();
            }
        } );

        customAlertDialog.setCancelButton ( getString ( R.string.no ), null );
        customAlertDialog.setCancelable ( false );
        customAlertDialog.show ();

    }/*fun*/

    /**
     * Posts appkey and user_id to the card-deletion endpoint. On status true the card row is
     * hidden, which brings the add-card button back. On status false the server message goes
     * through onVolleyError. A JSONException is only printed, with the progress dialog already
     * hidden.
     */
    private void _removeCard () {

        HashMap<String, String> params = new HashMap<> ();
        params.put ( "appkey", preferenceManager.getAppKey ( true ) );
        params.put ( "user_id", preferenceManager.getUserId () );

        showProgressD ();

        new CustomVolleyRequest ( PaymentOptionsActivity.this,
                "https://api.rideapp.example/android/Payment/pay_stack_delete_card", params ).POST ( new CustomVolleyListener () {
            @Override
            public void onCompleteExecution ( JSONObject response ) {

                hideProgressD ();

                try {
                    if ( response.getBoolean ( "status" ) ) {

                        CustomAlertDialog customAlertDialog = new CustomAlertDialog ( context );
                        customAlertDialog.setTitle ( getString ( R.string.success ) );
                        customAlertDialog.setMessage ( response.getString ( "message" ) );

                        setCardVisibility ( View.GONE );

                    } else {

                        onVolleyError ( response.getString ( "message" ) );

                    }/*else*/

                }/*try*/
                catch ( JSONException e ) {
                    e.printStackTrace ();
                }

            }/*fun*/

            @Override
            public void onVolleyError ( String errorMessage ) {

                hideProgressD ();
                CustomAlertDialog.makeSimpleAlert ( context, "", errorMessage );

            }/*fun*/
        } );

    }/*fun*/

    /**
     * The card row, card view and divider follow the given visibility, and the add button takes
     * the opposite. VISIBLE hides the button; GONE or INVISIBLE shows it.
     */
    public void setCardVisibility ( int visibility ) {

        selectCardLL.setVisibility ( visibility );
        selectCardCV.setVisibility ( visibility );
        cardDividerView.setVisibility ( visibility );
        addPaymentButton.setVisibility ( ( visibility == View.VISIBLE ) ? View.GONE : View.VISIBLE );

    }/*fun*/

    /**
     * The extra marks that the payment screen was opened from here. Its result returns to
     * onActivityResult under REQ_ADD_CARD.
     */
    public void onClickAddCard ( View view ) {

        Intent intent = new Intent ( context, PaymentActivity.class );
        intent.putExtra ( "is_from_payment_options", true );
        startActivityForResult ( intent, REQ_ADD_CARD );

    }/*fun*/

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult ( requestCode, resultCode, data );

        // Only an OK result for this request code refetches, so a cancelled add leaves the screen
        // unchanged.
        if ( requestCode == REQ_ADD_CARD && resultCode == Activity.RESULT_OK )
            _getPaymentStatus ();

    }/*fun*/

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {

        // The toolbar's up arrow acts as back, and the call still falls through to super.
        if ( item.getItemId () == android.R.id.home )
            onBackPressed ();

        return super.onOptionsItemSelected ( item );

    }/*fun*/

    /**
     * The flags are read from the "data" object. card, wallet_balance, borrow_limit, borrow_msg
     * and borrow_details are read from the top level of the response.
     */
    private void _getPaymentStatus () {

        HashMap<String, String> params = new HashMap<> ();
        params.put ( "appkey", preferenceManager.getAppKey ( true ) );
        params.put ( "user_id", preferenceManager.getUserId () );

        showProgressD ();

        new CustomVolleyRequest ( context, "https://api.rideapp.example/android/Passenger/payment_options", params ).POST ( new CustomVolleyListener () {
            @Override
            public void onCompleteExecution ( JSONObject response ) {

                hideProgressD ();

                try {
                    if ( response.getBoolean ( "status" ) ) {

                        JSONObject data = response.getJSONObject ( "data" );


                        boolean cardPayStatus = data.getBoolean ( "card_pay_status" );
                        boolean borrowStatus = data.getBoolean ( "borrow_status" );

                        // When card_pay_status is true, card_hash is shown and the card row made
                        // visible. When it is false, the row is hidden and the add button shown.
                        if ( cardPayStatus ) {

                            JSONObject card = response.getJSONObject ( "card" );
                            String card_hash = card.getString ( "card_hash" );

                            cardTextView.setText ( card_hash );
                            setCardVisibility ( View.VISIBLE );

                        }/*fi*/
                        else {
                            setCardVisibility ( View.GONE );
                        }/*else*/

                        // The wallet text is updated only when the key is present; otherwise the
                        // layout's text stays.
                        if(response.has ( "wallet_balance" )){
                            String walletBalance = response.getString ( "wallet_balance" );
                            setSpannableWallet ( walletBalance );
                        }

                        // borrow_limit must be present when borrowing is allowed, and borrow_msg
                        // when it is not. A missing key throws JSONException and ends in the
                        // internal-error dialog.
                        if(borrowStatus){
                            String borrowAmount  = response.getString ( "borrow_limit" );
                            setSpannableBorrow ( borrowStatus,borrowAmount );
                        }else {
                            String borrowMsg  = response.getString ( "borrow_msg" );
                            setSpannableBorrow( borrowStatus, borrowMsg );
                        }

                        // The repay button needs both a borrow_details entry and card_pay_status
                        // true.
                        if (response.has ( "borrow_details" ) && cardPayStatus){
                            repayBorrowBT.setVisibility(View.VISIBLE);
                        }else {
                            repayBorrowBT.setVisibility(View.GONE);
                        }

                    }/*fi*/
                    else {
                        // On status false the server message is shown in a non-cancelable dialog.
                        onVolleyError ( response.getString ( "message" ) );

                    }/*else*/
                }/*try*/
                catch ( JSONException e ) {
                    e.printStackTrace ();

                    // Views updated before the failing key keep their new values; only the error
                    // dialog is added.
                    onVolleyError ( getString ( R.string.internal_error_occurred ) );

                }/*catch*/

            }/*fun*/

            @Override
            public void onVolleyError ( String errorMessage ) {

                hideProgressD ();

                CustomAlertDialog customAlertDialog = new CustomAlertDialog ( context );
                customAlertDialog.setCancelable ( false );
                customAlertDialog.setMessage ( errorMessage )
                        .setCancelButton ( getString ( R.string.ok ), null ).show ();

            }/*fun*/
        } );

    }/*fun*/

    /**
     * Posts to the borrow-repay endpoint and shows the server message whatever the status. On
     * status true it hides the repay button and refetches, so the balance and borrow text are
     * refreshed. A network error only hides the progress dialog, and a JSONException is only
     * printed.
     */
    private void _RePayment () {

        HashMap<String, String> params = new HashMap<> ();
        params.put ( "appkey", preferenceManager.getAppKey ( true ) );
        params.put ( "user_id", preferenceManager.getUserId () );

        showProgressD ();

        new CustomVolleyRequest ( context, "https://api.rideapp.example/android/Payment/borrow_repay", params ).POST ( new CustomVolleyListener () {
            @Override
            public void onCompleteExecution ( JSONObject response ) {

                hideProgressD ();

                try {
                    CustomAlertDialog.makeSimpleAlert ( context,"",response.getString ( "message" ));

                    if(response.getBoolean ( "status" )){
                        repayBorrowBT.setVisibility(View.GONE);
                        _getPaymentStatus();
                    }

                } catch (  JSONException e ) {
                    e.printStackTrace();
                }

            }/*fun*/

            @Override
            public void onVolleyError ( String errorMessage ) {

                hideProgressD ();

            }/*fun*/

        } );

    }/*fun*/
    /**
     * Starts the repay request directly, without asking the rider to confirm.
     */
    public void onClickRePayment ( View view ) {

        _RePayment();
    }
}/*cls*/
