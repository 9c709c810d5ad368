/*
 * Lets the rider choose a trip destination, and optionally a new source or another person as the
 * rider, then returns the choice to the calling activity and finishes. Text typed in either field
 * goes through one shared TextWatcher to a Places autocomplete query. The results fill
 * AutoPlaceAdapter, and a tapped prediction comes back through onSelectPlace, where GetLatlng
 * resolves it to coordinates. Home and work shortcuts, recent destinations from the server, the
 * saved places screen and the map picker activity are other routes to the same
 * setResult(PlaceItem) exit. The fields currentFocus, placePickPosition,
 * sourceAddress/sourceLatLan and selectedRiderContact carry state between these callbacks.
 */
package com.elsarix.gidicab_rider.views.LocationPicker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.Address.GetAddress;
import com.elsarix.gidicab_rider.other.Address.GetAddressListener;
import com.elsarix.gidicab_rider.other.Address.PlaceItem;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.GetLatLng.GetLatlng;
import com.elsarix.gidicab_rider.other.GetLatLng.GetLatlngListener;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.CustomPickUpLocation.CustomPlacePickerActivity;
import com.elsarix.gidicab_rider.views.FavouritePlaces.FavoritePlacesActivity;
import com.elsarix.gidicab_rider.views.LocationPicker.SelectRider.ContactItem;
import com.elsarix.gidicab_rider.views.LocationPicker.SelectRider.ContactListener;
import com.elsarix.gidicab_rider.views.LocationPicker.SelectRider.CustomContactAlert;
import com.elsarix.gidicab_rider.views.LocationPicker.SelectRider.RiderSelectionAdapter;
import com.elsarix.gidicab_rider.views.LocationPicker.recent.RecentItemSelectListener;
import com.elsarix.gidicab_rider.views.LocationPicker.recent.RecentLocationAdapter;
import com.elsarix.gidicab_rider.views.LocationPicker.recent.RecentLocationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contact overlay, the recent list and the autocomplete adapter all report taps back to this
 * activity through the listener interfaces it implements.
 */
public class LocationPickerActivity extends CoreActivity implements GoogleApiClient.OnConnectionFailedListener, ContactListener, RecentItemSelectListener, AutoPlaceListener {
    private PlacesClient placesClient;
    /**
     * One session token is created per activity instance and reused for every autocomplete request
     * from both fields.
     */
    private AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
    private CharSequence primaryText, secondaryText;
    private String placeId;
    private AutoCompleteTextView destinationTV, fromTV;

    /**
     * Source coordinates come from the intent, and missing extras give 0,0. They change when a
     * source is chosen by autocomplete or the map picker, and they are sent to the map picker as
     * its starting point.
     */
    private LatLng sourceLatLan;
    private RecyclerView autoCompleteRV, recentRcv;
    private FindAutocompletePredictionsRequest request;
    private AutoPlaceAdapter adapter;
    private RecentLocationAdapter recentLocationAdapter;
    private TextView setLocationTV, addHomeTV, addWorkTV, savedPlacesTV;
    private ImageView savedPlacesIV;
    /**
     * These request codes pick the onActivityResult branch; the contacts permission request uses
     * its own literal code, 140.
     */
    private int REQUEST_PLACE_PICKER = 103;
    private int REQ_SAVED_PLACE = 104;
    private int REQUEST_CONTACT_PICKER = 105;
    /**
     * Records which action opened the map picker: 1 home, 2 work, 4 destination, 5 source.
     * setLocationName reads it when the resolved address comes back, so it must be set before
     * setUpLocationPicker runs.
     */
    private int placePickPosition = 0;
    /**
     * A non-empty placeCategory means the caller opened this screen for one shortcut. It triggers
     * an automatic click in initViews and makes _savePlaces finish with a result instead of
     * staying open.
     */
    private String placeCategory = "", sourceAddress = "";
    private Animation animUp, animDown;

    private TextView switchRiderTV;
    private AppCompatImageView directionIV;
    private RiderSelectionAdapter riderSelectionAdapter;
    private RecyclerView contactsRV;
    private View ContactsSelectionView;
    /**
     * Toggled only by showContectDialoge and hideContectDialoge; onClickSwitchRider reads it to
     * choose between them.
     */
    private boolean isContactDialogOpen = false;

    /**
     * Holds "dest" or "from" once a field gains focus, and stays empty before that. It decides
     * where a chosen prediction is written and whether a text change skips the lookup.
     */
    private String currentFocus="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extras are read before initViews because setPlaces and the category dispatch inside
        // it use sourceAddress and placeCategory.
        sourceAddress = getIntent().getStringExtra("source_address");
        sourceLatLan = new LatLng(getIntent().getDoubleExtra("source_lat", 0d), getIntent().getDoubleExtra("source_lon", 0d));
        placeCategory = getIntent().getStringExtra("place_category");
        initViews();
        placesClient = Places.createClient(this);
        // The watchers are attached only after initViews, so the text that setPlaces writes into
        // the source field at startup starts no autocomplete query.
        fromTV.addTextChangedListener(placeChangeTextWatcher);
        destinationTV.addTextChangedListener(placeChangeTextWatcher);

    }

    /**
     * Builds a request with the shared session token, limited to country NG, using the given text
     * as the query. Predictions are copied into a new list on success, and failures are ignored.
     */
    private void setAutoCompletePlace(String place) {
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setSessionToken(token).setCountry("NG")
                .setQuery(place)
                .build();
        placesClient.findAutocompletePredictions(request).addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
            @Override
            public void onSuccess(FindAutocompletePredictionsResponse findAutocompletePredictionsResponse) {
                List<AutocompletePrediction> autocompletePredictions = new ArrayList<>();
                for (AutocompletePrediction autocompletePrediction : findAutocompletePredictionsResponse.getAutocompletePredictions()) {
                    autocompletePredictions.add(autocompletePrediction);
                }
                // Only a non-empty result replaces the adapter contents and swaps the recent list
                // for the prediction list. A query with zero predictions leaves the previous list
                // on screen.
                if (autocompletePredictions.size() > 0) {
                    adapter.clearList();
                    autoCompleteRV.setVisibility(View.VISIBLE);
                    recentRcv.setVisibility(View.GONE);
                    adapter.setPlaceList(autocompletePredictions);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    @Override
    protected void initViews() {
        // The base setup runs first, so inherited members such as context and preferenceManager
        // are ready for the code below.
        super.initViews();
        destinationTV = findViewById(R.id.destinationTV);
        fromTV = findViewById(R.id.fromTV);
        setLocationTV = findViewById(R.id.setLocationTV);
        addHomeTV = findViewById(R.id.homeTV);
        addWorkTV = findViewById(R.id.workTV);
        savedPlacesTV = findViewById(R.id.savedPlacesTV);
        autoCompleteRV = findViewById(R.id.autoCompleteRV);
        autoCompleteRV.setNestedScrollingEnabled(true);
        // Making this activity the listener routes a tapped prediction to onSelectPlace.
        adapter = new AutoPlaceAdapter(context).setListener(LocationPickerActivity.this);
        autoCompleteRV.setLayoutManager(new LinearLayoutManager(context));
        autoCompleteRV.setAdapter(adapter);

        recentLocationAdapter = new RecentLocationAdapter(this);
        recentRcv = findViewById(R.id.recentRcv);
        recentRcv.setLayoutManager(new LinearLayoutManager(this));
        recentRcv.setAdapter(recentLocationAdapter);

        // Both fields share one focus listener, which keeps currentFocus in step with the field
        // being edited.
        destinationTV.setOnFocusChangeListener(focusChangeListener);
        fromTV.setOnFocusChangeListener(focusChangeListener);

        // The overlay must exist before the animations and hideContectDialoge touch
        // ContactsSelectionView.
        createContact();
        savedPlacesIV = findViewById(R.id.savedPlacesIV);
        Glide.with(context).load(R.drawable.ic_favourite_destination).thumbnail(0.01f).into(savedPlacesIV);

        switchRiderTV = findViewById(R.id.switchRiderTV);
        directionIV = findViewById(R.id.directionIV);
        directionIV.setOnClickListener(view -> {
            onClickSwitchRider(view);
        });

        // animDown slides the contact list in from 400 pixels above over 300 ms. animUp moves it
        // 500 pixels up, and its listener keeps the overlay visible while moving and sets it to
        // GONE at the end.
        animDown = new TranslateAnimation(0, 0, -400, 0);
        animDown.setDuration(300);

        animUp = new TranslateAnimation(0, 0, 0, -500);
        animUp.setDuration(300);
        animUp.setFillAfter(false);
        animUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ContactsSelectionView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ContactsSelectionView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        destinationTV.setTypeface(MyApplication.openSansLight);
        setLocationTV.setTypeface(MyApplication.openSansLight);
        addHomeTV.setTypeface(MyApplication.openSansLight);
        addWorkTV.setTypeface(MyApplication.openSansLight);
        savedPlacesTV.setTypeface(MyApplication.openSansLight);
        fromTV.setTypeface(MyApplication.openSansLight);
        switchRiderTV.setTypeface(MyApplication.openSansLight);
        // The default rider is "Me" with the user's own number. setResult compares the number
        // against this to decide whether a third_party extra is sent.
        selectedRiderContact = new ContactItem("Me", preferenceManager.getMobileNumber());
        switchRiderTV.setText(selectedRiderContact.getName());
        setPlaces();
        // A caller that opened this screen for one shortcut gets it clicked at once. For example,
        // "home" with a stored home returns that home at once; with no stored home it opens the
        // map picker with position 1.
        if (placeCategory.equalsIgnoreCase("home")) {
            onClickAddHome(addHomeTV);
        } else if (placeCategory.equalsIgnoreCase("work")) {
            onClickAddWork(addWorkTV);
        } else if (placeCategory.equalsIgnoreCase("saved_places")) {
            onClickSavedPlaces(savedPlacesTV);
        }
        // Focus is requested before clearing here, so the focus listener has already set
        // currentFocus to "from" when the cleared text reaches the watcher.
        findViewById(R.id.clearFromLocIV).setOnClickListener(view -> {
            fromTV.requestFocus();
            fromTV.setText("");
        });
        // The destination is cleared first. Gaining focus afterwards resets the source field to
        // sourceAddress through the focus listener.
        findViewById(R.id.clearToLocIV).setOnClickListener(view -> {
            destinationTV.setText("");
            destinationTV.requestFocus();
        });
        // Recent destinations are fetched once, when the screen is set up.
        _getRecentPlaces();
    }

    /**
     * Inflates the rider-selection overlay into the window's content root, so it is drawn above
     * the activity layout. It starts hidden, and its adapter loads the stored contacts through
     * setContactList.
     */
    private void createContact() {
        ViewGroup viewGroup = getWindow().getDecorView().findViewById(android.R.id.content);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_contact_view, viewGroup, false);
        viewGroup.addView(view);
        contactsRV = view.findViewById(R.id.contactsRV);
        ContactsSelectionView = view.findViewById(R.id.ContactsSelectionView);
        ContactsSelectionView.setVisibility(View.GONE);
        riderSelectionAdapter = new RiderSelectionAdapter(context).setListener(LocationPickerActivity.this).setContactList();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        contactsRV.setLayoutManager(linearLayoutManager);
        contactsRV.setAdapter(riderSelectionAdapter);
    }

    /**
     * Fills the source field and the Home and Work labels from preferences. It runs at setup and
     * again after a place is saved.
     */
    private void setPlaces() {
        fromTV.setText(sourceAddress);
        // On a destination change with a stored start location, the source field shows that start
        // and is disabled. Its clear button, the rider switch and its arrow are hidden.
        if (getIntent().hasExtra("is_from_dest_change") && preferenceManager.hasStartLocation()) {
            fromTV.setText(preferenceManager.getStartLocation().address);
            fromTV.setOnClickListener(null);
            fromTV.setEnabled(false);
            findViewById(R.id.clearFromLocIV).setVisibility(View.GONE);
            destinationTV.setHint(getString(R.string.change_destination));
            switchRiderTV.setVisibility(View.GONE);
            directionIV.setVisibility(View.GONE);
        }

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
     * The title line keeps the default color and only the address after the newline turns dark
     * gray. For example, title "Home" and desc "1 Road" give text "Home\n" of length 5, so the
     * span covers index 5 to the end.
     */
    private SpannableString setSpanabePlace(String title, String desc) {
        String text = title + "\n";
        SpannableString spannableString = new SpannableString(text + desc);
        spannableString.setSpan(new ForegroundColorSpan(Color.DKGRAY), text.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The current sourceAddress and sourceLatLan become the source item. A null destination
     * cancels, and every path ends the activity.
     */
    private void setResult(PlaceItem destItem) {
        PlaceItem sourceItem = new PlaceItem(sourceAddress, sourceLatLan);

        if (destItem == null)
            setResult(RESULT_CANCELED);
        else {
            Intent intent = new Intent();
            intent.putExtra("dest_place_item", destItem.serialise());
            intent.putExtra("source_place_item", sourceItem.serialise());
            // third_party is added only when the selected contact's number differs,
            // case-insensitively, from the user's own; with the default "Me" rider it is never
            // added.
            if (!selectedRiderContact.getNumber().equalsIgnoreCase(preferenceManager.getMobileNumber())) {
                intent.putExtra("third_party", selectedRiderContact.getJson().toString());
            }
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing lat or lon falls back to 0.0. setLocationName then resolves the final address
        // and routes it by placePickPosition.
        if (requestCode == REQUEST_PLACE_PICKER && resultCode == RESULT_OK) {
            Double lat = data.getDoubleExtra("lat", 0.0);
            Double lon = data.getDoubleExtra("lon", 0.0);
            String address = data.getStringExtra("address");
            setLocationName(new LatLng(lat, lon), address);
        } else if (requestCode == REQ_SAVED_PLACE && resultCode == RESULT_OK) {
            // A from_home_click reply closes this screen without setting a result in this branch.
            if (data.hasExtra("from_home_click")) {
                finish();
                return;
            }
            try {
                // The saved place comes back as serialised JSON and is returned as the
                // destination. A parse failure is only logged, and the screen stays open.
                JSONObject jsonObject = new JSONObject(data.getStringExtra("serialised_place_item"));
                Constants.makeLog("item : " + jsonObject.toString());
                setResult(new PlaceItem(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CONTACT_PICKER && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            // The picked contact's row gives its _ID and HAS_PHONE_NUMBER. Only when that flag is
            // "1" is the phone table queried by contact id.
            Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
            String number = "";
            if (cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasNumber.equalsIgnoreCase("1")) {
                    Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    numbers.moveToFirst();
                    // The number is read from the first matching phone row's data1 column. A
                    // contact with no phone number is saved with an empty number.
                    number = numbers.getString(numbers.getColumnIndex("data1"));
                    numbers.close();
                    Constants.makeLog("number is:" + number);

                }
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // The display name is read from the contact row itself, so it is available whether
                // or not a number was found.
                saveContacts(new ContactItem(name, number));

            }
            cursor.close();
        }
    }

    // Puts the new contact first and keeps at most five stored contacts.
    private void saveContacts(ContactItem item) {
        // The new item is put first, then stored entries are appended until the array holds five.
        // For example, with five stored contacts the result is the new one plus the first four old
        // ones.
        JSONArray array = new JSONArray();
        array.put(item.getJson());
        // The contact becomes the selected rider and the overlay closes before the list is saved.
        // The adapter reloads from preferences at the end.
        selectedRiderContact = item;
        hideContectDialoge();

        JSONArray contactArray = preferenceManager.getContactsArray();
        for (int i = 0; i < contactArray.length(); i++) {
            try {
                array.put(contactArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (array.length() >= 5)
                break;
        }
        preferenceManager.setContactsArray(array);
        riderSelectionAdapter.setContactList();
    }

    /**
     * GetAddress turns the picked coordinates and address into a final address string, and the
     * progress dialog stays up until its callback. The ", Nigeria" suffix is stripped before any
     * field shows the address.
     */
    private void setLocationName(LatLng latLng, String address) {
        showProgressD();

        new GetAddress(LocationPickerActivity.this, latLng, address).getAddress(new GetAddressListener() {
            @Override
            public void onGetAddress(String address) {
                hideProgressD();
                switch (placePickPosition) {
                    case 1:
                        // Positions 1 and 2 save the place to the server as home or work instead
                        // of returning it.
                        _savePlaces("home", latLng, address.replace(", Nigeria", ""));
                        break;
                    case 2:
                        _savePlaces("work", latLng, address.replace(", Nigeria", ""));
                        break;
                    case 4:
                        // Position 4 shows the address in the destination field and then returns
                        // it as the destination, which ends the activity.
                        if (destinationTV != null) {
                            address = address.replace(", Nigeria", "");
                            destinationTV.setText(address);

                            setResult(new PlaceItem(address, latLng));
                        }

                        break;
                    case 5:
                        if (fromTV != null) {
                            Constants.makeLog("address1: " + address);
                            // Position 5 detaches the watcher so writing the source field starts
                            // no lookup. sourceAddress keeps the full string with the suffix,
                            // while the field shows it stripped.
                            fromTV.removeTextChangedListener(placeChangeTextWatcher);
                            fromTV.setText(address.replace(", Nigeria", ""));
                            fromTV.addTextChangedListener(placeChangeTextWatcher);
                            sourceAddress = address;
                            sourceLatLan = latLng;
                        }
                        break;
                }
            }
        });
    }

    public void onClickAddHome(View v) {
        // The position is set before the check, so a later picker result is saved as home. A
        // stored home is returned at once as the destination.
        placePickPosition = 1;
        if (preferenceManager.hasHomePlace()) {
            setResult(preferenceManager.getHome());
            return;
        }
        setUpLocationPicker();
    }

    public void onClickAddWork(View v) {
        // Same flow as home, with position 2 and the stored work place.
        placePickPosition = 2;
        if (preferenceManager.hasWorkPlace()) {

            setResult(preferenceManager.getWork());

            return;
        }
        setUpLocationPicker();
    }

    public void onClickSavedPlaces(View v) {
        Intent intent = new Intent(context, FavoritePlacesActivity.class);
        // click_from_homepage is added only when this screen was opened for a category.
        if (placeCategory.length() != 0) {
            intent.putExtra("click_from_homepage", true);
        }
        intent.putExtra("is_from_picker", true);
        startActivityForResult(intent, REQ_SAVED_PLACE);
    }

    public void onClickSetLocation(View v) {
        // Position 4 makes the picked point the destination.
        placePickPosition = 4;
        setUpLocationPicker();
    }

    public void onClickSourceLoc(View v) {
        // Position 5 makes the picked point the new source.
        placePickPosition = 5;
        setUpLocationPicker();
    }

    /**
     * The source coordinates are sent as strings built by concatenation; for example, latitude 6.5
     * becomes "6.5".
     */
    private void setUpLocationPicker() {
        Intent intent = new Intent(this, CustomPlacePickerActivity.class);
        intent.putExtra("FROMLAT", "" + sourceLatLan.latitude);
        intent.putExtra("FROMLONG", "" + sourceLatLan.longitude);

        startActivityForResult(intent, REQUEST_PLACE_PICKER);
    }

    public void onClickSwitchRider(View view) {
        if (isContactDialogOpen)
            hideContectDialoge();
        else
            showContectDialoge();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                Intent settings = new Intent();
                settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settings.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(settings);
                Toast.makeText(context, "Please allow contacts permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tapping the overlay background closes it and keeps the current rider.
     */
    public void onClickContactDialogBG(View view) {
        hideContectDialoge();
    }

    @Override
    public void onClickPickContact() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LocationPickerActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 140);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, REQUEST_CONTACT_PICKER);
        }
    }

    @Override
    public void onClickCustomContact() {
        CustomContactAlert.create(LocationPickerActivity.this).setListener(LocationPickerActivity.this);
    }

    @Override
    public void onClickContactItem(ContactItem contactItem) {
        selectedRiderContact = contactItem;
        hideContectDialoge();
    }

    @Override
    public void onClickCustomContactSubmit(ContactItem item) {
        selectedRiderContact = item;
        hideContectDialoge();
        saveContacts(item);

    }

    /**
     * Set in initViews before any use. hideContectDialoge and setResult both read it, so it must
     * not be null when they run.
     */
    private ContactItem selectedRiderContact;

    /**
     * The overlay becomes visible at once, the label switches to the prompt text and the arrow
     * points up while the list slides in.
     */
    private void showContectDialoge() {
        isContactDialogOpen = true;
        ContactsSelectionView.setVisibility(View.VISIBLE);
        switchRiderTV.setText(getString(R.string.switch_rider));
        contactsRV.startAnimation(animDown);
        directionIV.setImageResource(R.drawable.ic_up_24);
    }

    /**
     * The label reverts to the chosen rider's name. The overlay turns GONE only when animUp ends,
     * through its listener.
     */
    private void hideContectDialoge() {
        isContactDialogOpen = false;
        switchRiderTV.setText(selectedRiderContact.getName());
        contactsRV.startAnimation(animUp);
        directionIV.setImageResource(R.drawable.ic_down_24);
    }

    /**
     * Saves a home or work place on the server and stores the server's copy locally. A response
     * whose status is not true has its message shown as a toast, as is an error for a reply that
     * cannot be read.
     */
    private void _savePlaces(String type, LatLng latLng, String address) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));

        params.put("longitude", "" + latLng.longitude);
        params.put("latitude", "" + latLng.latitude);
        params.put("address", address);
        params.put("user_id", preferenceManager.getUserId());
        params.put("type", type);
        // The title is always sent empty for these home and work saves.
        params.put("title", "");

        showProgressD();

        new CustomVolleyRequest(context, "https://rider-api.example/android/Passenger/add_saved_place", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                hideProgressD();
                try {
                    // On success the server's copy of the home or work place is stored, not the
                    // values that were sent. The saved list is replaced only when the response
                    // includes "saved".
                    if (response.getBoolean("status")) {
                        JSONObject data = response.getJSONObject("data");
                        if (type.equalsIgnoreCase("home")) {
                            JSONObject home = data.getJSONObject("home");
                            String latitude = home.getString("latitude"), longitude = home.getString("longitude");
                            String addr = home.getString("address"), addrId = home.getString("id");
                            preferenceManager.setHome(latitude, longitude, addr, addrId);
                        } else if (type.equalsIgnoreCase("work")) {
                            JSONObject work = data.getJSONObject("work");
                            String latitude = work.getString("latitude"), longitude = work.getString("longitude");
                            String addr = work.getString("address"), addrId = work.getString("id");
                            preferenceManager.setWork(latitude, longitude, addr, addrId);
                        }

                        if (data.has("saved")) {
                            JSONArray jsonArray = data.getJSONArray("saved");
                            preferenceManager.setSavedPlace(jsonArray);
                        }
                        // Refreshes the Home and Work labels with the newly stored addresses. The
                        // watcher is detached so that rewriting the source field starts no lookup.
                        fromTV.removeTextChangedListener(placeChangeTextWatcher);
                        setPlaces();
                        fromTV.addTextChangedListener(placeChangeTextWatcher);

                        // When opened for a category, the caller gets RESULT_OK with
                        // home_places_click and this screen closes. Otherwise it stays open with
                        // refreshed labels.
                        if (!placeCategory.equalsIgnoreCase("")) {
                            Intent intent = new Intent();
                            intent.putExtra("home_places_click", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else onVolleyError(response.getString("message"));
                } catch (JSONException e) {
                    // A reply that cannot be parsed reuses the error path with a generic message.
                    onVolleyError(getString(R.string.internal_error_occurred));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the server for at most five recent destinations. The spinner shows until a reply
     * arrives, and a false status, error or parse failure only hides it.
     */
    private void _getRecentPlaces() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("user_id", preferenceManager.getUserId());
        params.put("limit", "5");

        ProgressBar progressBar = findViewById(R.id.recentProgress);
        progressBar.setVisibility(View.VISIBLE);
        List<RecentLocationItem> list = new ArrayList<>();
        new CustomVolleyRequest(context, "https://rider-api.example/android/Passenger/get_recent_destinations", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                try {
                    if (response.getBoolean("status")) {
                        JSONArray jsonArray = response.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array entry becomes a RecentLocationItem, and the adapter gets
                            // the whole list at once.
                            RecentLocationItem recentLocationItem = new RecentLocationItem(jsonArray.getJSONObject(i));
                            list.add(recentLocationItem);
                        }
                        recentLocationAdapter.setList(list);
                    } else onVolleyError(response.getString("message"));
                } catch (JSONException e) {
                    onVolleyError("");
                }
            }

            @Override
            public void onVolleyError(String error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onRecentItemSelect(RecentLocationItem recentItem) {

        setResult(new PlaceItem(recentItem.getName(), recentItem.getLatLng()));

    }

    @Override
    public void onSelectPlace(AutocompletePrediction selectedPlace) {
        // The prediction has no coordinates, so GetLatlng looks them up by place id before
        // anything is written.
        String placeId = selectedPlace.getPlaceId();

        GetLatlngListener getLatlngListener = new GetLatlngListener() {
            @Override
            public void onGetLatlng(LatLng latLng) {
                // Only the prediction's primary text is used as the address.
                String address = selectedPlace.getPrimaryText(null).toString().replace(", Nigeria", "");
                PlaceItem destItem = new PlaceItem(address, latLng);

                // With focus on the destination, the place is returned first and the field update
                // follows. With focus on the source, it becomes the new source and the screen
                // stays open.
                if (currentFocus.equalsIgnoreCase("dest")) {
                    setResult(destItem);
                    destinationTV.removeTextChangedListener(placeChangeTextWatcher);
                    destinationTV.setText(destItem.address);
                    destinationTV.addTextChangedListener(placeChangeTextWatcher);
                    destinationTV.setSelection(0);
                } else if (currentFocus.equalsIgnoreCase("from")) {
                    sourceAddress = destItem.address;
                    sourceLatLan = destItem.latLng;
                    fromTV.removeTextChangedListener(placeChangeTextWatcher);
                    fromTV.setText(destItem.address);
                    fromTV.addTextChangedListener(placeChangeTextWatcher);
                    fromTV.setSelection(0);

                }
                // Both branches end by hiding the predictions and showing the recent list again,
                // and this also runs when currentFocus is still empty.
                autoCompleteRV.setVisibility(View.GONE);
                recentRcv.setVisibility(View.VISIBLE);

            }
        };
        new GetLatlng(context).getLatLng(getLatlngListener, placeId);
    }
    /**
     * Acts only when a field gains focus. Either field then shows the recent list instead of stale
     * predictions.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
            if (v.getId()==R.id.destinationTV) {

                // currentFocus is set before the source text is rewritten. That change reaches the
                // watcher, which sees equal text with focus "dest" and skips the lookup.
                currentFocus = "dest";
                fromTV.setText(sourceAddress);
                fromTV.setSelection(0);
            } else if (v.getId()==R.id.fromTV) {

                currentFocus = "from";
            }
                autoCompleteRV.setVisibility(View.GONE);
                recentRcv.setVisibility(View.VISIBLE);}
        }
    };



    /**
     * One watcher serves both fields; charSequence is the text of whichever field changed.
     */
    TextWatcher placeChangeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            String changedText = ""+charSequence;
            String fromCharText = ""+ fromTV.getText().toString();

            // Empty text shows the recent list but does not return, so the check below still runs.
            if (changedText.length() == 0) {
                autoCompleteRV.setVisibility(View.GONE);
                recentRcv.setVisibility(View.VISIBLE);
            }

            // Skip the lookup when the source text was copied into the field on focus
            if (changedText.equalsIgnoreCase(fromCharText) && currentFocus.equalsIgnoreCase("dest"))
                return;

               // Any other change queries the full current text. For example, typing "Ik" into the
               // destination while the source reads "Lekki" sends the query "Ik".
               setAutoCompletePlace("" + charSequence);

        }
        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
