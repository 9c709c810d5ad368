/*
 * Shows the driver assigned to a booked ride and lets the rider phone them. The driver arrives as
 * a JSON string in the "driver_details_json" intent extra. onCreate sets up the views first, then
 * parses that string into them and keeps the driver's mobile number for onClickCall. Calling needs
 * the CALL_PHONE permission. Without it, onClickCall requests the permission under code 9000.
 * onRequestPermissionsResult then checks for a permanent refusal and offers to open the app's
 * settings page. If the JSON cannot be read, the activity shows a toast and closes.
 */
package com.elsarix.gidicab_rider.views.BookedRides;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CircleTransform;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignedDriverDetailActivity extends CoreActivity {
   ImageView profilePic;
    TextView nameTextview;
    TextView cabTypeTV;
    TextView cabModelTV;
    TextView cabNoTV;
    private RatingBar driverRating;
    /**
     * Written only by setDriverDetails and read by onClickCall; if parsing fails before this key
     * the activity is already finishing.
     */
    private String driverMobileNumber;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_assigned_driver_detail );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setTitle( "Driver Detail" );
        Utilities.setCustomTitleFont( this, toolbar );

        initViews();
        // Runs after initViews because it writes into the views that initViews looked up.
        setDriverDetails(getIntent().getStringExtra( "driver_details_json" ) );

    }

    @Override
    protected void initViews() {
        super.initViews();

        driverRating = findViewById( R.id.driverRating );
        cabTypeTV = findViewById( R.id.cabTypeTV );
        cabModelTV = findViewById( R.id.cabModelTV );
        cabNoTV = findViewById( R.id.cabNoTV );
        profilePic = findViewById( R.id.bikerImage );

        nameTextview = findViewById(R.id.name);
        // The driver name uses the semibold face, the cab values use regular and the three title
        // labels use light.
        nameTextview.setTypeface( MyApplication.openSansSemiBold );
        cabTypeTV.setTypeface( MyApplication.openSansRegular );
        cabModelTV.setTypeface( MyApplication.openSansRegular );
        cabNoTV.setTypeface( MyApplication.openSansRegular );

        ((TextView)findViewById( R.id.cabTypeTitleTV ))
                .setTypeface( MyApplication.openSansLight );

        ((TextView)findViewById( R.id.cabModelTitleTV ))
                .setTypeface( MyApplication.openSansLight );

        ((TextView)findViewById( R.id.cabNolTitleTV ))
                .setTypeface( MyApplication.openSansLight );

    }

    /**
     * Expects first_name, last_name, rating, type_short_name, cab_model, cab_number, mobile1 and
     * profile_pic. Any missing key throws JSONException, which shows a toast and finishes the
     * activity. The rating arrives as a string and is parsed as a float, so "4.5" shows four and a
     * half stars; a rating that is not a number shows none.
     */
    private void setDriverDetails(String driverDetailsString ) {
        Constants.makeLog( "RideDetails: " + driverDetailsString );
        try {
            JSONObject driverDetailJo = new JSONObject(driverDetailsString);
            nameTextview.setText( driverDetailJo.getString( "first_name" )
                    + " " + driverDetailJo.getString( "last_name" )
            );
            try {
                // The inner catch covers only a bad number, so the remaining fields still fill in;
                // a missing "rating" key still reaches the outer catch.
                driverRating.setRating(Float.parseFloat( driverDetailJo.getString( "rating" )) );
            } catch ( NumberFormatException pE ) {
                pE.printStackTrace();
            }
            cabTypeTV.setText( driverDetailJo.getString( "type_short_name" ) );
            cabModelTV.setText( driverDetailJo.getString( "cab_model" ) );
            cabNoTV.setText( driverDetailJo.getString( "cab_number" ) );
            // Stored as given and later placed after "tel:" with no reformatting.
            driverMobileNumber = driverDetailJo.getString( "mobile1" );

            // The rounded avatar drawable shows while the photo loads and stays if loading fails.
            // The circle transform crops the photo to match.
            Picasso.with(this)
                    .load( driverDetailJo.getString( "profile_pic" ) )
                    .transform( new CircleTransform() )
                    .error(R.drawable.ic_avatar_rounded_black)
                    .placeholder(R.drawable.ic_avatar_rounded_black)
                    .into( profilePic );

            // The logged line prefixes an images folder path, while the load above uses the
            // profile_pic value unchanged.
            Constants.makeLog("photo : " +  "https://app.rideservice.example/public_html/images/faces/"
                    + driverDetailJo.getString( "profile_pic" ) );

        } catch ( JSONException pE ) {
            pE.printStackTrace();
            Toast.makeText( this,
                    "There was an error occurred while parsing driver data.",
                    Toast.LENGTH_SHORT
            ).show();
            // Closing here returns the rider to the list, since none of the fields can be trusted
            // after a parse failure.
            finish();
        }
    }

    /**
     * ACTION_CALL dials at once without a confirmation screen, which is why the runtime permission
     * must be granted first.
     */
    public void onClickCall( View view ) {
        if ( ContextCompat.checkSelfPermission( context, android.Manifest.permission.CALL_PHONE ) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            Intent callIntent = new Intent( Intent.ACTION_CALL );
            callIntent.setData( Uri.parse( "tel:" + driverMobileNumber) );
            startActivity( callIntent );

        } else {
            // Granting the permission does not place the call by itself; the rider has to tap
            // again once it is granted.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{ android.Manifest.permission.CALL_PHONE },
                    9000
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A plain refusal, where the rationale may still be shown, produces nothing here, and the
        // next tap asks again.
        if ( requestCode == 9000 ) {
            if ( ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
                    && !shouldShowRequestPermissionRationale
                    ( android.Manifest.permission.CALL_PHONE )
            ) {
                // User selected "Never Ask Again" Option
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle("Message" );
                // Not cancelable, so only the two buttons close the dialog.
                builder.setCancelable( false );
                builder.setMessage("Inorder to continue, Please grant Storage permission to RideApp");
                builder.setPositiveButton( "ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // Opens this app's own details page in system settings by building a
                        // "package:" URI from getPackageName, where the rider can switch the
                        // permission on by hand.
                        Intent openAppSettingsIntent = new Intent();
                        openAppSettingsIntent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                        openAppSettingsIntent.setData(
                                Uri.fromParts(
                                        "package",
                                        getPackageName(),
                                        null
                                )
                        );
                        startActivity( openAppSettingsIntent );
                    }
                } );

                builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // Cancel only closes the dialog; the permission stays refused.
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The toolbar's up arrow behaves like the back button.
        if ( item.getItemId() == android.R.id.home ) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
