/*
 * Shows a fare and ETA quote for each cab type in a swipeable pager over a map, then books the
 * chosen cab. The quote JSON and the pickup and drop coordinates arrive as intent extras. Once the
 * map has loaded, setData parses the quotes into QuoteItems, fills the pager, and draws pickup,
 * drop and nearest-driver markers. Page changes and camera stops refit the camera to all three
 * points. Booking runs as a chain: the book button opens the payment picker, onSelectMultiItem
 * stores the chosen methods and opens the place picker, and that picker's result in
 * onActivityResult calls _bookCab. A successful booking hands the trip id and driver count back to
 * the caller and finishes.
 */
package com.elsarix.gidicab_rider.views.GetQuote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.ItemPicker.Item;
import com.elsarix.gidicab_rider.other.MultiItemPicker.MultPickerListener;
import com.elsarix.gidicab_rider.other.SeamlessProgressDialog;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.CustomPickUpLocation.CustomMapFragment;
import com.elsarix.gidicab_rider.views.CustomPickUpLocation.CustomPlacePickerActivity;
import com.elsarix.gidicab_rider.views.CustomPickUpLocation.MapWrapperLayout;
import com.elsarix.gidicab_rider.views.HomeActitvity.Navigation.MapNavigation;
import com.elsarix.gidicab_rider.views.PaymentType.OpenMultiPaymentMethod;
import com.elsarix.gidicab_rider.views.PromoCode.PromoCodeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen to display cab type estimation-fare and ETA for each cab.
 */
public class QuoteActivity extends CoreActivity implements ViewTreeObserver.OnGlobalLayoutListener,MultPickerListener {
    private GoogleMap googleMap;
    private Button bookNowButton;
    private TextView promoCodeTextView;
    private SharedPreferences preferences;
    private QuotePagerAdapter adapter;
    private ViewPager viewPager;
    private String tripId;

    /**
     * Request code for the place picker started in onSelectMultiItem; a RESULT_OK returned with it
     * makes onActivityResult call _bookCab.
     */
    private static final int BOOKCAB = 534;
    /**
     * Set only from a promo code result in onActivityResult; while it is null, _bookCab sends no
     * coupon_id.
     */
    private String couponID;
    private SeamlessProgressDialog seamlessProgressDialog;
    /**
     * The "data" array of the parsed response, one JSON object per cab type; filled by setData.
     */
    private JSONArray data;
    private JSONObject response;
    private List<QuoteItems> quoteDataList;
    /**
     * Request code for PromoCodeActivity, matched in onActivityResult.
     */
    private int PromoCodeReqCode = 1002;

    private CustomMapFragment mapFragment;
    /**
     * Created by initNearestDriverMarker inside setData; the page-change and camera-idle listeners
     * move it, so they depend on setData having run first.
     */
    private Marker driverMarker;

    /**
     * Hidden unless the quote response carries borrowed_trip_text.
     */
    private TextView borrorTripViewTV;

    /**
     * Payment flags, each 0 or 1, rebuilt by onSelectMultiItem and sent as "0"/"1" strings by
     * _bookCab.
     */
    int borrow = 0;
    int cash = 0;
    int card = 0;
    int ewallet = 0;
    int mileage = 0;

    /**
     * Pickup and drop points parsed from intent extras in setData; both are null until then.
     */
    private LatLng fromLatLng = null, toLatLng = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        preferences = Utilities.getSharedPreference(this);
        initViews();
        mapFragment = (CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);

        // The map arrives asynchronously, so all map work is deferred into this callback.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                QuoteActivity.this.googleMap = googleMap;

                setupGoogleMap(googleMap);
                // setData waits for the map to finish loading because it adds markers and fits the
                // camera to bounds, and a bounds fit needs a map that has a size.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        setData();

                        // Registered only after setData, so adapter and driverMarker already exist
                        // when this runs; each time the camera stops it refits to the current
                        // page's driver and reopens the ETA window.
                        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            @Override
                            public void onCameraIdle() {
                                QuoteItems quoteItems = adapter.getCurrentItem(viewPager.getCurrentItem());
                                setMapMarkerBounds(fromLatLng, toLatLng, quoteItems.nearestDriverLatLng);
                                driverMarker.setPosition(quoteItems.nearestDriverLatLng);
                                driverMarker.setTitle(quoteItems.ETA);
                                driverMarker.showInfoWindow();
                            }
                        });
                    }
                });


            }
        });
    }

    /**
     * Parses the quotes, builds the pager, draws the route endpoints and the driver marker, and
     * wires the page-change listener; it relies on googleMap being set.
     */
    private void setData() {
        try {
            // The quote JSON comes in the "response" extra; parse errors here are only printed.
            response = new JSONObject(getIntent().getStringExtra("response"));
            data = response.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The borrowed-trip notice is optional: the view becomes visible only when the key is
        // present.
        if (response.has("borrowed_trip_text")) {
            try {
                borrorTripViewTV.setText(response.getString("borrowed_trip_text"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            borrorTripViewTV.setVisibility(View.VISIBLE);
        }
        quoteDataList = new ArrayList<>();
        // A JSONException on one entry skips just that entry, so quoteDataList can end up shorter
        // than the array; coordinates arrive as strings and are parsed to doubles.
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject jsonObject = data.getJSONObject(i);
                LatLng nearestCabLatLng = new LatLng(Double.parseDouble(jsonObject.getString("cab_latitude")), Double.parseDouble(jsonObject.getString("cab_longitude")));
                // cab_name fills both the name and short-name fields; cabtype becomes cabId, which
                // getCabId later supplies as the booking's cabtype.
                quoteDataList.add(new QuoteItems(jsonObject.getString("cabtype"), jsonObject.getString("cab_name"), jsonObject.getString("cab_name"), jsonObject.getString("image"), jsonObject.getString("total_charge"), jsonObject.getString("ETA"), nearestCabLatLng));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Side padding is 24% of the screen width; for example, 1080 px gives (24*1080)/100 = 259
        // px on each side, so the centred page is about half the width and its neighbours peek in.
        int sidePadding = (24 * width) / 100;

        // Without this, the padding would clip the neighbouring pages instead of letting them
        // show.
        viewPager.setClipToPadding(false);
        viewPager.setPadding(sidePadding, 0, sidePadding, 0);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        adapter = new QuotePagerAdapter(this, quoteDataList);
        viewPager.setAdapter(adapter);
        // The first page's quote sets the initial camera and driver marker; the info window
        // adapter below captures this item, so it keeps showing its ETA until a page change
        // installs a new adapter.
        final QuoteItems quoteItems = adapter.getCurrentItem(0);

        final String fromLatitude = getIntent().getStringExtra("fromLatitude");
        final String fromLongitude = getIntent().getStringExtra("fromLongitude");
        String toLatitude = getIntent().getStringExtra("toLatitude");
        String toLongitude = getIntent().getStringExtra("toLongitude");

        fromLatLng = new LatLng(Double.parseDouble(fromLatitude), Double.parseDouble(fromLongitude));
        toLatLng = new LatLng(Double.parseDouble(toLatitude), Double.parseDouble(toLongitude));

        new MapNavigation(this, googleMap).startNavigation(null, fromLatLng, toLatLng);

        // Pickup and drop markers are centred on their points with anchor 0.5, 0.5.
        googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_from))
                .anchor(0.5f, 0.5f)
                .position(fromLatLng));

        googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_to))
                .anchor(0.5f, 0.5f)
                .position(toLatLng));

        // Returning a view from getInfoWindow replaces the whole window, so getInfoContents is not
        // used.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View v = getLayoutInflater().inflate(R.layout.map_popup, null);
                TextView title = v.findViewById(R.id.title);
                // Each space becomes a line break and the first line is drawn 1.5 times larger;
                // for example, "5 mins" becomes "5\nmins" with "5" enlarged.
                String etaText = quoteItems.ETA.replace(" ", "\n");
                SpannableString spannablestring = new SpannableString(etaText);
                spannablestring.setSpan(new RelativeSizeSpan(1.5f), 0, etaText.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(spannablestring);
                return v;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // Initial fit covers pickup, drop and the first cab's nearest driver.
        setMapMarkerBounds(fromLatLng, toLatLng, quoteItems.nearestDriverLatLng);

        initNearestDriverMarker(quoteItems.nearestDriverLatLng);
        // The info window is shown right away, so the ETA is visible without tapping the marker.
        driverMarker.showInfoWindow();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // On a new page the camera refits and the marker moves to that cab's driver; the
                // replacement adapter shows the ETA as plain text, without the enlarged first
                // line.
                final QuoteItems quoteItems = adapter.getCurrentItem(position);
                setMapMarkerBounds(fromLatLng, toLatLng, quoteItems.nearestDriverLatLng);
                driverMarker.setPosition(quoteItems.nearestDriverLatLng);
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        View v = getLayoutInflater().inflate(R.layout.map_popup, null);
                        TextView title = v.findViewById(R.id.title);
                        title.setText(quoteItems.ETA);
                        return v;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
                // Reopening the window makes the map render it through the adapter just installed.
                driverMarker.showInfoWindow();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Adds the nearest-driver marker as a flat car icon scaled to 100x100 px and stores it in
     * driverMarker; the cast assumes the drawable resource is a bitmap.
     */
    private void initNearestDriverMarker(LatLng latLng) {

        Drawable carMarkerIcon = getResources().getDrawable(R.drawable.car_marker_icon);

        Bitmap bitmap = ((BitmapDrawable) carMarkerIcon).getBitmap();

        // Resize the bitmap to 100x100 (width x height)
        Bitmap smallMarker = Bitmap.createScaledBitmap(bitmap, 100, 100, false);

        MarkerOptions options = new MarkerOptions()
                .flat(true)
                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                .anchor(0.5f, 0.5f)
                .position(latLng);
        driverMarker = googleMap.addMarker(options);
    }

    @Override
    protected void initViews() {
        // The parent's initViews runs first; this method then binds this screen's views and fonts.
        super.initViews();
        viewPager = findViewById(R.id.viewPager);
        bookNowButton = findViewById(R.id.requestPoolButton);
        promoCodeTextView = findViewById(R.id.havePromoCode);
        borrorTripViewTV = findViewById(R.id.borrorTripViewTV);
        seamlessProgressDialog = new SeamlessProgressDialog(context, findViewById(R.id.rootView), findViewById(R.id.linearProgresBar));
        bookNowButton.setTypeface(MyApplication.openSansRegular);
        promoCodeTextView.setTypeface(MyApplication.openSansRegular);
        bookNowButton.setTypeface(MyApplication.openSansRegular);
        borrorTripViewTV.setTypeface(MyApplication.openSansLight);
        // Book-now starts the booking chain rather than sending the request directly.
        bookNowButton.setOnClickListener(onClickBookNow);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The chosen coupon comes back in onActivityResult under PromoCodeReqCode.
     */
    public void onClickPromoCode(View view) {
        startActivityForResult(new Intent(this, PromoCodeActivity.class), PromoCodeReqCode);
    }

    private void setupGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
        mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {

    }

    /**
     * Fits the camera around pickup, drop and one driver position, jumping without animation and
     * padding the bounds by 22% of the screen width; for example, 1080 px gives 237 px.
     */
    private void setMapMarkerBounds(LatLng fromLatLng, LatLng toLatLng, LatLng nearestDriverLatLng) {
        LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
        latLngBuilder.include(fromLatLng);
        latLngBuilder.include(toLatLng);
        latLngBuilder.include(nearestDriverLatLng);

        LatLngBounds latLngBounds = latLngBuilder.build();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthMap = displayMetrics.widthPixels;

        double margin = widthMap * 0.22D;

        float currentZoom = googleMap.getCameraPosition().zoom;
        CameraUpdate track = CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) margin);
        googleMap.moveCamera(track);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An applied coupon stores its id for _bookCab, marks the text as applied and clears its
        // click listener, so the promo screen cannot be opened again from it.
        if (requestCode == PromoCodeReqCode && resultCode == RESULT_OK && data.hasExtra("coupon_id")) {
            couponID = data.getStringExtra("coupon_id");
            promoCodeTextView.setText("*Coupon applied.");
            promoCodeTextView.setTextColor(Color.parseColor("#138917"));
            promoCodeTextView.setOnClickListener(null);
        }

        // A place-picker result books the cab shown on the current page, using the stored payment
        // flags and the returned point as pickup.
        if (requestCode == BOOKCAB && resultCode == RESULT_OK) {
            if (data != null) {
                int currentPosition = viewPager.getCurrentItem();
                // getDoubleExtra returns primitives that are autoboxed here, so lat and lon are
                // never null on this path; a missing extra becomes 0.
                _bookCab(adapter.getCabId(currentPosition),
                        borrow,
                        cash,
                        card,
                        ewallet,
                        mileage,
                        data.getDoubleExtra("lat", 0), data.getDoubleExtra("lon", 0));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the booking form, shows the progress bar and sends the request; on success the
     * activity returns the trip to its caller and finishes, and on failure it shows the message.
     */
    private void _bookCab(String cabType,
                          int borrow,
                          int cash,
                          int card,
                          int ewallet,
                          int mileage,
                          Double lat,
                          Double lon) {
        seamlessProgressDialog.show();

        Map<String, String> data = new HashMap<>();
        // The user id falls back to an empty string when it is absent from preferences.
        data.put("appkey", preferenceManager.getAppKey(true));
        data.put("userid", preferences.getString("user_id_prefs", ""));

        // The pickup fields are skipped only when a null Double is passed in.
        if ((lat != null) && (lon != null)) {
            data.put("from_latitude", lat + "");
            data.put("from_longitude", lon + "");
        }


        data.put("cabtype", cabType);
        data.put("borrow", borrow + "");
        data.put("cash", cash + "");
        data.put("card", card + "");
        data.put("ewallet", ewallet + "");
        data.put("mileage", mileage + "");

        // Rider name and mobile are sent only when the intent carried rider_name; the same extra
        // turns off cash in onClickBookNow.
        if (getIntent().hasExtra("rider_name")) {
            data.put("rider_name", getIntent().getStringExtra("rider_name"));
            data.put("rider_mobile", getIntent().getStringExtra("rider_mobile"));
        }

        // The drop point always comes from the intent, never from the place picker.
        if (toLatLng != null) {
            data.put("to_latitude", toLatLng.latitude + "");
            data.put("to_longitude", toLatLng.longitude + "");
        }

        if (couponID != null) {
            data.put("coupon_id", couponID);
        }

        // Replies arrive through the listener: onCompleteExecution for a JSON response,
        // onVolleyError for a request error.
        new CustomVolleyRequest(getApplicationContext(), "https://api.rideapp.example/android/Passenger/bookjourney", data, new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                try {
                    // A false status sends the flow to the message dialog instead of finishing.
                    if (response.getBoolean("status")) {
                        JSONObject dataJson = response.getJSONObject("data");
                        tripId = dataJson.getString("trip_id");
                        // trip_id is read from the nested data object, while driver_count is read
                        // from the top-level response.
                        String driverCount = response.getString("driver_count");

                        // Saves fromLatLng, the pickup from the intent, rather than the point
                        // chosen in the place picker.
                        preferenceManager.setPickupLatLong("" + fromLatLng.latitude, "" + fromLatLng.longitude);

                        Intent intent = new Intent();
                        intent.putExtra("tripid", tripId);
                        intent.putExtra("driver_count", driverCount);
                        // The caller receives the tripid and driver_count extras with RESULT_OK.
                        setResult(RESULT_OK, intent);
                        finish();

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(QuoteActivity.this);

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dailogView = inflater.inflate(R.layout.custom_dialog_box, null);

                        builder.setView(dailogView);

                        final AlertDialog dialog = builder.create();
                        Button cancelBtn = dailogView.findViewById(R.id.button_cancel);
                        Button okBtn = dailogView.findViewById(R.id.button_ok);
                        TextView title_text_view = dailogView.findViewById(R.id.title_text_view);
                        TextView message_text_view = dailogView.findViewById(R.id.message_text_view);

                        title_text_view.setText(getString(R.string.message));
                        title_text_view.setTypeface(MyApplication.openSansRegular);
                        // The two-argument getColor only exists from Android M, so older versions
                        // use the one-argument form.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            title_text_view.setTextColor(getResources().getColor(R.color.blue_color));
                        } else {
                            title_text_view.setTextColor(getResources().getColor(R.color.blue_color, null));
                        }
                        message_text_view.setText(response.getString("message"));
                        message_text_view.setTypeface(MyApplication.openSansRegular);
                        okBtn.setTypeface(MyApplication.openSansRegular);
                        cancelBtn.setTypeface(MyApplication.openSansRegular);
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
                        // Cancel is hidden so the dialog offers OK only.
                        cancelBtn.setVisibility(View.GONE);
                        dialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try block so the progress bar is hidden after success, a false
                // status, or a JSON parse error alike.
                seamlessProgressDialog.hide();
            }

            @Override
            public void onVolleyError(String error) {
                // On a request error the progress bar is hidden and the error text is shown in a
                // dialog with a single OK button.
                seamlessProgressDialog.hide();

                CustomAlertDialog alertDialog;
                alertDialog = new CustomAlertDialog(QuoteActivity.this);
                alertDialog.setMessage(error);
                alertDialog.setOkButton("Ok", null);
                alertDialog.show();
            }
        });
    }

    /**
     * Opens the multi-payment picker with this activity as its MultPickerListener; the selection
     * returns through onSelectMultiItem and loading state through onFetchPaymentDetails. Cash is
     * not offered when rider_name was passed.
     */
    private View.OnClickListener onClickBookNow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OpenMultiPaymentMethod openMultiPaymentMethod = OpenMultiPaymentMethod.open(QuoteActivity.this).setListener(QuoteActivity.this);
            if(getIntent().hasExtra("rider_name")) openMultiPaymentMethod.canUseCash(false);
            else openMultiPaymentMethod.canUseCash(true);
        }
    };

    private MapWrapperLayout.OnDragListener dragListener = new MapWrapperLayout.OnDragListener() {
        @Override
        public void onDrag(MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                QuoteItems quoteItems = adapter.getCurrentItem(viewPager.getCurrentItem());
                setMapMarkerBounds(fromLatLng, toLatLng, quoteItems.nearestDriverLatLng);
                driverMarker.setPosition(quoteItems.nearestDriverLatLng);
                driverMarker.setTitle(quoteItems.ETA);
                driverMarker.showInfoWindow();
            }
        }
    };

    /**
     * Rebuilds the payment flags from the picked items, then opens the place picker seeded with
     * the pickup point.
     */
    @Override
    public void onSelectMultiItem(List<Item> itemList) {

        // The flags are reset first so a previous selection does not carry over.
        borrow = 0;
        cash = 0;
        card = 0;
        ewallet = 0;
        mileage = 0;

        for (int i = 0; i < itemList.size(); i++) {
            // Unknown ids are ignored and duplicates just set the same flag again; for example,
            // [by_card, borrow] gives card=1, borrow=1 and the rest 0.
            switch (itemList.get(i).getId()) {
                case "by_cash": {
                    cash = 1;
                    break;
                }
                case "by_card": {
                    card = 1;
                    break;
                }
                case "by_ewallet": {
                    ewallet = 1;
                    break;
                }
                case "borrow": {
                    borrow = 1;
                    break;
                }
                case "by_millege": {
                    mileage = 1;
                    break;
                }
            }
        }

        Intent intent = new Intent(this, CustomPlacePickerActivity.class);


        // Without a pickup point no picker opens and no booking follows, although the flags set
        // above remain.
        if (fromLatLng == null) {
            Toast.makeText(context, "location null", Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putExtra("latitude", fromLatLng.latitude + "");
        intent.putExtra("longitude", fromLatLng.longitude + "");
        // The picked point comes back in onActivityResult under BOOKCAB.
        startActivityForResult(intent, BOOKCAB);
    }

    @Override
    public void onFetchPaymentDetails(boolean done) {
        if (done) {
            seamlessProgressDialog.hide();
        } else {
            seamlessProgressDialog.show();
        }
    }

}
