/*
 * Lets the user pick a point by moving the map beneath a fixed centre pin. onMapReady moves the
 * camera to the start point from the intent, or to the device location. Each time the camera comes
 * to rest, its centre is turned into an address that is shown on screen and kept in a field.
 * Confirm reads the camera centre and returns it with the last address received.
 */
package com.elsarix.gidicab_rider.views.CustomPickUpLocation;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.Address.GetAddress;
import com.elsarix.gidicab_rider.other.Address.GetAddressListener;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.GPSTracker;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

/**
 * Picks a point by moving the map under a fixed centre pin. Confirm returns RESULT_OK with "lat"
 * and "lon" (doubles) and "address".
 */
public class CustomPlacePickerActivity extends CoreActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; onClickConfirm returns early before then, so an early tap does
     * nothing.
     */
    private GoogleMap googleMap;
    private TextView addressTV;
    /**
     * Stays empty until the first address lookup answers, so a quick confirm returns "" as the
     * address.
     */
    private String address = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_place_picker);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.picker_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(context, toolbar);
        initViews();
        ((CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        addressTV = findViewById(R.id.addressTV);
        Button confirmBT = findViewById(R.id.confirmBT);
        Utilities.setFonts(MyApplication.openSansRegular, addressTV, confirmBT);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The idle listener is set before the camera is moved to the start point, so that move is
        // covered by the same lookup.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                setLocationName(googleMap.getCameraPosition().target);
            }
        });
        LatLng startLatLng = getStartLatLng();
        // With no start point and no location, the camera stays where the map opened.
        if (startLatLng != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, 16));
        }
    }

    /**
     * "FROMLAT"/"FROMLONG" or "latitude"/"longitude" as strings, else the current location.
     */
    private LatLng getStartLatLng() {
        Intent intent = getIntent();
        // FROMLAT and FROMLONG win over latitude and longitude; each coordinate is chosen on its
        // own, and both must be present to be used.
        String lat = intent.hasExtra("FROMLAT") ? intent.getStringExtra("FROMLAT") : intent.getStringExtra("latitude");
        String lon = intent.hasExtra("FROMLONG") ? intent.getStringExtra("FROMLONG") : intent.getStringExtra("longitude");
        if (lat != null && lon != null) {
            // The extras are strings and are parsed here; text that is not a number makes
            // parseDouble throw.
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
        }
        Location location = new GPSTracker(context).getLocation();
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    private void setLocationName(LatLng latLng) {
        new GetAddress(this, latLng, "").getAddress(new GetAddressListener() {
            @Override
            public void onGetAddress(String address) {
                // Each answer overwrites the stored address, so confirm sends whichever lookup
                // answered last.
                CustomPlacePickerActivity.this.address = address;
                addressTV.setText(address);
            }
        });
    }

    public void onClickConfirm(View view) {
        if (googleMap == null) {
            return;
        }
        // The camera target is the point under the centre pin, so that point is what gets
        // returned.
        LatLng latLng = googleMap.getCameraPosition().target;
        Intent intent = new Intent();
        intent.putExtra("lat", latLng.latitude);
        intent.putExtra("lon", latLng.longitude);
        intent.putExtra("address", address);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
