/*
 * Shows one past trip. The trip's JSON comes in the "data_json" extra; it fills the fare, address,
 * driver and cab views and is handed to a two-tab pager. The encoded route comes in the
 * "directions" extra; onCreate decodes it and it is drawn on a map. Drawing needs two steps in
 * order: the map must arrive from getMapAsync, and then the map view must be laid out.
 * setUpGoogleMap stores the map and only then registers the layout listener, whose first call
 * draws the route and frames the camera. The collapsing app bar swaps the back icon and title as
 * it nears full collapse.
 */
package com.elsarix.gidicab_rider.views.RideHistory;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CircleTransform;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.PastPagerAdapter;
import com.squareup.picasso.Picasso;

import java.text.MessageFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RideDetailActivity extends CoreActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    private Toolbar toolbar;
    private MapFragment mapFragment;
    /**
     * Null until getMapAsync delivers the map; addPolyline uses it without a check, so it must not
     * run before setUpGoogleMap.
     */
    public GoogleMap mGoogleMap;
    /**
     * Decoded route points; when null or empty, no line or markers are drawn and the camera is not
     * moved.
     */
    private List<LatLng> pathList;
    private TabLayout tabLayout;
    private ViewPager fragmentPager;
    private CollapsingToolbarLayout toolbar_layout;

    private RatingBar ratingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_detail);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(R.string.trip_details);
        Utilities.setCustomTitleFont(RideDetailActivity.this, toolbar);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);

        // Decoded at once, before the map callback, so the points are ready by the time the layout
        // listener draws them.
        pathList = Utilities.decodePolyline(getIntent().getStringExtra("directions"));
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                setUpGoogleMap(googleMap);
            }
        });

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back button, and the item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private void setUpGoogleMap(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Registered only after mGoogleMap is assigned, so onGlobalLayout never sees it null. The
        // listener removes itself on the first pass, so the route is drawn once.
        mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // If the extra is not valid JSON, loadViews is skipped and jsonObject stays null; that
        // null is still passed to the adapter below.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(getIntent().getStringExtra("data_json"));
            loadViews(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        tabLayout = findViewById(R.id.tabLayoutTL);
        fragmentPager = findViewById(R.id.fragPager);
        toolbar_layout = findViewById(R.id.toolbar_layout);

        PastPagerAdapter adapter = new PastPagerAdapter(getSupportFragmentManager()).setDetailsObject(jsonObject);
        // Tab positions are used directly as pager page indexes, so the tabs must be added in the
        // same order as the adapter's pages.
        setTabLayout();
        fragmentPager.setAdapter(adapter);
        // This keeps the tab in step with swipes, and the listener below keeps the page in step
        // with taps; removing either breaks one direction of the sync.
        fragmentPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                fragmentPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        AppBarLayout mAppBarLayout = findViewById(R.id.app_bar);

        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The bar counts as collapsed once it has scrolled to within one toolbar height of
                // its full range, e.g. a range of 600 px and a toolbar of 150 px switch at an
                // offset of 450. Past that point the back arrow turns white and the title appears;
                // before it the arrow is black and the title is blank.
                if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange() - toolbar.getHeight()) {
                    toolbar.setNavigationIcon(R.drawable.ic_back_arrow_white_24);
                    toolbar_layout.setTitle(getString(R.string.trip_details));
                } else {
                    toolbar.setNavigationIcon(R.drawable.ic_back_arrow_black_24);
                    toolbar_layout.setTitle("");
                }
            }
        });
    }

    /**
     * Each tab draws its own background and text colour: black text for help, white for receipt.
     */
    private void setTabLayout() {
        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(getCustomTabLayout(R.drawable.curved_white_bg, Color.BLACK, getString(R.string.need_help))));
        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(getCustomTabLayout(R.drawable.bg_gidi_curve_bt, Color.WHITE, getString(R.string.receipt))));

        tabLayout.getTabAt(0).isSelected();
        // A zero-height indicator hides the underline, so only the custom backgrounds tell the
        // tabs apart.
        tabLayout.setSelectedTabIndicatorHeight(0);
    }

    private View getCustomTabLayout(int bgResource, int fontColor, String title) {
        // The layout is inflated without a parent; the tab holds the returned view through
        // setCustomView.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_trip_history_tab_layout, null);
        TextView titleTv = view.findViewById(R.id.titleTv);
        view.setBackgroundResource(bgResource);
        titleTv.setText(title);
        titleTv.setTypeface(MyApplication.openSansRegular);
        titleTv.setTextColor(fontColor);
        return view;
    }

    private void loadViews(JSONObject jsonObject) {
        TextView totalFareLabel = findViewById(R.id.totalFareLabel);
        TextView fromLabel = findViewById(R.id.fromLabel);
        TextView toLabel = findViewById(R.id.toLabel);
        TextView driverNameLabel = findViewById(R.id.driverNameLabel);
        TextView thirdPartyTV = findViewById(R.id.thirdPartyTV);

        TextView timeLabel = findViewById(R.id.timeTv);
        TextView cabLabel = findViewById(R.id.cabTV);
        TextView ratingLabel = findViewById(R.id.ratingTV);
        RatingBar ratingAverage = findViewById(R.id.ratingBar);

        final View thirdPartyLayout = findViewById(R.id.thirdPartyLayout);
        ImageView thirdPartyInfoIV = findViewById(R.id.thirdPartyInfoIV);



        thirdPartyTV.setTypeface(MyApplication.openSansSemiBold);

        String riderName = "";
        String riderMobile = "";


        // The rider fields appear only when "rider_name" is present. If "rider_mobile" is then
        // missing, getString throws, so the name is kept and the number stays empty.
        if (jsonObject.has("rider_name")) {
            thirdPartyLayout.setVisibility(View.VISIBLE);
            try {
                riderName = jsonObject.getString("rider_name");
                riderMobile = jsonObject.getString("rider_mobile");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            thirdPartyLayout.setVisibility(View.GONE);
        }


        // riderName and riderMobile are reassigned above, so the click listener needs these final
        // copies in order to capture them.
        final String finalThirdPartyName = riderName;
        final String finalThirdPartyNo = riderMobile;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                alertDialog.setTitle(getString(R.string.rider_details))
                        .setMessage(getString(R.string.rider_name) + " : " + finalThirdPartyName + "\n" +
                                getString(R.string.mobile_number) + " : " + finalThirdPartyNo)
                        .show();

            }
        };
        // Both the rider row and its info icon open the same dialog with the name and number.
        thirdPartyLayout.setOnClickListener(listener);
        thirdPartyInfoIV.setOnClickListener(listener);

        ImageView avatar = findViewById(R.id.driverImage);

        totalFareLabel.setTypeface(MyApplication.openSansBold);
        fromLabel.setTypeface(MyApplication.openSansLight);
        toLabel.setTypeface(MyApplication.openSansLight);
        timeLabel.setTypeface(MyApplication.openSansLight);

        driverNameLabel.setTypeface(MyApplication.openSansSemiBold);
        ratingLabel.setTypeface(MyApplication.openSansRegular);
        cabLabel.setTypeface(MyApplication.openSansRegular);
        // All of these reads share one try block, so a missing key stops every setText after it
        // and leaves the later views at their layout defaults.
        try {

            timeLabel.setText(jsonObject.getString("start_time"));
            // The currency sign comes first, then a space and the fare string as given.
            totalFareLabel.setText(MessageFormat.format("{0} {1}", "\u20a6", jsonObject.getString("total_fare")));
            fromLabel.setText(jsonObject.getString("trip_from"));
            toLabel.setText(jsonObject.getString("trip_to"));
            driverNameLabel.setText(jsonObject.getString("driver_name"));

            // A "driver_rating" that is not a number, as for a driver not rated yet, shows no stars.
            try {
                ratingAverage.setRating(Float.parseFloat(jsonObject.getString("driver_rating")));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The label shows the raw string even when parsing it for the stars failed.
            ratingLabel.setText(jsonObject.getString("driver_rating"));
            cabLabel.setText(jsonObject.getString("cab_short_name") + " - " + jsonObject.getString("cab_number"));
            // Without a picture URL the avatar keeps whatever image the layout gives it.
            if (jsonObject.has("driver_profilepic")) {
                String avtarUrl = jsonObject.getString("driver_profilepic");
                Picasso.with(RideDetailActivity.this).load(avtarUrl).transform(new CircleTransform()).placeholder(R.drawable.ic_avatar_rounded_black).into(avatar);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first stops later layout passes, such as those caused by app bar
        // scrolling, from adding more copies of the line and markers.
        mapFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        addPolyline();
    }

    private void addPolyline() {
        if (pathList == null) return;
        if (pathList.size() == 0) return;

        PolylineOptions line_options = new PolylineOptions().width(5).color(Color.parseColor("#00AFF0")).geodesic(true);

        for (int z = 0; z < pathList.size(); z++) {
            LatLng point = pathList.get(z);
            line_options.add(point);
        }

        // The returned Polyline is kept because its points feed the camera bounds below.
        Polyline line = mGoogleMap.addPolyline(line_options);

        // The start marker goes on the first point and the end marker on the last; a route of one
        // point puts both markers on the same spot.
        mGoogleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_from)).anchor(0.5f, 0.5f).position(pathList.get(0)));
        mGoogleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_to)).anchor(0.5f, 0.5f).position(pathList.get(pathList.size() - 1)));

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < line.getPoints().size(); i++) {
            LatLng point = line.getPoints().get(i);
            builder.include(point);
        }
        LatLngBounds bounds = builder.build();
        // The padding is 12% of the screen width, e.g. 1080 px gives 129.6, cast to 129 px. A
        // bounds update with padding requires the map view to be laid out already, which is why
        // this runs from onGlobalLayout.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) ((double) getResources().getDisplayMetrics().widthPixels * 0.12));
        mGoogleMap.moveCamera(cu);
        // Gestures are turned off so the route stays framed as fitted above.
        mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
    }
}
