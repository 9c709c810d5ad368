/*
 * Lets the rider choose how to add money from up to three cards, two payment gateways and a saved
 * card, and hands the choice back to the activity that opened this one. initViews wires all three
 * cards to one click handler and posts the app key and user id to the payment-options service. The
 * reply decides whether the saved-card card shows and what it says. A tap puts a method string
 * under the "method" extra, sets RESULT_OK and finishes.
 */
package com.elsarix.gidicab_rider.views.AddMoney;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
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

public class SelectPaymentMethodActivity extends CoreActivity implements View.OnClickListener {
    private TextView payStackTv;
    private TextView flutterWaveTv;
    private TextView savedCardTv;
    private ImageView savedCardSelectIv;
    private View flutterWaveCv;
    private View payStackCv;
    private View savedCardCv;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_select_payment_method );
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        Utilities.setCustomTitleFont( context, toolbar );
        // Must follow setContentView, since initViews looks up views in this layout and starts the
        // request that fills them.
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        payStackTv      = findViewById( R.id.payStackTv );
        flutterWaveTv   = findViewById( R.id.flutterWaveTv );
        savedCardTv     = findViewById( R.id.savedCardTv );
        savedCardSelectIv = findViewById( R.id.savedCardSelectIv );

        flutterWaveCv   = findViewById( R.id.flutterWaveCv );
        payStackCv      = findViewById( R.id.payStackCv );
        savedCardCv     = findViewById( R.id.savedCardCv );


        flutterWaveCv.setOnClickListener( this );
        payStackCv.setOnClickListener( this );
        savedCardCv.setOnClickListener( this );

        // The card image first loads at a tenth of its size as a quick preview, then the full
        // image replaces it.
        Glide.with( context )
                .load( R.drawable.card )
                .thumbnail( 0.1f )
                .into( savedCardSelectIv );

        // Until the reply arrives, the saved-card card keeps whatever visibility the layout gives
        // it.
        _getPaymentStatus();

        Utilities.setFonts(
                MyApplication.openSansRegular,
                payStackTv, flutterWaveTv, savedCardTv
        );

    }

    @Override
    public void onClick( View v ) {
        Intent intent = new Intent();

        // Any view other than payStackCv and savedCardCv falls through to "flutter_wave", so a
        // newly wired view would return that value too.
        if ( v.getId() == R.id.payStackCv )
            intent.putExtra( "method", "pay_stack" );

        else if( v.getId() == R.id.savedCardCv )
            intent.putExtra( "method", "saved_card" );

        else
            intent.putExtra( "method", "flutter_wave" );

        setResult( Activity.RESULT_OK, intent );  // sending data to previous activity
        finish();
    }

    /**
     * Each path through the listener hides the progress shown below, whether the reply succeeds,
     * is refused or cannot be read.
     */
    private void _getPaymentStatus() {
        HashMap<String, String> params = new HashMap<>();
        params.put( "appkey", preferenceManager.getAppKey(true) );
        params.put( "user_id", preferenceManager.getUserId() );
        showProgressD();
        new CustomVolleyRequest( context, "https://app.rideservice.example/android/Passenger/payment_options", params ).POST(
                new CustomVolleyListener() {

                    @Override
                    public void onCompleteExecution( JSONObject response ) {

                        hideProgressD();

                        try {
                            // A false status means the server refused the request, and its message
                            // goes through the same dialog as a network failure.
                            if( response.getBoolean( "status" ) ) {
                                // The flag sits under "data" but the hash sits under a separate
                                // top-level "card" object, so both must be present when the flag
                                // is true.
                                if( response.getJSONObject( "data" ).getBoolean( "card_pay_status" ) ) {
                                    String cardHashString = response.getJSONObject( "card" ).getString( "card_hash" );
                                    // With a card_hash of "**** 4242" the label reads the
                                    // saved_card string, a space, then "(**** 4242 )".
                                    savedCardTv.setText( getString( R.string.saved_card ) + " (" + cardHashString + " )" );
                                    savedCardCv.setVisibility( View.VISIBLE );

                                } else {
                                    savedCardCv.setVisibility( View.GONE );
                                }

                            } else {
                                onVolleyError(response.getString( "message" ) );
                            }

                        } catch ( JSONException pE) {
                            pE.printStackTrace();
                            // Missing keys or wrong types land here and show the generic
                            // internal-error text instead of a server message.
                            onVolleyError(getString( R.string.internal_error_occurred ));
                        }
                    }

                    @Override
                    public void onVolleyError( String errorMessage ) {
                        hideProgressD();
                        // Tapping outside cannot close it, and OK has no action attached, so the
                        // activity stays open.
                        new CustomAlertDialog( context )
                                .setCancelable(false)
                                .setMessage(errorMessage)
                                .setCancelButton( getString( R.string.ok ), null )
                                .show();
                    }
                }
        );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // No result is set on this path, so the caller receives RESULT_CANCELED.
        if ( item.getItemId() == android.R.id.home ) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
