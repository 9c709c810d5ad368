/*
 * Runs the rider's home map screen through the whole life of a trip. It waits for a first location
 * fix, asks the server whether a trip is still active, and otherwise polls every 8 seconds for
 * nearby cabs, which it draws as markers. Booking passes through the location picker, a quote
 * request and a requesting screen; onActivityResult answers each of them by its request code. Once
 * a driver is assigned, a background loop polls the trip status every 3 seconds, and
 * handleTrackResponse switches panels, markers, route and notifications by status. Shared fields
 * such as tripID, onRide and the polling flags link these paths; resetTripData and
 * resetToInitialStage return them to the idle state.
 */
package com.elsarix.gidicab_rider.views.HomeActitvity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.Address.GetAddress;
import com.elsarix.gidicab_rider.other.Address.GetAddressListener;
import com.elsarix.gidicab_rider.other.Address.PlaceItem;
import com.elsarix.gidicab_rider.other.CircleTransform;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.SeamlessProgressDialog;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.ConnectionDetector;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.utilities.GPSTracker;
import com.elsarix.gidicab_rider.views.AccountSettings.AccountSettingsActivtity;
import com.elsarix.gidicab_rider.views.AddMoney.AddMoneyActivity;
import com.elsarix.gidicab_rider.views.BookTripActivity;
import com.elsarix.gidicab_rider.views.BorrowedTripHistory.BorrowedTripListActivity;
import com.elsarix.gidicab_rider.views.Chat.ChatActivity;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.EWallet.EWalletActivity;
import com.elsarix.gidicab_rider.views.EndTripPaymentOption.EndTripPaymentOption;
import com.elsarix.gidicab_rider.views.FavoriteDriver.FavoriteDriverActivity;
import com.elsarix.gidicab_rider.views.FavouritePlaces.FavoritePlacesActivity;
import com.elsarix.gidicab_rider.views.GetQuote.QuoteActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.Navigation.MapNavigation;
import com.elsarix.gidicab_rider.views.HomeNotifications.HomeNotificationManager;
import com.elsarix.gidicab_rider.views.LocationPicker.LocationPickerActivity;
import com.elsarix.gidicab_rider.views.LocationPicker.SelectRider.ContactItem;
import com.elsarix.gidicab_rider.views.Login.NewLoginActivity;
import com.elsarix.gidicab_rider.views.MainActivity.DriverDetail;
import com.elsarix.gidicab_rider.views.NavigationDrawer.NavigationFragment;
import com.elsarix.gidicab_rider.views.NavigationDrawer.NavigationItemClickListener;
import com.elsarix.gidicab_rider.views.PaymentOptions.PaymentOptionsActivity;
import com.elsarix.gidicab_rider.views.ProblemPage;
import com.elsarix.gidicab_rider.views.RideCompleted.RideCompleteActivity;
import com.elsarix.gidicab_rider.views.RideCompleted.RideDetail;
import com.elsarix.gidicab_rider.views.RideRequest.RequestingActivity;
import com.elsarix.gidicab_rider.views.SupportMessages.SupportMessagesActivity;
import com.elsarix.gidicab_rider.views.YourTrips.YourTripsActivity;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends CoreActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, NavigationItemClickListener {

    /**
     * Markers of the nearby cabs now on the map, each tagged with its driver id string.
     * showNearbyDrivers matches incoming ids against these tags so that a known cab is moved
     * rather than drawn a second time.
     */
    private ArrayList<Marker> nearByCabsMarkers = new ArrayList<>();
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, so each must
     * stay distinct. None may be 0, because goToLocationPicker treats a requestCode of 0 as "quote
     * straight away" and never starts a screen with it.
     */
    private int REQ_LOCATION_PICKER = 100, QUOTE_ACTIVITY = 101, REQ_REQUESTING_WINDOW = 102, REQ_OPEN_FARE_DETAIL = 103, REQUEST_CHANGE_DESTINATION_PICKER = 104,
            REQUEST_PAYMENT = 105;
    /**
     * isDriverArrived, isJourneyStarted and isMapNavigationStarted make their status actions
     * happen once. resetTripData clears isDriverArrived for the next trip; isJourneyStarted is never
     * reset, as the activity restarts after a completed trip.
     */
    private boolean trackDriverBoolean = true, isDriverArrived = false, isJourneyStarted = false, isMapNavigationStarted = false, trackDriverInAscTask = false, onRide = false;
    private DrawerLayout drawer;
    NavigationFragment navFragment;
    private GoogleMap map;
    private TextView whereToTV, newMsgCountTV, liveBillAlertTV, transactionAlert, addHomeTV, addWorkTV, liveBillingTV;
    private View homeLayout, driverDetailsLayout, driverArrivedLayout, morePlacesLayout, liveBillingAlert, driverDetailsBottomMenuView;
    private Animation slideUpAnimation, slideDownAnimation, animDownPlaces, animUpPlaces;
    private CardView placePickerLayout;
    private LinearLayout cancelTripBT, changeDestView, chatView, callView;
    private ImageView addTripIV, savedPlacesIV, driverIV;
    private AppCompatImageView morePlacesIV;
    private TextView driverLocationTV, driverNameTV, etaTv, driverRatingTV, driverArriveDetailsTV, carDetailsTV;
    private Button changedestBlackBT;
    private RatingBar driverRating;
    private String tripID;
    /**
     * Number of chat messages received since the chat screen was last opened. The chat click and
     * the chat-opened broadcast reset it to 0.
     */
    private int count;
    private Marker driverMarker, activeDestination, pickupMarker;
    private Marker destinationMarker = null;
    private DriverDetail driverDetail;
    private MapNavigation destinationNavigation;
    private Timer timerNearByCabs;
    private HomeNotificationManager notificationManager;
    private LatLng previousLocation, sourceLatLng, destinationLatLng, myLatLng;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Last ETA text from an ARRIVING response, after its space was turned into a line break. The
     * sentence "will be with you in" uses it.
     */
    private String timeToDriverArrive = "0";
    private SeamlessProgressDialog seamlessProgressDialog;
    /**
     * Obtained the first time a trip-completed notification is posted, and kept so
     * removeTripCompletedNotification can cancel it. While it is non-null,
     * generateTripCompletedNotification posts nothing further.
     */
    private NotificationManager tripCompletedNotificationManager = null;
    /**
     * Latest trip_status from the track response, or empty before any poll. moveToCurrentLocation
     * compares it with "RUNNING".
     */
    private String tripStatus = "";
    private GPSTracker gpsTracker;
    private Location myLocation = null;
    /**
     * Set when the payment screen opens for a STOPPED trip. It keeps that screen from opening
     * twice, and once it is set every later status other than STOPPED raises the trip-ended
     * broadcast.
     */
    private boolean isPaymentCalled = false;
    /**
     * Kept as a field so that a CANCELLED status arriving through the poll can dismiss a cancel
     * confirmation that is still on screen.
     */
    CustomAlertDialog cancelAlertDialoge ;
    /**
     * True while rotateMarker's frame loop runs; rotation requests that arrive meanwhile are
     * dropped.
     */
    private boolean isMarkerRotating = false;
    /**
     * Blocks a second live-bill request while one is still waiting for its answer.
     */
    private Boolean isLiveBillInProgress = false;
    /**
     * Comma-separated driver ids from the last nearby-cab response. It is empty when no cabs are
     * shown, and removeCabs empties it again.
     */
    private String previousNearCabIds = "";
    /**
     * True from the moment a nearby-cab request is sent until its response or error arrives. Timer
     * ticks that fall in that window send nothing.
     */
    private boolean isNearCabsInThread = false;
    /**
     * The current polling thread. Each polling loop keeps running only while it is the thread
     * stored here.
     */
    private Thread trackDriverThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        // Receivers registered with RECEIVER_NOT_EXPORTED get only broadcasts sent from inside
        // this app. All five are unregistered in onDestroy.
        ContextCompat.registerReceiver(this, reloadDataReceiver, new IntentFilter("reloadlanguage"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // initViews must run before the drawer setup below, because it assigns drawer and
        // navFragment, and it also starts the asynchronous map load.
        initViews();
        // Saved places are fetched on every creation and written to preferences; setPlaces then
        // refreshes the home and work labels from them.
        _getSavePlaces();
        ViewGroup.LayoutParams params = navFragment.getView().getLayoutParams();
        // The drawer width comes from getDrawerWidth: screen width minus a margin, with a cap.
        params.width = getDrawerWidth();
        navFragment.getView().setLayoutParams(params);
        navFragment.initializeDrawer(drawer, toolbar, this);
        ContextCompat.registerReceiver(this, realTimeDataReceiver, new IntentFilter("gcm_recieved_intenet.?."), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, chatReceiver, new IntentFilter("chat.gidicab"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, chatPageOpenReceiver, new IntentFilter("message_recieved_from_chat!"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, requestAcceptedExecutions, new IntentFilter("ride_accept_gcm?."), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The login screens still open behind a fresh sign-in close themselves on this.
        sendBroadcast(new Intent("userloginfinish.?."));
    }

    /**
     * Walks the tasks that ActivityManager.getRunningTasks returns and compares each task's base
     * activity class name with the given class, ignoring case. It returns true on the first match,
     * and false when nothing matches or the list is empty. Only the base activity of each task is
     * compared, so an activity higher up a task's stack does not count.
     */
    protected Boolean isActivityRunning(Class activityClass) {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }

    /**
     * Each chat broadcast raises count and the badge. The badge value is parsed from the badge's
     * own text and increased by one. Text that is not a number throws; the exception is printed
     * and the badge keeps its old text, though it has been made visible.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            count++;
            newMsgCountTV.setVisibility(View.VISIBLE);
            try {
                newMsgCountTV.setText(MessageFormat.format("{0}", Integer.parseInt(newMsgCountTV.getText().toString()) + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sent when the chat screen opens. It clears the counter, hides the badge and sets its text
     * back to 0, so the next incoming message shows 1.
     */
    private BroadcastReceiver chatPageOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            count = 0;
            newMsgCountTV.setVisibility(View.GONE);
            newMsgCountTV.setText("" + 0);
        }
    };

    /**
     * Reacts to a ride-accepted broadcast. While a trip is tracked, broadcasts for a different
     * trip id are ignored; with no tripID every broadcast passes this check. If the requesting
     * screen is the base of a running task, only a toast appears; otherwise checkForIncompleteTrip
     * loads the trip from the stored id or from the server.
     */
    BroadcastReceiver requestAcceptedExecutions = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String trip_id = intent.getStringExtra("trip_id");
            if (tripID != null) {
                if (!trip_id.equalsIgnoreCase(tripID)) {
                    return;
                }
            }

            if (isActivityRunning(RequestingActivity.class)) {
                Toast.makeText(context, "working", Toast.LENGTH_SHORT).show();
                return;
            } else {
                checkForIncompleteTrip();
            }

        }
    };

    /**
     * Opens the chat only while a trip id exists, resetting the badge and counter first. The
     * driver's name is passed along only when driver details have been loaded.
     */
    private View.OnClickListener onChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tripID != null) {
                count = 0;
                newMsgCountTV.setVisibility(View.GONE);
                newMsgCountTV.setText("0");
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                intent.putExtra("tripId", tripID);
                if (driverDetail != null) {
                    intent.putExtra("driver_name", driverDetail.getFullName());
                }
                startActivity(intent);
            }
        }
    };

    @Override
    protected void initViews() {
        super.initViews();
        drawer = findViewById(R.id.drawer_layout);
        navFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentNavDrawer);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(this);
        whereToTV = findViewById(R.id.whereToTV);
        FloatingActionButton compassIV = findViewById(R.id.compassIV);
        // The notification panel is shown from the start; the ride flow hides it while a trip runs
        // and shows it again afterwards.
        notificationManager = HomeNotificationManager.CreateInstance(findViewById(R.id.rootView), context).show();
        placePickerLayout = findViewById(R.id.placePickerLayout);
        homeLayout = findViewById(R.id.homeLayout);
        driverDetailsLayout = findViewById(R.id.driverLayout);
        driverArrivedLayout = findViewById(R.id.driverArrivedLayout);
        slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        driverLocationTV = findViewById(R.id.driverLocationTV);
        driverNameTV = findViewById(R.id.driverNameTV);
        etaTv = findViewById(R.id.etaTv);
        driverRatingTV = findViewById(R.id.driverRatingTV);
        driverArriveDetailsTV = findViewById(R.id.driverArriveDetailsTV);
        carDetailsTV = findViewById(R.id.carDetailsTV);
        driverRating = findViewById(R.id.driverRating);
        cancelTripBT = findViewById(R.id.cancelTripLL);
        driverIV = findViewById(R.id.driverIV);
        callView = findViewById(R.id.callLL);
        chatView = findViewById(R.id.chatLL);
        changeDestView = findViewById(R.id.changeDestLL);
        transactionAlert = findViewById(R.id.transactionAlert);
        addTripIV = findViewById(R.id.addTripIV);
        morePlacesIV = findViewById(R.id.morePlacesIV);
        morePlacesLayout = findViewById(R.id.morePlacesLayout);
        // The places panel slides 100 px down into view when shown and 100 px up when hidden, each
        // over 300 ms.
        animDownPlaces = new TranslateAnimation(0, 0, -100, 0);
        animDownPlaces.setDuration(300);
        animUpPlaces = new TranslateAnimation(0, 0, 0, -100);
        animUpPlaces.setDuration(300);
        animUpPlaces.setFillAfter(false);
        // Without fillAfter the panel would jump back once the slide ends, so the listener sets it
        // GONE at the end. It is set VISIBLE at the start so the upward slide stays visible while
        // it runs.
        animUpPlaces.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                morePlacesLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                morePlacesLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        addHomeTV = findViewById(R.id.addHomeTV);
        addWorkTV = findViewById(R.id.addWorkTV);
        changedestBlackBT = findViewById(R.id.changedestBlackBT);
        driverDetailsBottomMenuView = findViewById(R.id.driverDetailsBottomMenuView);
        savedPlacesIV = findViewById(R.id.savedPlacesIV);

        // thumbnail(0.01f) makes Glide show a version of the icon at one hundredth of its size
        // until the full image is ready.
        Glide.with(context).load(R.drawable.ic_favourite_destination).
                thumbnail(0.01f).
                into(savedPlacesIV);

        newMsgCountTV = findViewById(R.id.newMsgCountTV);
        liveBillAlertTV = findViewById(R.id.liveBillAlertTV);
        liveBillingTV = findViewById(R.id.liveBillingTV);
        liveBillingAlert = findViewById(R.id.liveBillingAlert);
        // This progress overlay is separate from showProgressD; _getQuote and goToLocationPicker
        // use it, and _getQuote also checks it to refuse a second quote.
        seamlessProgressDialog = new SeamlessProgressDialog(context, findViewById(R.id.rootView), findViewById(R.id.linearProgresBar));
        addWorkTV.setTypeface(MyApplication.openSansLight);
        addHomeTV.setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.savedPlacesTV)).setTypeface(MyApplication.openSansLight);
        liveBillingTV.setVisibility(View.GONE);
        whereToTV.setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.homeTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.meetDriverTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.callTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.chatTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.changeDestTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.cancelTripTV)).setTypeface(MyApplication.openSansRegular);
        driverLocationTV.setTypeface(MyApplication.openSansLight);
        driverNameTV.setTypeface(MyApplication.openSansRegular);
        driverRatingTV.setTypeface(MyApplication.openSansRegular);
        carDetailsTV.setTypeface(MyApplication.openSansRegular);
        transactionAlert.setTypeface(MyApplication.openSansRegular);
        liveBillAlertTV.setTypeface(MyApplication.openSansRegular);
        liveBillingTV.setTypeface(MyApplication.openSansRegular);
        changedestBlackBT.setTypeface(MyApplication.openSansRegular);
        ((TextView) findViewById(R.id.waitingGPSText)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.tvYouAreNowOffline)).setTypeface(MyApplication.openSansLight);
        chatView.setOnClickListener(onChatClickListener);
        compassIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToCurrentLocation();
            }
        });
        // The screen starts idle: the driver-arrived panel and the driver panel are both hidden.
        driverArrivedLayout.setVisibility(View.GONE);
        hideDriverDetails();
        findViewById(R.id.homeFab).setOnClickListener(onHomeClickListener);
        addTripIV.setOnClickListener(onAddTripClickListener);
    }

    /**
     * Creates a new GPSTracker on every call. When canGetLocation returns false, a dialog that
     * can't be dismissed by tapping outside offers to open the system location settings; No only
     * closes it. onMapReady and onResume both call this.
     */
    private void checkLocationEnable() {
        gpsTracker = new GPSTracker(context);
        if (!gpsTracker.canGetLocation()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.yourgps_seems_to_be_disabled_do_you_want_to_enable_it)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Sends one nearby-drivers request for the latest fix. isNearCabsInThread is set before
     * sending and cleared in both callbacks, so at most one such request waits at a time. A false
     * status removes every cab marker; a JSON error is printed and shown in a long toast.
     */
    private void _findNearByCabs() {

        if (isNearCabsInThread) {
            return;
        }

        isNearCabsInThread = true;

        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        // myLatLng must be non-null here; the timer task checks it before calling.
        params.put("latitude", "" + myLatLng.latitude);
        params.put("longitude", "" + myLatLng.longitude);

        new CustomVolleyRequest(getApplicationContext(),
                "https://api.rides.example/android/Passenger/nearestdrivers",
                params,
                new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject result) {
                        isNearCabsInThread = false;
                        try {
                            if (result.getBoolean("status")) {
                                new WeakReference<>(HomeActivity.this).get().showNearbyDrivers(result);
                            } else {
                                removeCabs();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onVolleyError(String error) {
                        isNearCabsInThread = false;
                    }
                });
    }


    private void showNearbyDrivers(JSONObject result) {

        // Returns at once when the cab timer has been cancelled. A response that arrives after
        // cancelFindNearByCabs, for example once a ride has started, then cannot put cabs back on
        // the map.
        if (timerNearByCabs == null) {
            return;
        }
        try {
            JSONArray drivers = result.getJSONArray("data");
            JSONObject driver;

            for (int i = 0; i < drivers.length(); i++) {
                driver = drivers.getJSONObject(i);
                String id = driver.getString("driver_id");
                float bearing = Float.parseFloat(driver.getString("bearing"));
                double latitude = driver.getDouble("latitude");
                double longitude = driver.getDouble("longitude");
                LatLng location = new LatLng(latitude, longitude);

                // An id is treated as already on the map when it is one of the comma-separated
                // driver_ids of the previous response.
                if (("," + previousNearCabIds + ",").contains("," + id + ",")) {
                    // Wrapping both sides in commas keeps an id from matching inside a longer one.
                    // With previous ids "3,15" and id "5", the text ",3,15," does not contain
                    // ",5,", so cab 5 gets a new marker instead of moving cab 15.
                    for (int j = 0; j < nearByCabsMarkers.size(); j++) {
                        String cabId = "" + nearByCabsMarkers.get(j).getTag();
                        if (cabId.equalsIgnoreCase(id)) {
                            // The matching marker glides to its new position over 5 seconds.
                            animateNearestDriverMarker(location, bearing, nearByCabsMarkers.get(j));
                        }
                    }
                } else {
                    Constants.makeLog("added new marker" + id);
                    addCabMarker(location, bearing, id);
                }

            }
            // driver_ids is stored only after every driver in this response has been placed.
            // removeNearestOflineCabs then drops any marker whose tag is not among them.
            previousNearCabIds = result.getString("driver_ids");
            // previousNearCabIds now holds this response's ids, so the sweep below removes exactly
            // the cabs this response left out.
            removeNearestOflineCabs();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes each marker whose tag is not among previousNearCabIds. After a removal the index
     * steps back, so the element shifted into slot i is still checked. Example: ids "3,15" with
     * markers 3, 7 and 15 removes only 7. It returns early when there are no markers or the id
     * list is empty, so an empty driver_ids leaves the current markers in place.
     */
    private void removeNearestOflineCabs() {
        if (nearByCabsMarkers.size() == 0 || previousNearCabIds.length() == 0) {
            return;
        }

        for (int i = 0; i < nearByCabsMarkers.size(); i++) {
            Marker m = nearByCabsMarkers.get(i);
            String cabId = "" + m.getTag();
            if (!("," + previousNearCabIds + ",").contains("," + cabId + ",")) {

                Constants.makeLog("removed marker" + cabId);
                m.remove();
                nearByCabsMarkers.remove(i);
                i--;

            }

        }
    }

    /**
     * Moves a cab marker from where it is to toPosition. The marker is first turned toward the
     * direction from its current position to the target. Then each frame sets the position along a
     * straight line between start and target, with t as elapsed time over 5000 ms; at 2500 ms the
     * marker sits halfway. Frames repeat every 16 ms until t reaches 1.
     */
    public void animateNearestDriverMarker(final LatLng toPosition, final float bearing, final Marker marker) {
        if (marker == null) {
            return;
        }
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Projection proj = map.getProjection();
        final Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();
        if (marker == null) {
            return;
        }
        rotateMarker(marker, convertLatLngToLocation(marker.getPosition()).bearingTo(convertLatLngToLocation(toPosition)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (marker == null) {
                    return;
                }
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation(elapsed / 5000f);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Asks for confirmation before cancelling. With no connection, only the connection error
     * dialog appears.
     */
    public void onClickCancelTrip(View v) {
        if (ConnectionDetector.isConnectedOrConnecting(context)) {
             cancelAlertDialoge = new CustomAlertDialog(context);
            cancelAlertDialoge.setMessage(getString(R.string.cancel_trip_sure));
            cancelAlertDialoge.setCancelable(true);
            cancelAlertDialoge.setCancelButton(getString(R.string.no), null);
            cancelAlertDialoge.setOkButton(getString(R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelAlertDialoge.dismiss();
                    // Polling stops before the cancel request so that a status response cannot
                    // redraw the ride UI while it is pending. The failure branches start it
                    // again.
                    trackDriverBoolean = false;
                    _cancelTrip();
                }
            });

        } else {
            ConnectionDetector.errorDialog(context);
        }

    }

    /**
     * Posts the cancel for tripID behind the progress overlay. On success the screen returns to
     * the idle booking state and cab polling starts again. On a false status or a network error,
     * trackDriver restarts polling and the ride view stays; a false status also shows the server's
     * message.
     */
    private void _cancelTrip() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());
        params.put("tripid", tripID);
        showProgressD();
        new CustomVolleyRequest(this, "https://api.rides.example/android/Passenger/tripcancel", params,
                new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject result) {
                        hideProgressD();
                        try {
                            if (result.getBoolean("status")) {
                                placePickerLayout.setVisibility(View.VISIBLE);
                                whereToTV.setText(getString(R.string.trip_to));
                                trackDriverBoolean = false;
                                // resetTripData clears the whole map, so nearby cabs reappear only
                                // through initNearByCabsTimer below.
                                resetTripData();
                                moveToCurrentLocation();
                                onRide = false;
                                initNearByCabsTimer();
                                hideDriverDetails();
                                hideDriverArrivedLayout();
                                notificationManager.show();
                                addTripIV.setVisibility(View.VISIBLE);
                            } else {
                                trackDriver();
                                CustomAlertDialog.makeSimpleAlert(context, "", result.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onVolleyError(String error) {
                        hideProgressD();
                        trackDriver();
                    }
                });
    }

    /**
     * Puts trip state back to none. It forgets the trip id and the arrival flag and removes the
     * driver marker. It clears the stored driver and trip id so that checkForIncompleteTrip will
     * not resume this trip, and clears every marker and route from the map.
     */
    private void resetTripData() {
        tripID = null;
        isDriverArrived = false;
        if (driverMarker != null) {
            driverMarker.remove();
            driverMarker = null;
        }
        preferenceManager.resetLastDriverData();
        preferenceManager.resetLastTripId();
        clearMap();
    }

    /**
     * Renders the marker_near_by_cab layout into a bitmap and places it centred on location,
     * rotated to bearing. The tag holds the driver id that later responses are matched against.
     */
    public void addCabMarker(LatLng location, float bearing, String id) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View marker = inflater.inflate(R.layout.marker_near_by_cab, null);

        Marker m = map.addMarker(new MarkerOptions()
                .position(location)
                .rotation(bearing)
                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, marker)))
                .anchor(0.5f, 0.5f));
        m.setTag(id);
        nearByCabsMarkers.add(m);


    }

    /**
     * Turns a view that is not on screen into a bitmap. It gives the view wrap-content params,
     * measures and lays it out against the screen size taken from the context's window, then draws
     * it into a bitmap of its measured size. The context must be an Activity, because it is cast
     * to one.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }


    /**
     * Removes every cab marker and forgets their ids, so the next response adds each of its cabs
     * as new.
     */
    private void removeCabs() {
        int size = nearByCabsMarkers.size();
        for (int i = 0; i < size; i++) {
            nearByCabsMarkers.get(i).remove();
        }
        nearByCabsMarkers.clear();
        previousNearCabIds = "";
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Once the Play services client connects, asks for high-accuracy fused updates every 2 seconds
     * and also caps the fastest rate at 2 seconds.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);
        startLocationUpdate();
    }

    /**
     * Does nothing until both the client and the request exist, that is, before onConnected has
     * run. It also returns quietly when neither location permission is granted. onResume calls it
     * again after every pause.
     */
    private void startLocationUpdate() {
        if (mGoogleApiClient == null || mLocationRequest == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes this activity as a fused-location listener, connecting the client first if it is not
     * connected. Any exception is printed and ignored.
     */
    private void stopLocationUpdate() {
        if (mGoogleApiClient == null) {
            return;
        }
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the nearby-cab poll unless one is already running: the first tick comes after 500 ms,
     * then one every 8000 ms. A tick is skipped while the activity is in the background or before
     * the first fix. Each tick runs _findNearByCabs on the UI thread, because that code reads
     * fields and map state shared with the UI.
     */
    private void initNearByCabsTimer() {
        if (timerNearByCabs != null) {
            return;
        }
        timerNearByCabs = new Timer();
        final TimerTask nearbyCabsTask = new TimerTask() {
            @Override
            public void run() {
                if (isActivityInBackground) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (myLatLng != null) {
                                _findNearByCabs();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        timerNearByCabs.schedule(nearbyCabsTask, 500, 8000);
    }

    /**
     * Cancels the timer and nulls it, so initNearByCabsTimer can start a new one and
     * showNearbyDrivers ignores late responses; then removes the markers.
     */
    private void cancelFindNearByCabs() {
        if (timerNearByCabs != null) {
            timerNearByCabs.cancel();
            timerNearByCabs = null;
        }
        removeCabs();
    }

    /**
     * Applies the map style and turns off the built-in buttons. Only when a location permission is
     * granted does it go on to enable the my-location dot, check GPS, build the location client
     * and add the map-tap handler. Without permission it returns before initLocationUpdater, so no
     * fixes arrive and the trip check in onLocationChanged never runs.
     */
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        try {
            // setMapStyle returns false when the style JSON cannot be parsed; a missing raw
            // resource throws NotFoundException instead. Either way only a log line is written and
            // the default style stays.
            boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.uber_style));

            if (!success) {

                Constants.makeLog("Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Constants.makeLog("Can't find style. Error: ");

        }
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.setMyLocationEnabled(true);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        checkLocationEnable();
        initLocationUpdater();

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap anywhere on the map closes the places panel if it is open.
                hidePlacesDialoge();
            }
        });
    }

    /**
     * Builds and connects the client only once; onConnected then starts the location updates.
     */
    private void initLocationUpdater() {
        if (mGoogleApiClient != null) {
            return; // already init
        }
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
    }

    /**
     * Resumes a trip that may still be active. A non-empty stored trip id goes straight to
     * _getLastRideDetails; otherwise the server is asked whether the rider has an active trip.
     */
    private void checkForIncompleteTrip() {
        String lastTripID = preferenceManager.getLastTripId();

        if (!lastTripID.equalsIgnoreCase("") && lastTripID.length() != 0) {
            if (lastTripID.equalsIgnoreCase("") && (lastTripID.length() <= 0)) {
                initNearByCabsTimer();
            } else {
                _getLastRideDetails(lastTripID);
            }
        } else {
            _getLastTripId();
        }

    }

    /**
     * The data field holds either an active trip id or an empty string. With an id, its details
     * are loaded and the id is stored. With none, cab polling starts and any stored coupon is
     * offered in a popup built from its two texts. A parse failure is sent to onVolleyError, so
     * polling still starts.
     */
    private void _getLastTripId() {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        showProgressD();
        new CustomVolleyRequest(this, "https://api.rides.example/android/Passenger/recover_active_trip", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) {
                try {
                    hideProgressD();
                    String tripID = result.getString("data");
                    if (!tripID.equalsIgnoreCase("")) {
                        _getLastRideDetails(tripID);
                        preferenceManager.setLastTripId(tripID);
                    } else {
                        initNearByCabsTimer();
                        if (preferenceManager.hasCoupon()) {
                            String[] coupon = preferenceManager.getCouponTexts();
                            OfferPopup.create(context).show(coupon[0], coupon[1]);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError("");
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                initNearByCabsTimer();
            }
        });
    }

    /**
     * Installs an info-window adapter that shows data in the map_popup layout for whichever marker
     * opens its window. Each call replaces the adapter, so the newest ETA text wins. The marker
     * click listener returns true, consuming taps so they neither open the default window nor move
     * the camera.
     */
    private void setInfoBalloonWindow(final Spannable data) {
        if (map != null) {
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {

                    View v = getLayoutInflater().inflate(
                            R.layout.map_popup, null);
                    TextView title = v.findViewById(R.id.title);
                    title.setText(data);
                    return v;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }

            });

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return true;
                }
            });
        }
    }

    /**
     * Fetches the full state of a trip by its unique id and hands it to lastRideExecutions. A
     * network or parse failure falls back to cab polling.
     */
    private void _getLastRideDetails(final String _tripId) {
        Map<String, String> params = new HashMap();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("uniqueid", _tripId);
        params.put("user_id", preferenceManager.getUserId());
        showProgressD();
        new CustomVolleyRequest(this, "https://api.rides.example/android/Passenger/trackTripAgain", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) {
                try {
                    hideProgressD();
                    lastRideExecutions(result, _tripId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onVolleyError("");
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                initNearByCabsTimer();
            }
        });
    }

    /**
     * Chooses by the is_completed and is_cancelled flags. Completed and not cancelled: build a
     * RideDetail, open the fare screen for REQ_OPEN_FARE_DETAIL, reset the trip and post the
     * completed notification. Cancelled: open ProblemPage and finish this screen. Neither: store
     * the driver and, only while connected, switch to the ride view and start polling. Offline,
     * only the driver data is stored.
     */
    private void lastRideExecutions(JSONObject result, String _tripId) throws JSONException {
        if (result.getBoolean("is_completed") && !result.getBoolean("is_cancelled")) {
            trackDriverBoolean = false;
            Intent intent = new Intent(getApplicationContext(), RideCompleteActivity.class);
            intent.putExtra("response", result.toString());

            JSONObject data = result.getJSONObject("data");
            RideDetail rideDetail = new RideDetail();
            rideDetail.setPayableBalance("");
            rideDetail.payMode = data.getString("pay_mode");

            // The payable balance stays empty unless balance_pay is "yes".
            if (data.getString("balance_pay").equalsIgnoreCase("yes")) {
                rideDetail.setPayableBalance(data.getString("balance"));
            }

            if (data.has("third_party_additional_charge")) {
                rideDetail.setSmsCharge(data.getString("third_party_additional_charge"));
            }

            rideDetail.setTotalFare(data.getString("total_fare"));
            rideDetail.setRunningCharge(data.getString("running_charge"));
            rideDetail.setWaitingCharge(data.getString("waiting_charge"));
            // Waiting times arrive as bare numbers and get a unit added, so "3" becomes "3 min".
            rideDetail.setTotalWaitingTime(data.getString("total_waiting_time") + " min");
            rideDetail.setInitialWaiting(data.getString("initial_waiting_time") + " min");
            rideDetail.setTotalFreeWaiting(data.getString("total_free_waiting") + " min");
            rideDetail.setInitialFreeWaiting(data.getString("initial_free_waiting") + " min");
            rideDetail.setDiscount(data.getString("discount"));
            rideDetail.tripFrom = data.getString("trip_from");
            rideDetail.tripTo = data.getString("trip_to");
            rideDetail.distance = data.getString("total_distance");
            rideDetail.date = data.getString("stop_time");
            rideDetail.setDiscountArray(data.getJSONArray("discount_array"));
            rideDetail.setBorrowTripDetails(data.has("borrow_trip") ? data.getJSONObject("borrow_trip") : null);
            rideDetail.driverProfileImage = result.getJSONObject("driver_details").getString("image_name");
            String intentData = rideDetail.serialise();
            intent.putExtra("trip_id", _tripId);
            // The serialised details and raw data are attached only when serialise returns a
            // value; trip_id is attached in every case.
            if (intentData != null) {
                intent.putExtra("serialised_ride_details", intentData);
                intent.putExtra("response_data", result.getJSONObject("data").toString());
            }

            startActivityForResult(intent, REQ_OPEN_FARE_DETAIL);
            // The reset runs after the fare screen is launched, since the extras above already
            // hold everything that screen needs.
            resetTripData();
            generateTripCompletedNotification(intentData, _tripId, result.getJSONObject("data").toString());

        } else if (result.getBoolean("is_cancelled")) {
            Intent intent = new Intent(context, ProblemPage.class);
            intent.putExtra("trip_id", _tripId);
            resetTripData();
            startActivity(intent);
            finish();
        } else if (!result.getBoolean("is_completed") && !result.getBoolean("is_cancelled")) {
            JSONObject jsonObject = result.getJSONObject("driver_details");
            driverDetail = new DriverDetail(jsonObject.toString());
            String driverVal = driverDetail.toString();
            if (driverVal != null) {
                preferenceManager.setLastDriverData(driverVal);
            }
            if (ConnectionDetector.isConnectedOrConnecting(context)) {
                tripID = _tripId;
                // The booking panel is hidden, cab polling stops and the map is cleared before the
                // driver panel appears. pickupMarker and driverMarker are nulled so the first poll
                // draws them fresh.
                placePickerLayout.setVisibility(View.GONE);
                homeLayout.setVisibility(View.GONE);
                cancelFindNearByCabs();
                removeCabs();
                clearMap();
                onRide = true;
                pickupMarker = null;
                driverMarker = null;
                showDriverDetails();
                notificationManager.hide();
                trackDriver();

            }

        }

    }

    /**
     * Width is the screen width minus 56 dp, capped at 320 dp. Example: if 56 dp and 320 dp
     * convert to 168 and 960 px on a 1080 px-wide screen, 1080 − 168 = 912 is below 960, so 912 is
     * returned. On a 1440 px-wide screen 1272 exceeds 960, so 960 is returned.
     */
    private int getDrawerWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float maxDrawerWidth = Utilities.convertDpToPixel(320, context);
        float drawerWidth = size.x - Utilities.convertDpToPixel(56, context);
        if (drawerWidth > maxDrawerWidth) {
            return (int) maxDrawerWidth;
        } else {
            return (int) drawerWidth;
        }
    }

    /**
     * Every fix updates myLatLng and myLocation. sourceLatLng is null only until the first fix, so
     * on that fix alone the GPS waiting overlay goes away, the trip check runs and the camera
     * jumps to zoom 15. Later code overwrites sourceLatLng with picked places but never sets it
     * back to null.
     */
    public void onLocationChanged(Location location) {

        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        myLatLng = currentLatLng;
        myLocation = location;

        if (sourceLatLng == null) {
            sourceLatLng = currentLatLng;
            findViewById(R.id.waitingGPSContainer).setVisibility(View.GONE);
            checkForIncompleteTrip();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 15));
            return;
        }
    }

    /**
     * Recentres at zoom 15 on the last fix, or shows a waiting toast when there is none. During a
     * RUNNING trip it also turns the my-location layer back on, which handleTrackResponse had
     * turned off; a timer turns it off again after 5 seconds and cancels itself after that first
     * run, although it was scheduled with a period.
     */
    public void moveToCurrentLocation() {
        if (myLatLng == null) {
            Toast.makeText(context, getString(R.string.waiting_for_location), Toast.LENGTH_SHORT).show();
            return;
        }
        if (tripStatus.equalsIgnoreCase("RUNNING")) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            map.setMyLocationEnabled(true);


            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            map.setMyLocationEnabled(false);
                        }
                    });
                    timer.cancel();
                }
            };
            timer.schedule(timerTask, 5000, 5000);

        }
        map.moveCamera(CameraUpdateFactory.newLatLng(myLatLng));
        map.animateCamera(CameraUpdateFactory.zoomTo(15));
    }

    @Override
    public void onNavItemClick(int itemId) {
        // The drawer and the notification panel close before any item acts.
        drawer.closeDrawer(Gravity.START);
        notificationManager.collapseView();
        // SOS works at any time. Every other item is refused with a toast while a ride is on.
        if (itemId == R.id.sosBT) {
            onClickSOS();
            return;
        }
        if (!onRide) {
            Intent intent = null;
            // Items are matched by their string resource ids, plus the profile photo's view id.
            switch (itemId) {
                case R.id.imageViewProfilePhotoNav:
                    intent = new Intent(context, AccountSettingsActivtity.class);
                    startActivity(intent);
                    break;
                case R.string.nav_your_trips:
                    startActivity(new Intent(context, YourTripsActivity.class));
                    break;
                case R.string.nav_future_booking: {
                    intent = new Intent(context, BookTripActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.string.nav_borrowed_trips:
                    intent = new Intent(context, BorrowedTripListActivity.class);
                    startActivity(intent);
                    break;
                case R.string.nav_payment_options:
                    startActivity(new Intent(context, PaymentOptionsActivity.class));
                    break;
                case R.string.ewallet:
                    startActivity(new Intent(context, EWalletActivity.class));
                    break;
                case R.string.nav_favourite_driver:
                    startActivity(new Intent(context, FavoriteDriverActivity.class));
                    break;
                case R.string.nav_add_money:
                    startActivity(new Intent(context, AddMoneyActivity.class));
                    break;
                case R.string.nav_support_messages:
                    startActivity(new Intent(context, SupportMessagesActivity.class));
                    break;
                case R.string.nav_favourite_destinations:
                    startActivity(new Intent(context, FavoritePlacesActivity.class));
                    break;
                case R.string.nav_Settings:
                    startActivity(new Intent(context, AccountSettingsActivtity.class));
                    break;

            }
        } else {
            Toast.makeText(context, R.string.please_complete_ride, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reports the rider's position with status "1" and the local time, then exits the app whether
     * the request succeeds or fails, since the success callback forwards to the error one.
     */
    private void _setUserOffline(LatLng myLocation) {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("latitude", "" + myLocation.latitude);
        params.put("longitude", "" + myLocation.longitude);
        params.put("userid", preferenceManager.getUserId());
        // Uses the format yyyy-MM-dd HH:mm:ss in the device's default locale and time zone.
        params.put("time", getCurrentDateTime());
        params.put("status", "1");

        // status = offline

        showProgressD();
        new CustomVolleyRequest(this, "https://api.rides.example/android/Passenger/setlocation", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) {
                onVolleyError("");
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                exit();
            }
        });
    }

    /**
     * System.exit ends the whole process after finish, so no other screen of the app stays alive.
     */
    private void exit() {
        finish();
        System.exit(0);
    }


    /**
     * Clears the stored session, opens the login screen and finishes this one.
     */
    private void logout() {
        preferenceManager.clearSession();
        Intent intent = new Intent(context, NewLoginActivity.class);
        startActivity(intent);
        finish();
    }

    private String getCurrentDateTime() {
        Date date = Calendar.getInstance().getTime();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Places a call to the support number at once. Without CALL_PHONE it asks for the permission
     * under code 9000 instead; a later grant does not place the call, so the rider has to tap
     * again.
     */
    private void onClickSOS() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + preferenceManager.getSupportNumber()));
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 9000);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Calls the driver's mobile number in the same way as SOS, with the same permission handling.
     * An empty number, or no driver details yet, shows the calling-error toast.
     */
    public void onClickCall(View v) {
        if (driverDetail != null) {
            String number = driverDetail.getMobileNumber();
            if (number.length() == 0) {
                Toast.makeText(context, getString(R.string.calling_error), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + number));
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 9000);

                } else {
                    startActivity(intent);
                }
            }
        } else {
            Toast.makeText(context, getString(R.string.calling_error), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 9000 comes from both call paths. Only a denial where no rationale should be shown
        // leads to the settings dialog; a grant or a case that still allows a rationale does
        // nothing here.
        if (requestCode == 9000) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    // permanently denied: send the user to the app settings
                    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Message");
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setMessage("Inorder to continue, "
                            + "Please grant Call permission to RideApp");
                    alertDialogBuilder.setPositiveButton("ok",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The package Uri makes the settings screen open on this app's
                                    // own details page, where the permission can be switched on.
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });

                    alertDialogBuilder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialogBuilder.show();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects the location client if it is not connected, checks GPS again, resumes the
        // fused updates removed in onPause, and refreshes the home and work labels, which the
        // picker screens may have changed.
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }
        checkLocationEnable();
        startLocationUpdate();
        setPlaces();
    }

    /**
     * Needs the first fix. The pickup is reset to the latest fix before the picker opens with
     * REQ_LOCATION_PICKER.
     */
    public void onClickWhereTo(View v) {
        if (sourceLatLng == null) {
            Toast.makeText(context, R.string.waiting_for_location, Toast.LENGTH_SHORT).show();
            return;
        }
        sourceLatLng = myLatLng;
        goToLocationPicker(sourceLatLng, "", REQ_LOCATION_PICKER, "");
    }

    /**
     * Two guards stop a second quote while either progress display is up. Coordinates are sent
     * only when known. On success the full response goes to QuoteActivity, along with the
     * coordinates and any third-party rider, and destinationLatLng is cleared so a later quote
     * won't reuse it. A false status or a parse error becomes an alert and resets the label.
     */
    private void _getQuote(final ContactItem thirdPartyItem) {
        if (isShowingProgerss()) {
            return;
        }
        if (seamlessProgressDialog.isShowing()) {
            return;
        }
        seamlessProgressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());
        if (sourceLatLng != null) {
            params.put("from_latitude", "" + sourceLatLng.latitude);
            params.put("from_longitude", "" + sourceLatLng.longitude);
        }
        if (destinationLatLng != null) {
            params.put("to_latitude", "" + destinationLatLng.latitude);
            params.put("to_longitude", "" + destinationLatLng.longitude);
        }

        new CustomVolleyRequest(this, "https://api.rides.example/android/Passenger/getquote", params,
                new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject result) {
                        try {
                            if (result.getBoolean("status")) {
                                Intent intent = new Intent(context, QuoteActivity.class);
                                if (sourceLatLng != null) {
                                    intent.putExtra("fromLatitude", "" + sourceLatLng.latitude);
                                    intent.putExtra("fromLongitude", "" + sourceLatLng.longitude);
                                }
                                if (destinationLatLng != null) {
                                    intent.putExtra("toLatitude", "" + destinationLatLng.latitude);
                                    intent.putExtra("toLongitude", "" + destinationLatLng.longitude);
                                }

                                if (thirdPartyItem != null) {
                                    intent.putExtra("rider_name", thirdPartyItem.getName());
                                    intent.putExtra("rider_mobile", thirdPartyItem.getNumber());
                                }

                                intent.putExtra("response", result.toString());
                                startActivityForResult(intent, QUOTE_ACTIVITY);
                                destinationLatLng = null;
                            } else {
                                onVolleyError(result.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onVolleyError(getString(R.string.internal_error_occurred));
                        }
                        // Reached after both the success and the failure branches above, so the
                        // overlay is always hidden once a response arrives.
                        seamlessProgressDialog.hide();
                    }

                    @Override
                    public void onVolleyError(String error) {
                        seamlessProgressDialog.hide();
                        CustomAlertDialog.makeSimpleAlert(context, "", error);
                        whereToTV.setText(getString(R.string.trip_to));
                    }
                });
    }

    /**
     * Resolves an address for sourceLatLong, then branches on requestCode. 0 means the caller
     * already set a saved home or work destination: the current fix and resolved address become
     * the start, and a quote is requested at once. Any other code opens the picker for that code,
     * starting from myLatLng, with the resolved address minus a fixed country suffix.
     */
    private void goToLocationPicker(LatLng sourceLatLong, final String placeCategory, final int requestCode, String address) {
        seamlessProgressDialog.show();
        new GetAddress(this, sourceLatLong, address).getAddress(new GetAddressListener() {

            @Override
            public void onGetAddress(String sourceAddress) {
                seamlessProgressDialog.hide();
                if (requestCode == 0) {

                    preferenceManager.setStartLocation(myLatLng.latitude, myLatLng.longitude, sourceAddress);
                    _getQuote(null);
                } else {
                    Intent intent = new Intent(context, LocationPickerActivity.class);
                    intent.putExtra("source_lat", myLatLng.latitude);
                    intent.putExtra("source_lon", myLatLng.longitude);
                    intent.putExtra("source_address", sourceAddress.replace(", Nigeria", ""));
                    intent.putExtra("place_category", placeCategory);
                    // Marks the picker as a destination change so it can act on that.
                    if (requestCode == REQUEST_CHANGE_DESTINATION_PICKER) {
                        intent.putExtra("is_from_dest_change", true);
                    }
                    startActivityForResult(intent, requestCode);
                }
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are sorted by request code; each screen's result is handled in its own branch.
        if (requestCode == REQ_LOCATION_PICKER) {

            if (resultCode == RESULT_OK) {
                // A home_places_click result ends here with no quote.
                if (data.hasExtra("home_places_click")) {

                    return;
                }
                setPlaces();
                try {
                    JSONObject jsonData = new JSONObject(data.getStringExtra("dest_place_item"));
                    JSONObject jsonSourceData = new JSONObject(data.getStringExtra("source_place_item"));
                    // third_party is present only when booking for someone else; it becomes the
                    // rider name and number on the quote screen.
                    ContactItem thirdPartyItem = data.hasExtra("third_party") ?
                            new ContactItem(new JSONObject(data.getStringExtra("third_party"))) : null;
                    PlaceItem placeItem = new PlaceItem(jsonData);
                    PlaceItem sourcePlaceItem = new PlaceItem(jsonSourceData);
                    // The picked source replaces the pickup and is stored with its address before
                    // quoting.
                    preferenceManager.setStartLocation(sourcePlaceItem.latLng.latitude, sourcePlaceItem.latLng.longitude, sourcePlaceItem.address);
                    whereToTV.setText(placeItem.address);
                    destinationLatLng = placeItem.latLng;
                    sourceLatLng = sourcePlaceItem.latLng;

                    _getQuote(thirdPartyItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                whereToTV.setText(getString(R.string.trip_to));
            }
            notificationManager.collapseView();
        } else if (requestCode == QUOTE_ACTIVITY) {

            if (resultCode == RESULT_OK) {
                // The quote screen returns the created trip id and driver count, which are passed
                // on to the requesting screen; cab polling stops while the request is out.
                String tripID = data.getStringExtra("tripid");
                String driverCount = data.getStringExtra("driver_count");
                Intent intent = new Intent(this, RequestingActivity.class);
                intent.putExtra("trip_id", tripID);
                intent.putExtra("driver_count", driverCount);
                startActivityForResult(intent, REQ_REQUESTING_WINDOW);
                cancelFindNearByCabs();
            } else {
                whereToTV.setText(getString(R.string.trip_to));
            }
            notificationManager.collapseView();
        } else if (requestCode == REQ_REQUESTING_WINDOW) {
            if (resultCode == RESULT_OK) {
                notificationManager.collapseView();
                checkForIncompleteTrip();
            } else {
                // A stored trip id means a trip is already recorded, so nothing here resets the
                // screen.
                if (preferenceManager.getLastTripId().length() != 0) {
                    return;
                }
                // A message extra means the request ended with a reason. cancelRequestExecution
                // first forgets the trip and restarts cab polling.
                if (data != null && data.hasExtra("message")) {
                    cancelRequestExecution();
                    final String message = data.getStringExtra("message");
                    // With is_rerequest the rider may retry the same trip: OK triggers driver
                    // assignment and reopens the requesting screen, while Cancel only resets the
                    // label.
                    if (data.hasExtra("is_rerequest")) {
                        final String trip_id = data.getStringExtra("trip_id");

                        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
                        customAlertDialog.setMessage(message)
                                .setOkButton(getString(R.string.ok), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        _triggerBook(trip_id);
                                        Intent intent = new Intent(HomeActivity.this, RequestingActivity.class);
                                        intent.putExtra("trip_id", trip_id);
                                        startActivityForResult(intent, REQ_REQUESTING_WINDOW);
                                        cancelFindNearByCabs();
                                        customAlertDialog.dismiss();
                                    }
                                });
                        customAlertDialog.setCancelButton(getString(R.string.cancel), new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                whereToTV.setText(getString(R.string.trip_to));
                                customAlertDialog.dismiss();
                            }
                        });
                        return;
                    }
                    // Otherwise the message is shown and the trip check runs again, in case a trip
                    // became active meanwhile.
                    CustomAlertDialog.makeSimpleAlert(context, "", message);
                    whereToTV.setText(getString(R.string.trip_to));
                    checkForIncompleteTrip();
                } else {
                    // No message: the rider backed out, so the screen goes back to idle and cab
                    // polling restarts.
                    whereToTV.setText(getString(R.string.trip_to));
                    initNearByCabsTimer();
                }
            }
        } else if (requestCode == REQ_OPEN_FARE_DETAIL) {
            // After the fare screen closes, the completed notification is removed and the activity
            // restarts from its own intent. The new instance starts with every trip flag at its
            // default.
            removeTripCompletedNotification();
            finish();
            startActivity(getIntent());
        } else if (requestCode == REQUEST_CHANGE_DESTINATION_PICKER) {
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jsonData = new JSONObject(data.getStringExtra("dest_place_item"));
                    JSONObject jsonSourceData = new JSONObject(data.getStringExtra("source_place_item"));
                    PlaceItem placeItem = new PlaceItem(jsonData);
                    PlaceItem sourcePlaceItem = new PlaceItem(jsonSourceData);
                    // The new destination is kept and sent to the server through
                    // _changeDestination.
                    destinationLatLng = placeItem.latLng;

                    _changeDestination(placeItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_PAYMENT) {
            // A completed payment swaps the change-destination controls for the transaction
            // message.
            if (resultCode == RESULT_OK) {
                transactionAlert.setVisibility(View.VISIBLE);
                changeDestView.setVisibility(View.GONE);
                changedestBlackBT.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends a GET asking the server to assign a driver to tripId; both callbacks ignore the
     * outcome.
     */
    private void _triggerBook(String tripId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tripid", tripId);
        new CustomVolleyRequest(context, "https://api.rides.example/android/Passenger/assignmydriver", params).GET(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) {

            }

            @Override
            public void onVolleyError(String error) {

            }
        });
    }

    /**
     * Forgets the failed request so the home screen can book again: the trip id, driver details
     * and stored trip id are cleared, cab polling restarts and the booking panel shows.
     */
    private void cancelRequestExecution() {
        tripID = null;
        initNearByCabsTimer();
        driverDetail = null;
        preferenceManager.resetLastTripId();
        placePickerLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop while paused; onResume starts them again.
        stopLocationUpdate();
    }

    /**
     * Requires driverDetail to be set, since toString is called on it. It switches to ride mode as
     * the active branch of lastRideExecutions does, but without the connection check.
     */
    private void driverAcceptedExecutions() {
        onRide = true;
        clearMap();
        String driverVal = driverDetail.toString();
        if (driverVal != null) {
            preferenceManager.setLastDriverData(driverVal);
        }
        placePickerLayout.setVisibility(View.GONE);
        homeLayout.setVisibility(View.GONE);
        notificationManager.hide();
        showDriverDetails();
        removeCabs();
        trackDriver();

    }

    /**
     * Adds the pickup marker once per trip from the stored pickup point. The anchor sits at the
     * bottom centre, so the tip of the pin marks the spot. Nothing is drawn while no pickup is
     * stored.
     */
    private void initializePickupMarker() {
        if (pickupMarker != null) {
            return;
        }
        if (!preferenceManager.hasPickUp()) {
            return;
        }
        pickupMarker = map.addMarker(new MarkerOptions()
                .position(preferenceManager.getPickupLatLong())
                .anchor(0.5f, 1.0f)
                .icon(BitmapDescriptorFactory.fromBitmap(createPickupMarker())));

        Constants.makeLog("test.." + preferenceManager.getPickupLatLong().latitude + "," + preferenceManager.getPickupLatLong().longitude);
    }

    // Polls the trip status every 3 seconds while tracking is active.
    private void trackDriver() {
        // Setting the flag here means any caller restarts polling, including the failure paths of
        // _cancelTrip. The add-trip button stays hidden during a ride.
        trackDriverBoolean = true;
        addTripIV.setVisibility(View.GONE);
        // The user id for polling is read from this named preferences file rather than from
        // preferenceManager.
        final SharedPreferences preferences = getSharedPreferences("infiniteCabPassengerPreference", Context.MODE_PRIVATE);
        trackDriverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs on a plain background thread and ends when trackDriverBoolean
                // turns false: on cancel, on COMPLETED, on CANCELLED or in onDestroy, or once a
                // later trackDriver call has started a newer loop. Each pass sends one track_trip
                // request, then sleeps 3000 ms. trackDriverInAscTask keeps a second request from
                // starting while one is still waiting for a response.
                while (trackDriverBoolean && Thread.currentThread() == trackDriverThread) {

                    if (trackDriverInAscTask) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    trackDriverInAscTask = true;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("appkey", preferenceManager.getAppKey(true));
                    params.put("trip_id", tripID);
                    params.put("userid", preferences.getString("user_id_prefs", ""));
                    // The request is created on the background thread; its callbacks clear the
                    // in-flight flag so the loop can send the next one.
                    new CustomVolleyRequest(context,
                            "https://api.rides.example/android/Passenger/track_trip",
                            params).POST(new CustomVolleyListener() {
                        @Override
                        public void onCompleteExecution(JSONObject result) {

                            trackDriverInAscTask = false;
                            // The response is passed on as a string and parsed again on the UI
                            // thread.
                            handleTrackResponse(result.toString());
                        }

                        @Override
                        public void onVolleyError(String error) {
                            trackDriverInAscTask = false;
                        }
                    });

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Parses a track response on the UI thread, where views and the map may be touched,
            // and applies it by trip_status. A false status or a missing trip_status changes
            // nothing. A JSON error is printed and leaves the rest of that update undone.
            private void handleTrackResponse(final String msg) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                            JSONObject resultObj = new JSONObject(msg);
                            if (resultObj.getBoolean("status")) {

                                if (resultObj.has("trip_status")) {

                                    tripStatus = resultObj.getString("trip_status");
                                    // When active_trip_details is present, a marker stands at its
                                    // end point; it is created on first use and moved afterwards.
                                    // When absent, that marker is removed.
                                    if (resultObj.has("active_trip_details")) {
                                        JSONObject object = resultObj.getJSONObject("active_trip_details");
                                        LatLng latLng = new LatLng(object.getDouble("end_latitude"), object.getDouble("end_longitude"));
                                        manageDriversDestination(latLng);

                                    } else {
                                        removeActiveTripDestinationMarker();
                                    }
                                    // Once the payment screen is open, every poll whose status is
                                    // not STOPPED sends the trip-ended broadcast again.
                                    if (!tripStatus.equalsIgnoreCase("STOPPED")) {
                                        if (isPaymentCalled) {
                                            sendBroadcast(new Intent("trip_ended_case?."));
                                        }
                                    }
                                    // ARRIVING: the driver is on the way. Cancel stays available,
                                    // the pickup marker is drawn once and the driver marker moves.
                                    if (tripStatus.equalsIgnoreCase("ARRIVING")) {
                                        cancelTripBT.setVisibility(View.VISIBLE);
                                        initializePickupMarker();
                                        updateDriverLocation(resultObj.getJSONObject("drivar_location"));
                                        if (resultObj.has("ETA")) {
                                            // The ETA is reshaped for the balloon: "5 min" becomes
                                            // "5\nmin", with the part before the break at 1.5
                                            // times the size, and "-" becomes "0\nmin". The driver
                                            // marker shows it and the destination marker hides its
                                            // window.
                                            String eta = resultObj.getString("ETA");
                                            eta = eta.replace(" ", "\n");
                                            if (eta.equalsIgnoreCase("-")) {
                                                eta="0\nmin";
                                            }
                                            Spannable driverETA = new SpannableString(eta);
                                            driverETA.setSpan(new RelativeSizeSpan(1.5f), 0, eta.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            setInfoBalloonWindow(driverETA);
                                            if (driverMarker != null) {
                                                driverMarker.showInfoWindow();
                                            }
                                            if (destinationMarker != null) {
                                                destinationMarker.hideInfoWindow();
                                            }
                                            // The panel shows the raw ETA, while
                                            // timeToDriverArrive keeps the reshaped one.
                                            etaTv.setText("ETA:" + resultObj.getString("ETA"));
                                            timeToDriverArrive = eta;
                                        } else {
                                            if (destinationMarker != null) {
                                                destinationMarker.hideInfoWindow();
                                            }
                                            if (driverMarker != null) {
                                                driverMarker.hideInfoWindow();
                                            }
                                        }

                                        // rider is present when the trip was booked for someone
                                        // else, and the sentence then names that person.
                                        if (resultObj.has("rider")) {
                                            setSpannableThirdPartyRiderDriverDetails(tripStatus, resultObj.getJSONObject("rider"));
                                        } else {
                                            setSpannableDriverDetails(tripStatus);
                                        }

                                    } else if (tripStatus.equalsIgnoreCase("WAITING")) {

                                        // WAITING: the driver is at the pickup. The panel, pickup
                                        // removal, notification and text run on the first WAITING
                                        // poll only; the marker moves on every poll.
                                        if (!isDriverArrived) {
                                            isDriverArrived = true;
                                            showDriverArrivedLayout();
                                            removePickupMarker();
                                            generateNotification(getString(R.string.cab_has_been_arrived));
                                            if (resultObj.has("rider")) {
                                                setSpannableThirdPartyRiderDriverDetails(tripStatus, resultObj.getJSONObject("rider"));
                                            } else {
                                                setSpannableDriverDetails(tripStatus);
                                            }
                                        }
                                        updateDriverLocation(resultObj.getJSONObject("drivar_location"));
                                    } else if (tripStatus.equalsIgnoreCase("RUNNING")) {

                                        // RUNNING: the live-billing button shows and the driver
                                        // marker moves on every poll.
                                        liveBillingTV.setVisibility(View.VISIBLE);
                                        updateDriverLocation(resultObj.getJSONObject("drivar_location"));
                                        // The route and destination marker are built on the first
                                        // RUNNING poll, and again after a destination change
                                        // clears isMapNavigationStarted. The coordinates arrive as
                                        // strings and are parsed here.
                                        if (!isMapNavigationStarted) {
                                            JSONObject tripEndObj = resultObj.getJSONObject("trip_end_pt");
                                            JSONObject driverLocatioObj = resultObj.getJSONObject("drivar_location");
                                            LatLng destinationLatLng = new LatLng(Double.parseDouble(tripEndObj.getString("end_latitude")), Double.parseDouble(tripEndObj.getString("end_longitude")));
                                            LatLng driverLatLng = new LatLng(Double.parseDouble(driverLocatioObj.getString("latitude")), Double.parseDouble(driverLocatioObj.getString("longitude")));

                                            stopDestinationNavigation();
                                            navigateDestination(destinationLatLng, driverLatLng);
                                            initialiseDestMarker(destinationLatLng);
                                            Constants.makeLog("test123 :" + destinationLatLng.latitude + " " + destinationLatLng.longitude);
                                            isMapNavigationStarted = true;


                                        }
                                        if (resultObj.has("ETA")) {
                                            String eta = resultObj.getString("ETA");
                                            eta = eta.replace(" ", "\n");
                                            if (eta.equalsIgnoreCase("-")) {
                                                eta = "0\nmin";
                                            }


                                            // During the trip the ETA balloon sits on the
                                            // destination marker, not on the driver marker.
                                            if (destinationMarker != null && driverMarker != null) {
                                                Spannable driverETA = new SpannableString(eta);
                                                driverETA.setSpan(new RelativeSizeSpan(1.5f), 0, eta.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                setInfoBalloonWindow(driverETA);
                                                driverMarker.hideInfoWindow();
                                                destinationMarker.showInfoWindow();
                                                etaTv.setText("ETA:" + resultObj.getString("ETA"));
                                            }

                                        } else {
                                            if (destinationMarker != null && driverMarker != null) {
                                                destinationMarker.hideInfoWindow();
                                                driverMarker.hideInfoWindow();
                                            }
                                        }


                                        // First RUNNING poll only: announce the start, hide the
                                        // arrived panel, play the sound, drop the pickup marker,
                                        // update the text, hide the bottom menu and turn off the
                                        // my-location layer.
                                        if (!isJourneyStarted) {
                                            sendBroadcast(new Intent("trip_started?!"));
                                            hideDriverArrivedLayout();
                                            playNotification();
                                            removePickupMarker();
                                            if (resultObj.has("rider")) {
                                                setSpannableThirdPartyRiderDriverDetails(tripStatus, resultObj.getJSONObject("rider"));
                                            } else {
                                                setSpannableDriverDetails(tripStatus);
                                            }
                                            hideDriverDetailsBottomMenus();
                                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                return;
                                            }
                                            map.setMyLocationEnabled(false);
                                            isJourneyStarted = true;
                                        }
                                    } else if (tripStatus.equalsIgnoreCase("STOPPED")) {
                                        // STOPPED: the payment screen opens once, with trip_fares
                                        // and the trip id; its result comes back under
                                        // REQUEST_PAYMENT.
                                        if (!isPaymentCalled) {
                                            if (resultObj.has("rider")) {
                                                setSpannableThirdPartyRiderDriverDetails(tripStatus, resultObj.getJSONObject("rider"));
                                            } else {
                                                setSpannableDriverDetails(tripStatus);
                                            }
                                            hideDriverDetailsBottomMenus();
                                            liveBillingTV.setVisibility(View.GONE);
                                            JSONObject resultObject = resultObj.getJSONObject("trip_fares");
                                            Intent intent = new Intent(context, EndTripPaymentOption.class);
                                            intent.putExtra("trip_fares", resultObject.toString());
                                            intent.putExtra("trip_id", tripID);
                                            startActivityForResult(intent, REQUEST_PAYMENT);
                                            isPaymentCalled = true;
                                        }

                                    } else if (tripStatus.equalsIgnoreCase("PENDINGPAY")) {
                                        // PENDINGPAY: payment is still open. With pending_cash,
                                        // the message asks the rider to pay that amount with the
                                        // currency sign in front; otherwise it asks them to wait.
                                        // The change-destination controls are hidden.
                                        liveBillingTV.setVisibility(View.GONE);
                                        if (resultObj.has("rider")) {
                                            setSpannableThirdPartyRiderDriverDetails(tripStatus, resultObj.getJSONObject("rider"));
                                        } else {
                                            setSpannableDriverDetails(tripStatus);
                                        }

                                        hideDriverDetailsBottomMenus();
                                        if (resultObj.has("pending_cash")) {
                                            transactionAlert.setText(getString(R.string.Kindly_pay_s_to_driver, "\u20A6" + resultObj.getString("pending_cash")));
                                        } else {
                                            transactionAlert.setText(getString(R.string.please_wait_until_transaction_is_completed));
                                        }
                                        transactionAlert.setVisibility(View.VISIBLE);
                                        changeDestView.setVisibility(View.GONE);
                                        changedestBlackBT.setVisibility(View.GONE);
                                    } else if (tripStatus.equalsIgnoreCase("COMPLETED")) {
                                        // Responses already queued when polling stopped can still
                                        // arrive. This check lets only the first COMPLETED open
                                        // the fare screen and post the notification.
                                        if (!trackDriverBoolean) {
                                            return;
                                        }
                                        trackDriverBoolean = false;
                                        Intent intent = new Intent(getApplicationContext(), RideCompleteActivity.class);
                                        String intentData = RideDetail.getSerialisedRideDetails(resultObj.getJSONObject("data"));
                                        // The ride details and raw data are attached only when
                                        // serialising them gives a value; trip_id is always
                                        // attached.
                                        if (intentData != null) {
                                            intent.putExtra("serialised_ride_details", intentData);
                                            intent.putExtra("response_data", resultObj.getJSONObject("data").toString());
                                        }
                                        intent.putExtra("trip_id", tripID);
                                        startActivityForResult(intent, REQ_OPEN_FARE_DETAIL);
                                        hideDriverDetails();
                                        liveBillingTV.setVisibility(View.GONE);
                                        removeDestinationMarker();
                                        stopDestinationNavigation();
                                        removePickupMarker();
                                        notificationManager.show();
                                        generateTripCompletedNotification(intentData, tripID, resultObj.getJSONObject("data").toString());
                                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                            return;
                                        }
                                        map.setMyLocationEnabled(false);
                                    } else if (tripStatus.equalsIgnoreCase("CANCELLED")) {
                                        // CANCELLED: polling stops, an open cancel dialog is
                                        // dismissed, the broadcast goes out, and _rerequest asks
                                        // for the trip again using tripID before the screen is
                                        // reset.
                                        trackDriverBoolean = false;
                                        if(cancelAlertDialoge!=null) {
                                            cancelAlertDialoge.dismiss();
                                        }
                                        sendBroadcast(new Intent("trip_cancelled?!"));
                                        _rerequest();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        // The thread starts after trackDriverThread has been assigned, so this loop's identity
        // check passes from its first pass.
        trackDriverThread.start();
    }

    /**
     * INVISIBLE keeps the menu's space in the layout, and the black change-destination button
     * takes its place.
     */
    private void hideDriverDetailsBottomMenus() {
        driverDetailsBottomMenuView.setVisibility(View.INVISIBLE);
        findViewById(R.id.verticalDash).setVisibility(View.INVISIBLE);
        changedestBlackBT.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the default notification sound once; any failure is printed.
     */
    private void playNotification() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeActiveTripDestinationMarker() {
        if (activeDestination != null) {
            activeDestination.remove();
            activeDestination = null;
        }
    }

    private void removePickupMarker() {
        if (pickupMarker != null) {
            pickupMarker.remove();
            pickupMarker = null;
        }
    }

    /**
     * Vibrates for 1.5 s, then posts a high-priority notification that reopens this activity,
     * clearing screens above it and reusing it when it is on top. It is posted under id 0, the
     * same id as the trip-completed notification, so each replaces the other. Below Android 8 the
     * channel id is an empty string.
     */
    private void generateNotification(String message) {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1500);

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, 0);
        NotificationCompat.Builder mBuilder;
        NotificationManager mNotificationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // build and display a notification
            String channelId = createNotificationChannel("1003", "trip_notif_chanel", "trip notification");
            mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(Utilities.getNotificationIcon())
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            Notification mHighPriorityNotification = mBuilder.build();
            mNotificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(0, mHighPriorityNotification);
        }
    }

    /**
     * The marker_active_trip_destination layout is rendered into a marker once; after that the
     * marker is only moved.
     */
    private void manageDriversDestination(LatLng currentLatlong) {
        if (activeDestination == null) {
            LayoutInflater mInflater = LayoutInflater.from(this);
            View mCustomView = mInflater.inflate(R.layout.marker_active_trip_destination, null);
            TextView infoTV = mCustomView.findViewById(R.id.infoTV);
            infoTV.setTypeface(MyApplication.openSansBold);

            activeDestination = map.addMarker(new MarkerOptions().position(currentLatlong)
                    .icon(BitmapDescriptorFactory.fromBitmap(createFixedSizeDrawableFromView(this, mCustomView)))
                    .anchor(0.5f, 1.0f));
        } else {
            activeDestination.setPosition(currentLatlong);
        }

    }

    /**
     * Works like createDrawableFromView, but lays out and draws into a fixed 100 × 40 dp bitmap
     * whatever the content measures; anything outside that box is cut off.
     */
    public static Bitmap createFixedSizeDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        int newWidth = Math.round(Utilities.convertDpToPixel(100, context));
        int newHeight = Math.round(Utilities.convertDpToPixel(40, context));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, newWidth, newHeight);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(newWidth,
                newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The first call, with no driver marker yet, places a flat, centred car icon scaled to 100 ×
     * 100 px, without animation. Later calls act only when the position differs from the last one:
     * they take the bearing from previous to current, animate the marker over 5 s, and glide the
     * camera there in 1000 ms at the current zoom. The same position twice does nothing.
     */
    public void updateDriverLocation(JSONObject locationData) {
        try {
            Double latitude = locationData.getDouble("latitude");
            Double longitude = locationData.getDouble("longitude");
            LatLng currentLatlong = new LatLng(latitude, longitude);

            if (driverMarker != null) {
                // previousLocation is null only before the first move; setting it to the current
                // point avoids a bearing computed from nothing.
                if (previousLocation == null) {
                    previousLocation = currentLatlong;
                }
                if (!previousLocation.equals(currentLatlong)) {
                    float bearing = convertLatLngToLocation(previousLocation).bearingTo(convertLatLngToLocation(currentLatlong));
                    animateMarker(currentLatlong, bearing, false);
                    previousLocation = currentLatlong;
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(currentLatlong)
                            .zoom(map.getCameraPosition().zoom)
                            .build();

                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null);
                }
            } else {
                Bitmap im = ((BitmapDrawable) getResources().getDrawable(R.drawable.car_marker_icon)).getBitmap();
                Bitmap bitmap = Bitmap.createScaledBitmap(im, 100, 100, false);
                MarkerOptions markerOptions = new MarkerOptions().flat(true)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .anchor(0.5f, 0.5f)
                        .position(currentLatlong);
                driverMarker = map.addMarker(markerOptions);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The provider name is only a label; bearingTo uses just the latitude and longitude.
     */
    private Location convertLatLngToLocation(LatLng latLng) {
        Location location = new Location("someLoc");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Removes every marker and route from the map. Marker fields still point at the removed
     * markers, so callers that reuse them set them to null themselves, as lastRideExecutions does.
     */
    private void clearMap() {
        map.clear();
    }

    /**
     * A 30 dp square pin icon, also used for the destination marker size below.
     */
    private Bitmap createPickupMarker() {
        int size = Math.round(Utilities.convertDpToPixel(30, this));
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.marker_pick_up), size, size, false);
    }

    private Bitmap createDestinationMarker() {
        int size = Math.round(Utilities.convertDpToPixel(30, this));
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_destination_marker), size, size, false);
    }

    /**
     * Skips when there are no driver details. The photo is cropped to a circle, and a default
     * avatar appears if loading fails.
     */
    private void setDriverDetails() {
        if (driverDetail == null) {
            return;
        }

        driverLocationTV.setText(driverDetail.getFromAddress());
        Picasso.with(this).load(driverDetail.getProfileImage())
                .transform(new CircleTransform())
                .error(R.drawable.ic_avatar_rounded_black)
                .into(driverIV);
        Constants.makeLog("pic " + driverDetail.getProfileImage());
    }

    /**
     * Requires driverDetail. The sentence depends on status: ARRIVING uses the stored ETA, WAITING
     * the "will be riding" form, and every other status the "riding with" form.
     */
    private void setSpannableDriverDetails(String status) {
        driverNameTV.setText(driverDetail.getFullName());
        driverRatingTV.setText("" + driverDetail.getRating());
        carDetailsTV.setText(driverDetail.getCabModel() + "-" + driverDetail.getCabNumber());
        driverRating.setRating(driverDetail.getRating());
        if (status.equalsIgnoreCase("ARRIVING")) {
            driverArriveDetailsTV.setText(driverDetail.getFullName() + " will be with you in " + timeToDriverArrive);
        } else if (status.equalsIgnoreCase("WAITING")) {
            driverArriveDetailsTV.setText("you will be riding with " + driverDetail.getFullName());
        } else {
            driverArriveDetailsTV.setText("You are riding with " + driverDetail.getFullName());
        }
    }

    /**
     * Same as setSpannableDriverDetails, but names the third-party rider. A rider object without a
     * name throws JSONException, which handleTrackResponse's catch takes.
     */
    private void setSpannableThirdPartyRiderDriverDetails(String status, JSONObject rider) throws JSONException {
        driverNameTV.setText(driverDetail.getFullName());
        driverRatingTV.setText("" + driverDetail.getRating());
        carDetailsTV.setText(driverDetail.getCabModel() + "-" + driverDetail.getCabNumber());
        driverRating.setRating(driverDetail.getRating());
        if (status.equalsIgnoreCase("ARRIVING")) {
            driverArriveDetailsTV.setText(driverDetail.getFullName() + " will be with " + rider.getString("name") + " in " + timeToDriverArrive);
        } else if (status.equalsIgnoreCase("WAITING")) {
            driverArriveDetailsTV.setText(rider.getString("name") + " will be riding with " + driverDetail.getFullName());
        } else {
            driverArriveDetailsTV.setText(rider.getString("name") + " is now riding with " + driverDetail.getFullName());
        }
    }

    /**
     * Fills in the driver's address and photo, then slides the panel up with its call and chat
     * buttons.
     */
    private void showDriverDetails() {
        setDriverDetails();
        driverDetailsLayout.setVisibility(View.VISIBLE);
        callView.setVisibility(View.VISIBLE);
        chatView.setVisibility(View.VISIBLE);
        driverDetailsLayout.startAnimation(slideUpAnimation);
    }

    /**
     * The slide-down starts, and the panel is set GONE in the same step.
     */
    private void hideDriverDetails() {
        driverDetailsLayout.startAnimation(slideDownAnimation);
        driverDetailsLayout.setVisibility(View.GONE);
    }

    private void showDriverArrivedLayout() {
        driverArrivedLayout.setVisibility(View.VISIBLE);
    }

    private void hideDriverArrivedLayout() {
        driverArrivedLayout.setVisibility(View.GONE);
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are handled in order: ignored while progress shows, then collapse the
        // notification panel, close the start drawer, send the task to the background during a
        // ride, close the end drawer, and finally ask before exiting. Repeats from a held key go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (isShowingProgerss()) {
                return true;
            }
            if (notificationManager.isShowing()) {
                notificationManager.collapseView();
                return true;
            }

            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
                return true;
            }

            if (onRide) {
                moveTaskToBack(true);
                return true;
            }

            DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END);
                return true;
            }

            final CustomAlertDialog alertDialog = new CustomAlertDialog(this);
            alertDialog.setMessage(getString(R.string.exit_sure));
            alertDialog.setCancelable(true);
            alertDialog.setCancelButton(getString(R.string.no), null);
            alertDialog.setOkButton(getString(R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // Connected with a known location: report offline, then exit. No location yet:
                    // exit at once. Not connected: only the error dialog.
                    if (ConnectionDetector.isConnected(context)) {
                        if (sourceLatLng != null) {
                            _setUserOffline(sourceLatLng);
                        } else {
                            finish();
                            System.exit(0);
                        }
                    } else {
                        ConnectionDetector.errorDialog(context);
                    }
                }
            });
            // Consumed, so Back waits for the rider's answer instead of closing the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A future_trip_begin message loads that trip only while no trip is tracked.
     */
    BroadcastReceiver realTimeDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msgType = intent.getStringExtra("msg_type");
            if ("future_trip_begin".equalsIgnoreCase(msgType)) {
                String _tripId = intent.getStringExtra("trip_id");
                if (tripID == null) {
                    _getLastRideDetails(_tripId);
                }
            }
        }
    };

    /**
     * Applies the chosen language through setLocale. When it differs from the stored one, account
     * settings open; the new value is stored afterwards, so the comparison still sees the old
     * value.
     */
    private BroadcastReceiver reloadDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String selectedLang = intent.getStringExtra("lang");
            setLocale(selectedLang);


            if (!preferenceManager.getSelectedLanguage().equalsIgnoreCase(selectedLang)) {
                Intent accountSettingsIntent = new Intent(getApplicationContext(), AccountSettingsActivtity.class);
                startActivity(accountSettingsIntent);

            }
            preferenceManager.setSelectedLanguage(selectedLang);
        }
    };


    @Override
    protected void onDestroy() {
        // Stops location updates, trip polling and the cab timer before the receivers go.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        trackDriverBoolean = false;
        cancelFindNearByCabs();
        Constants.IsAppOpen = false;
        // All five receivers are unregistered in one try, so an exception skips the ones after it;
        // it is printed.
        try {
            unregisterReceiver(reloadDataReceiver);
            unregisterReceiver(realTimeDataReceiver);
            unregisterReceiver(chatReceiver);
            unregisterReceiver(chatPageOpenReceiver);
            unregisterReceiver(requestAcceptedExecutions);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Straight-line distance in metres from Location.distanceBetween.
     */
    public Float calculateDistance(LatLng pos1, LatLng pos2) {

        float[] dist = new float[1];
        Location.distanceBetween(pos1.latitude, pos1.longitude, pos2.latitude, pos2.longitude, dist);
        return dist[0];
    }

    /**
     * Replaces any earlier destination marker with a pin anchored at its bottom centre.
     */
    private void initialiseDestMarker(LatLng position) {
        removeDestinationMarker();
        destinationMarker = map.addMarker(new MarkerOptions()
                .position(position)
                .anchor(0.5f, 1.0f)
                .icon(BitmapDescriptorFactory.fromBitmap(createDestinationMarker())));
    }

    private void removeDestinationMarker() {
        if (destinationMarker != null) {
            destinationMarker.remove();
            destinationMarker = null;
        }
    }

    /**
     * Same motion as animateNearestDriverMarker, but for driverMarker. It is rotated to
     * finalBearing first, then moved in a straight line over 5 s, one frame every 16 ms, stopping
     * if the marker is set to null midway. After the last frame, hideMarker decides visibility;
     * updateDriverLocation passes false, so the marker ends visible.
     */
    public void animateMarker(final LatLng toPosition, final float finalBearing, final boolean hideMarker) {
        if (driverMarker == null) {
            return;
        }
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(driverMarker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        if (driverMarker == null) {
            return;
        }
        rotateMarker(driverMarker, finalBearing);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (driverMarker == null) {
                    return;
                }
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / 5000);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                driverMarker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        driverMarker.setVisible(false);
                    } else {
                        driverMarker.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Turns the marker from its current rotation to toRotation over 1000 ms in 16 ms frames, along
     * a straight line. Requests that arrive while a rotation runs are dropped through
     * isMarkerRotating. An interpolated value below -180 is halved before being set, so -200 is
     * applied as -100.
     */
    private void rotateMarker(final Marker marker, final float toRotation) {
        if (!isMarkerRotating) {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final float startRotation = marker.getRotation();
            final Interpolator interpolator = new LinearInterpolator();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isMarkerRotating = true;

                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / 1000);

                    float bearing = t * toRotation + (1 - t) * startRotation;

                    marker.setRotation(-bearing > 180 ? bearing / 2 : bearing);
                    if (t < 1.0) {
                        handler.postDelayed(this, 16);
                    } else {
                        isMarkerRotating = false;
                    }
                }
            });
        }
    }

    /**
     * Vibrates and builds a notification that opens RideCompleteActivity, adding the ride extras
     * when either intentData or the trip id is non-empty. FLAG_UPDATE_CURRENT gives an existing
     * pending intent with request code 0 the new extras. It posts only while
     * tripCompletedNotificationManager is still null, and it uses id 0 as the arrival notification
     * does.
     */
    private void generateTripCompletedNotification(String intentData, String _tripId, String data) {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1500);

        Intent activityIntent = new Intent(context, RideCompleteActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (intentData.length() != 0 || _tripId.length() != 0) {
            activityIntent.putExtra("serialised_ride_details", intentData);
            activityIntent.putExtra("response_data", data);
            activityIntent.putExtra("trip_id", _tripId);
        }

        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String channelId = createNotificationChannel("2001", "trip_completed_notification", "trip completed notifications");
            builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(Utilities.getNotificationIcon())
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getString(R.string.trip_completed))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.trip_completed)));

            Notification tripCompletedHighPriorityNotification = builder.build();
            if (tripCompletedNotificationManager == null) {
                tripCompletedNotificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                tripCompletedNotificationManager.notify(0, tripCompletedHighPriorityNotification);
            }
        }

    }

    /**
     * On Android 8 and later, creates or updates the channel with default importance and the
     * default notification sound, then returns its id. Earlier versions get an empty string, which
     * they never use, since channels don't exist there.
     */
    private String createNotificationChannel(String id, CharSequence name, String discription) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(discription);
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
            return id;
        }
        return "";
    }

    /**
     * Cancels id 0, which the arrival notification uses as well, so either is removed.
     */
    private void removeTripCompletedNotification() {
        if (tripCompletedNotificationManager == null) {
            return;
        }
        tripCompletedNotificationManager.cancel(0);
    }

    /**
     * Opens the picker for a destination change, starting from the current fix.
     */
    public void onClickChangeDest(View v) {
        goToLocationPicker(myLatLng, "", REQUEST_CHANGE_DESTINATION_PICKER, "");
    }

    /**
     * Needs both a fix and a destination, or shows the waiting toast. Sends the current position
     * and the new destination for tripID. On success it confirms the change, and when data is
     * "RUNNING" it clears isMapNavigationStarted so the next RUNNING poll redraws the route and
     * destination marker.
     */
    private void _changeDestination(final PlaceItem destPlaceItem) {
        if (myLatLng == null || destPlaceItem.latLng == null) {
            Toast.makeText(context, getString(R.string.waiting_for_location), Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        params.put("trip_id", tripID);
        params.put("current_latitude", "" + myLatLng.latitude);
        params.put("current_longitude", "" + myLatLng.longitude);
        params.put("dest_latitude", "" + destPlaceItem.latLng.latitude);
        params.put("dest_longitude", "" + destPlaceItem.latLng.longitude);
        showProgressD();
        new CustomVolleyRequest(this, "https://api.rides.example/android/Passenger/change_destination", params,
                new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject result) {
                        hideProgressD();
                        try {
                            if (result.getBoolean("status")) {
                                CustomAlertDialog.makeSimpleAlert(context, getString(R.string.destination_changed), getString(R.string.you_have_changed_your_location_to) +
                                        destPlaceItem.address + " \"");
                                if (result.getString("data").equalsIgnoreCase("RUNNING")) {
                                    isMapNavigationStarted = false;
                                }
                            } else {

                                CustomAlertDialog.makeSimpleAlert(context, "", result.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onVolleyError(String error) {
                        hideProgressD();
                    }
                });

    }

    /**
     * Keeps one MapNavigation per trip and starts it from the driver marker only when it is not
     * yet initialised. The destination marker is replaced on every call.
     */
    private void navigateDestination(LatLng destinationLatLng, LatLng current) {
        if (destinationNavigation == null) {
            destinationNavigation = new MapNavigation(this, map);
        }
        if (!destinationNavigation.isInitialised()) {
            destinationNavigation.startNavigation(driverMarker, current, destinationLatLng);
        }
        initialiseDestMarker(destinationLatLng);
    }

    /**
     * Returns whichever of the GPSTracker fix and the fused fix has the smaller accuracy radius:
     * 12 m against 30 m picks the 12 m fix. If one is missing the other is returned, and null only
     * when both are missing.
     */
    private Location getMyLocation() {
        if (gpsTracker == null) {
            gpsTracker = new GPSTracker(this);
        }
        Location myLocation = gpsTracker.getLocation();
        if (myLocation != null) {
            Location mMyLocation = this.myLocation;
            if (mMyLocation != null) {
                if (myLocation.getAccuracy() < mMyLocation.getAccuracy()) {
                    return myLocation;
                }
                return mMyLocation;
            }
            return myLocation;
        }
        return this.myLocation;
    }

    /**
     * Same choice as getMyLocation, returned as a LatLng, or null when neither fix exists.
     */
    private LatLng getMyLatLng() {
        if (gpsTracker == null) {
            gpsTracker = new GPSTracker(this);
        }
        Location myLocation = gpsTracker.getLocation();
        if (myLocation != null) {
            Location mMyLocation = this.myLocation;
            if (mMyLocation != null) {
                if (myLocation.getAccuracy() < mMyLocation.getAccuracy()) {
                    return new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                }
                return new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
            }
            return new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        }
        return this.myLocation != null ? new LatLng(this.myLocation.getLatitude(), this.myLocation.getLongitude()) : null;
    }

    /**
     * Stops the route and discards the navigator, so the next navigateDestination builds a fresh
     * one; the destination marker goes too.
     */
    private void stopDestinationNavigation() {
        if (destinationNavigation != null) {
            destinationNavigation.stopNavigation();
            destinationNavigation = null;
        }
        removeDestinationMarker();
    }

    /**
     * Toggles the places panel, refreshing the home and work labels first.
     */
    public void onClickMorePlaces(View v) {
        setPlaces();
        if (morePlacesLayout.getVisibility() == View.VISIBLE) {
            hidePlacesDialoge();
            return;
        }
        showPlacesDialoge();
    }

    /**
     * Makes the panel visible before the slide starts, so the animation can be seen.
     */
    private void showPlacesDialoge() {
        morePlacesLayout.setVisibility(View.VISIBLE);
        morePlacesLayout.startAnimation(animDownPlaces);
        morePlacesIV.setImageResource(R.drawable.ic_up_24);
    }

    /**
     * Hides only a visible panel; the animation listener sets it GONE at the end.
     */
    private void hidePlacesDialoge() {
        if (morePlacesLayout.getVisibility() == View.VISIBLE) {
            morePlacesLayout.startAnimation(animUpPlaces);
            morePlacesIV.setImageResource(R.drawable.ic_down_24);
        }
    }

    /**
     * Labels show a saved address when one is stored, and an "add" prompt otherwise.
     */
    private void setPlaces() {
        if (preferenceManager.hasHomePlace()) {
            addHomeTV.setText(setSpanabePlace(getString(R.string.home), preferenceManager.getHome().address));

        } else {
            addHomeTV.setText(getString(R.string.add_home));
        }

        if (preferenceManager.hasWorkPlace()) {
            addWorkTV.setText(setSpanabePlace(getString(R.string.work), preferenceManager.getWork().address));
        } else {
            addWorkTV.setText(getString(R.string.add_work));
        }
    }

    /**
     * Only the address part turns dark grey. With prefix "Home", the span starts at 5, after the
     * four letters and the newline, and runs to the end.
     */
    private SpannableString setSpanabePlace(String prefix, String address) {
        String fullText = prefix + "\n" + address;
        SpannableString ss = new SpannableString(fullText);
        ss.setSpan(new ForegroundColorSpan(Color.DKGRAY), (prefix + "\n").length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * With a saved home, the label and destination are set and goToLocationPicker with code 0
     * quotes straight from the current fix. Without one, the picker opens with the home category.
     * Both need the first fix.
     */
    private View.OnClickListener onHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sourceLatLng == null) {
                Toast.makeText(context, getString(R.string.waiting_for_location), Toast.LENGTH_SHORT).show();
                return;
            }

            if (preferenceManager.hasHomePlace()) {
                PlaceItem placeItem = preferenceManager.getHome();
                whereToTV.setText(placeItem.address);
                destinationLatLng = placeItem.latLng;
                goToLocationPicker(myLatLng, "home", 0, placeItem.address);
            } else {
                goToLocationPicker(myLatLng, "home", REQ_LOCATION_PICKER, "");
            }

        }
    };

    /**
     * Same behaviour as the home button listener, bound from the layout.
     */
    public void onClickAddHome(View v) {
        if (sourceLatLng == null) {
            Toast.makeText(context, getString(R.string.waiting_for_location), Toast.LENGTH_SHORT).show();
            return;
        }
        if (preferenceManager.hasHomePlace()) {
            PlaceItem placeItem = preferenceManager.getHome();
            whereToTV.setText(placeItem.address);
            destinationLatLng = placeItem.latLng;
            goToLocationPicker(myLatLng, "home", 0, placeItem.address);
        } else {
            goToLocationPicker(myLatLng, "home", REQ_LOCATION_PICKER, "");
        }
    }

    /**
     * Opens the screen for booking a future trip.
     */
    private View.OnClickListener onAddTripClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context,BookTripActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Same flow as home, using the stored work place and the work category.
     */
    public void onClickAddWork(View v) {
        if (sourceLatLng == null) {
            Toast.makeText(context, getString(R.string.waiting_for_location), Toast.LENGTH_SHORT).show();
            return;
        }
        if (preferenceManager.hasWorkPlace()) {
            PlaceItem placeItem = preferenceManager.getWork();
            whereToTV.setText(placeItem.address);
            destinationLatLng = placeItem.latLng;
            goToLocationPicker(myLatLng, "work", 0, placeItem.address);
        } else {
            goToLocationPicker(myLatLng, "work", REQ_LOCATION_PICKER, "");
        }
    }

    /**
     * Opens the picker on the saved-places category; it needs the first fix.
     */
    public void onClickSavedPlaces(View v) {
        if (sourceLatLng == null) {
            Toast.makeText(context, getString(R.string.waiting_for_location), Toast.LENGTH_SHORT).show();
            return;
        }
        goToLocationPicker(myLatLng, "saved_places", REQ_LOCATION_PICKER, "");
    }

    /**
     * Replaces the stored saved places, home and work with the server's copy. Each one is cleared
     * first, so a place deleted on the server also disappears here. A false status shows the
     * server's message through onVolleyError; a parse error is only printed.
     */
    private void _getSavePlaces() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        showProgressD();
        new CustomVolleyRequest(context, "https://api.rides.example/android/Passenger/get_saved_places", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) {
                hideProgressD();
                try {
                    if (result.getBoolean("status")) {
                        JSONObject data = result.getJSONObject("data");
                        preferenceManager.setSavedPlace(new JSONArray());
                        if (data.has("saved")) {
                            JSONArray savedArray = data.getJSONArray("saved");
                            preferenceManager.setSavedPlace(savedArray);
                        }
                        preferenceManager.setHome(null, null, null, null);
                        if (data.has("home")) {
                            JSONObject homeObj = data.getJSONObject("home");
                            String lat = homeObj.getString("latitude");
                            String lng = homeObj.getString("longitude");
                            String address = homeObj.getString("address");
                            String id = homeObj.getString("id");
                            preferenceManager.setHome(lat, lng, address, id);
                        }
                        preferenceManager.setWork(null, null, null, null);
                        if (data.has("work")) {
                            JSONObject workObj = data.getJSONObject("work");
                            String lat = workObj.getString("latitude");
                            String lng = workObj.getString("longitude");
                            String address = workObj.getString("address");
                            String id = workObj.getString("id");
                            preferenceManager.setWork(lat, lng, address, id);
                        }
                        setPlaces();
                    } else {
                        onVolleyError(result.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                new CustomAlertDialog(context).setMessage(error).setCancelable(false).
                        setCancelButton(getString(R.string.ok), null).
                        show();
            }
        });
    }

    /**
     * Bound from the layout; shows the fare so far for the current trip.
     */
    public void onClickLiveBilling(View v) {
        _getLiveBill();
    }

    /**
     * One request at a time, and only with a fix. It sends the current position for tripID and
     * shows distance and fare. A distance of "2.5" becomes "2.500 km" on the first line, with the
     * currency sign and fare on the second. Locale.ENGLISH keeps the decimal separator a point.
     */
    private void _getLiveBill() {
        if (isLiveBillInProgress) {
            return;
        }
        if (myLatLng == null) {
            Toast.makeText(context, getString(R.string.waiting_for_location), Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("trip_id", tripID);
        params.put("user_id", preferenceManager.getUserId());
        params.put("latitude", "" + myLatLng.latitude);
        params.put("longitude", "" + myLatLng.longitude);

        isLiveBillInProgress = true;

        new CustomVolleyRequest(context, "https://api.rides.example/android/Passenger/get_trip_fare", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) {
                try {
                    if (result.getBoolean("status")) {
                        JSONObject data = result.getJSONObject("data");
                        String fare = data.getString("fare");
                        float mileage = Float.parseFloat(data.getString("distance"));
                        liveBillAlertTV.setText(MessageFormat.format("{0} km\n{1}{2}", String.format(Locale.ENGLISH, "%.3f", mileage), "\u20A6", fare));
                        showLiveBill();
                    } else {
                        onVolleyError(result.getString("message"));
                    }
                } catch (JSONException e) {
                    onVolleyError(getString(R.string.internal_error_occurred));
                    e.printStackTrace();
                }
                isLiveBillInProgress = false;
            }

            @Override
            public void onVolleyError(String error) {
                isLiveBillInProgress = false;
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fades and scales the alert in over 500 ms, holds it through a 4000 ms countdown, then fades
     * it to zero and half size and sets it GONE. The next showing animates back to full from those
     * values.
     */
    private void showLiveBill() {
        final CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                liveBillingAlert.animate()
                        .alpha(0.0f)
                        .setDuration(500)
                        .scaleY(0.5f)
                        .scaleX(0.5f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                liveBillingAlert.setVisibility(View.GONE);
                            }
                        });
            }
        };

        liveBillingAlert.setVisibility(View.VISIBLE);
        liveBillingAlert.animate()
                .alpha(1.0f)
                .setDuration(500)
                .scaleY(1.0f)
                .scaleX(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        countDownTimer.start();
                    }
                });
    }

    /**
     * Asks the server to request the cancelled trip again, using tripID. On success it gets the
     * new trip id, triggers driver assignment, opens the requesting screen and stops cab polling.
     * Either way the screen is reset afterwards, and that reset clears tripID, so the request must
     * be sent before it.
     */
    private void _rerequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("unique_id", tripID);
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());

        showProgressD();

        new CustomVolleyRequest(context, "https://api.rides.example/android/Passenger/re_request_trip", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) {
                try {
                    if (result.getBoolean("status")) {
                        String tripID = result.getString("data");
                        _triggerBook(tripID);
                        Intent intent = new Intent(HomeActivity.this, RequestingActivity.class);
                        intent.putExtra("trip_id", tripID);
                        intent.putExtra("rerequest", true);
                        startActivityForResult(intent, REQ_REQUESTING_WINDOW);
                        cancelFindNearByCabs();
                    } else {
                        CustomAlertDialog.makeSimpleAlert(context, "", result.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hideProgressD();
                resetToInitialStage();
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                resetToInitialStage();
            }
        });

    }

    /**
     * Returns every panel, marker and trip field to the idle booking state. Cab polling is not
     * restarted here; the requesting screen's result or a later trip check does that.
     */
    private void resetToInitialStage() {
        hideDriverArrivedLayout();
        hideDriverDetails();
        liveBillingTV.setVisibility(View.GONE);
        removeDestinationMarker();
        stopDestinationNavigation();
        removePickupMarker();
        notificationManager.show();
        liveBillingTV.setVisibility(View.GONE);
        whereToTV.setText(getString(R.string.trip_to));
        resetTripData();
        placePickerLayout.setVisibility(View.VISIBLE);
        addTripIV.setVisibility(View.VISIBLE);
        hidePlacesDialoge();
        onRide = false;
    }
}
