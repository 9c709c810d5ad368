/*
 * Collects a future booking (pickup, destination, date and time, payment methods, cab type and an
 * optional coupon) and posts it to the server. Picker screens report back through onActivityResult
 * by request code; place results go through GetAddress, and locationPos decides whether they fill
 * the pickup or the destination. onSelectMultiItem turns the payment choice into 0/1 flags and a
 * display string, and cab types are fetched once and cached before the selector opens.
 * onClickBookNow runs validation, which also copies the shown date text into date, then _bookCab
 * sends every field and on success restarts HomeActivity with the new trip id.
 */
package com.elsarix.gidicab_rider.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.Address.GetAddress;
import com.elsarix.gidicab_rider.other.Address.GetAddressListener;
import com.elsarix.gidicab_rider.other.Address.PlaceItem;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.ItemPicker.Item;
import com.elsarix.gidicab_rider.other.MultiItemPicker.MultPickerListener;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.CustomPickUpLocation.CustomPlacePickerActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;
import com.elsarix.gidicab_rider.views.PaymentType.OpenMultiPaymentMethod;
import com.elsarix.gidicab_rider.views.PromoCode.PromoCodeActivity;
import com.elsarix.gidicab_rider.views.SelectCabType.SelectCabTypeActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookTripActivity extends CoreActivity implements MultPickerListener
{

	private TextView pickUpLocationTV, destLocationTV, datePickerTV, paymentMethodTV, CabTypeTextView, promoCodeTextView;
	private Button bookNowButton;
	/**
	 * Set only inside the GetAddress callback; a null value means no place was chosen, which
	 * validation rejects.
	 */
	private PlaceItem pickupPlace, destinationPlace;
	/**
	 * Request codes that onActivityResult uses to tell the three picker results apart.
	 */
	private int SELECT_CAB_REQ_CODE = 1002, REQUEST_PLACE_PICKER = 1003, PromoCodeReqCode = 1004;
	/**
	 * selectedCabId starts empty so validation's length check catches a missing choice; couponID
	 * stays null until a coupon is returned, and only then is coupon_id sent.
	 */
	private String selectedCabId = "", couponID;
	/**
	 * Cab types from the server, cached here; null means they have not been fetched yet.
	 */
	private JSONArray cabTypeArray;
	/**
	 * 1 means pickup and 2 means destination, set just before the place picker opens; 0 means
	 * neither, and a place result is then dropped.
	 */
	private int locationPos = 0;
	/**
	 * Copied from datePickerTV by validation and sent as "datetime".
	 */
	private String date = "";
	/**
	 * Payment flags, each 0 or 1, rebuilt on every selection and sent as the strings "0" or "1".
	 */
	int borrow=0, cash=0, card=0,ewallet=0, mileage=0;

	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_trip);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.future_booking);
		Utilities.setCustomTitleFont(this, toolbar);

		initViews();

		datePickerTV.setOnClickListener(selectDateListener);

		// This listener is removed once a coupon is applied, so the promo screen cannot be opened
		// again.
		promoCodeTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				startActivityForResult(new Intent(BookTripActivity.this, PromoCodeActivity.class), PromoCodeReqCode);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected ( MenuItem item )
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void initViews ()
	{
		super.initViews();
		pickUpLocationTV = findViewById(R.id.pickUpLocationTV);
		destLocationTV = findViewById(R.id.destLocationTV);
		datePickerTV = findViewById(R.id.datePickerTV);
		bookNowButton = findViewById(R.id.bookNowButton);
		paymentMethodTV = findViewById(R.id.paymentMethodTV);
		CabTypeTextView = findViewById(R.id.CabTypeTextView);
		promoCodeTextView = findViewById(R.id.have_promo_code);

		pickUpLocationTV.setTypeface(MyApplication.openSansRegular);
		destLocationTV.setTypeface(MyApplication.openSansRegular);
		datePickerTV.setTypeface(MyApplication.openSansRegular);
		((TextView) findViewById(R.id.pickUpLocationTitle)).setTypeface(MyApplication.openSansLight);
		((TextView) findViewById(R.id.dropLocationTitle)).setTypeface(MyApplication.openSansLight);
		bookNowButton.setTypeface(MyApplication.openSansLight);
		promoCodeTextView.setTypeface(MyApplication.openSansRegular);
		paymentMethodTV.setTypeface(MyApplication.openSansRegular);
		CabTypeTextView.setTypeface(MyApplication.openSansRegular);
	}

	@Override
	protected void onActivityResult ( int requestCode, int resultCode, Intent data )
	{
		// Each branch needs RESULT_OK, so a cancelled picker leaves the earlier choice in place.
		if ( requestCode == SELECT_CAB_REQ_CODE && resultCode == RESULT_OK )
		{
			selectedCabId = data.getStringExtra("id");
			CabTypeTextView.setText(data.getStringExtra("type"));
		}
		else if ( requestCode == REQUEST_PLACE_PICKER && resultCode == RESULT_OK )
		{
			// Missing extras fall back to 0.0 for latitude and longitude.
			Double lat = data.getDoubleExtra("lat", 0D);
			Double lon = data.getDoubleExtra("lon", 0D);
			String address = data.getStringExtra("address");

			setLocationName(new LatLng(lat, lon), address);
		}
		else if ( requestCode == PromoCodeReqCode && resultCode == RESULT_OK )
		{
			// A promo result without coupon_id leaves the text and the listener unchanged.
			if ( data.hasExtra("coupon_id") )
			{
				couponID = data.getStringExtra("coupon_id");
				promoCodeTextView.setText("*Coupon applied.");
				promoCodeTextView.setTextColor(Color.GREEN);
				promoCodeTextView.setOnClickListener(null);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resolves a display address for the picked point, then stores a PlaceItem for whichever field
	 * locationPos names; the progress dialog covers the lookup.
	 */
	private void setLocationName(LatLng latLng, String address){
		showProgressD();
		GetAddress getAddress = new GetAddress(this, latLng, address);
		getAddress.getAddress(new GetAddressListener() {
			@Override
			public void onGetAddress(String address) {
				hideProgressD();
				// locationPos is read when the callback fires, not when the lookup starts.
				if ( locationPos==1 )
				{
					pickupPlace = new PlaceItem(address, latLng);
					pickUpLocationTV.setText(address);
				}
				else if ( locationPos==2 )
				{
					destinationPlace = new PlaceItem(address, latLng);
					destLocationTV.setText(address);
				}
			}
		});
	}

	/**
	 * Posts a coupon code and, on a true status, stores the returned coupon_id and marks the
	 * coupon as applied; on error it only hides the progress dialog.
	 */
	private void _redeemCoupon ( String coupon )
	{
		Map<String, String> params = new HashMap<>();
		params.put("userid", preferenceManager.getUserId());
		params.put("coupon_code", coupon);
		params.put("appkey", preferenceManager.getAppKey(true));

		showProgressD();
		CustomVolleyRequest request = new CustomVolleyRequest(getApplicationContext(), "https://api.rideservice.example/android/Passenger/readyeem", params, new CustomVolleyListener() {
			@Override
			public void onCompleteExecution ( JSONObject object )
			{
				hideProgressD();
				try
				{
					if ( object.getBoolean("status") )
					{
						JSONObject data = object.getJSONObject("data");
						couponID = data.getString("coupon_id");
						promoCodeTextView.setText("*Coupon applied.");
						promoCodeTextView.setOnClickListener(null);
					}
				}
				catch ( JSONException e )
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onVolleyError ( String message )
			{
				hideProgressD();
			}
		});
	}

	private View.OnClickListener selectDateListener = new View.OnClickListener()
	{
		@Override
		public void onClick ( View v )
		{
			// The current time supplies the starting values for both dialogs.
			final Calendar calendar = Calendar.getInstance();
			DatePickerDialog datePickerDialog = new DatePickerDialog(BookTripActivity.this, new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet ( DatePicker view, final int year, final int month, final int dayOfMonth )
				{
					// The time dialog opens only after a date is set; the final true selects
					// 24-hour mode.
					TimePickerDialog timePickerDialog = new TimePickerDialog(BookTripActivity.this, new TimePickerDialog.OnTimeSetListener()
					{
						@Override
						public void onTimeSet ( TimePicker view, int hourOfDay, int minute )
						{
							// DatePicker months are 0-based like GregorianCalendar's, so the
							// values pass straight through; picking 5 March gives month 2.
							GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month, dayOfMonth, hourOfDay, minute);
							long selected = gregorianCalendar.getTimeInMillis();

							// The minimum date blocks only earlier days, so an earlier time today
							// is rejected here: choosing 09:00 today at 10:30 shows the
							// invalid-time toast.
							if (selected < new Date().getTime())
							{
								Toast.makeText(BookTripActivity.this, R.string.invalid_time, Toast.LENGTH_SHORT).show();
							}
							else
							{
								Date date = new Date(selected);
								// Zero-padded 24-hour text; this shown string is exactly what
								// validation later reads and sends.
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								String dateString = formatter.format(date);
								datePickerTV.setText(dateString);
							}

						}
					}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
					timePickerDialog.setTitle(getString(R.string.select_time));
					timePickerDialog.show();
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

			try
			{
				// setMinDate can throw IllegalArgumentException; it is caught so the dialog still
				// opens without a minimum.
				datePickerDialog.getDatePicker().setMinDate(new Date().getTime());
			}
			catch ( IllegalArgumentException e )
			{
				e.printStackTrace();
			}
			datePickerDialog.setTitle("Select Date");
			datePickerDialog.show();
		}
	};

	public void onClickChangePayment ( View view )
	{
		// Registers this activity as the listener so the chosen methods arrive in
		// onSelectMultiItem.
		OpenMultiPaymentMethod openMultiPaymentMethod = OpenMultiPaymentMethod.open(this);
		openMultiPaymentMethod.setListener(this);
	}

	@Override
	public void onFetchPaymentDetails ( boolean success )
	{
		// not using
	}

	public void onClickSelectPickupLocation ( View view )
	{
		// Must be set before the picker opens, because the address callback reads it to know which
		// field to fill.
		locationPos = 1;
		setUpLocationPicker();
	}

	private void setUpLocationPicker() {
		startActivityForResult(new Intent(this, CustomPlacePickerActivity.class), REQUEST_PLACE_PICKER);
	}

	public void onClickDestination ( View view )
	{
		// Marks the pending place result as the destination.
		locationPos = 2;
		setUpLocationPicker();
	}

	public void onClickBookNow ( View view )
	{
		if ( validation() )
		{
			_bookCab();
		}
	}

	private boolean validation ()
	{
		// Reads the text on each tap, so the value sent always matches what is shown.
		date = datePickerTV.getText().toString();

		// Checks run in order, and the first failure shows its toast and returns false.
		if (pickupPlace == null)
		{
			Toast.makeText(context, getString(R.string.select_pick_up_location), Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (destinationPlace == null)
		{
			Toast.makeText(context, getString(R.string.please_select_destination), Toast.LENGTH_SHORT).show();
			return false;
		}
		else if ( date.length()==0 )
		{
			Toast.makeText(context, R.string.please_select_date_and_time, Toast.LENGTH_SHORT).show();
			return false;
		}
		else if ( paymentMethodTV.getText().length()==0 )
		{
			Toast.makeText(context, R.string.please_select_atleast_one_paymen_option, Toast.LENGTH_SHORT).show();
			return false;
		}
		else if ( selectedCabId.length() == 0 )
		{
			Toast.makeText(context, R.string.please_select_cab_type, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void _bookCab ()
	{

		showProgressD();
		HashMap<String, String> params = new HashMap<>();
		params.put("appkey", preferenceManager.getAppKey(true));
		params.put("userid", preferenceManager.getUserId());
		if ( pickupPlace!=null )
		{
			// Coordinates are turned into decimal strings by concatenation with "".
			params.put("from_latitude", "" + pickupPlace.latLng.latitude);
			params.put("from_longitude", "" + pickupPlace.latLng.longitude);
		}
		params.put("cabtype", selectedCabId);
		params.put("borrow", "" + borrow);
		params.put("cash", "" + cash);
		params.put("card", "" + card);
		params.put("ewallet", "" + ewallet);
		params.put("mileage", "" + mileage);
		params.put("datetime", date);
		if ( destinationPlace!=null )
		{
			params.put("to_latitude", "" + destinationPlace.latLng.latitude);
			params.put("to_longitude", "" + destinationPlace.latLng.longitude);
		}
		// coupon_id is left out entirely when no coupon was applied.
		if ( couponID != null )
		{
			params.put("coupon_id", couponID);
		}

		CustomVolleyRequest request = new CustomVolleyRequest(getApplicationContext(), "https://api.rideservice.example/android/Passenger/futurebooking", params);
		request.POST(new CustomVolleyListener() {
			@Override
			public void onCompleteExecution ( JSONObject object )
			{
				hideProgressD();
				try
				{
					if (object.getBoolean("status"))
					{
						JSONObject data = object.getJSONObject("data");
						final String tripId = data.getString("trip_id");

						final CustomAlertDialog alertDialog = new CustomAlertDialog(BookTripActivity.this);
						// The dialog shows the new trip id; only its OK button moves on to
						// HomeActivity.
						alertDialog.setMessage(getString(R.string.your_trip_id, tripId));
						alertDialog.setOkButton(getString(R.string.ok), new View.OnClickListener() {
							@Override
							public void onClick ( View v )
							{
								alertDialog.dismiss();
								Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
								intent.putExtra("tripid", tripId);
								// NEW_TASK with CLEAR_TASK clears the existing task, so the
								// booking screens are not left on the back stack.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
						});
						alertDialog.show();
					}
					else
					{
						// A false status passes the server's "message" to the error dialog.
						onVolleyError(object.getString("message"));
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onVolleyError ( String message )
			{
				hideProgressD();
				CustomAlertDialog alertDialog = new CustomAlertDialog(context);
				alertDialog.setMessage(message);
				alertDialog.setOkButton("Ok", null);
				alertDialog.show();
			}
		});
	}

	@Override
	public void onBackPressed ()
	{
		// Back is ignored while the progress dialog shows, so the screen stays open until the
		// request finishes.
		if ( !isShowingProgerss() )
		{
			super.onBackPressed();
		}
	}

	public void onClickChangeCabType ( View view )
	{
		// The first tap fetches the cab types, and later taps reuse the cached array.
		if ( cabTypeArray==null )
		{
			_getCabsTypes();
		}
		else
		{
			openSelectCabType();
		}
	}

	private void openSelectCabType ()
	{
		Intent intent = new Intent(BookTripActivity.this, SelectCabTypeActivity.class);
		// The cab list is passed as a JSON string along with the current selection; the result
		// returns "id" and "type".
		intent.putExtra("data", cabTypeArray.toString());
		intent.putExtra("selected_cab_id", selectedCabId);
		startActivityForResult(intent, SELECT_CAB_REQ_CODE);
	}

	public void _getCabsTypes ()
	{
		HashMap<String, String> params = new HashMap<>();
		params.put("appkey", preferenceManager.getAppKey(true));
		params.put("user_id", preferenceManager.getUserId());

		showProgressD();

		final CustomVolleyRequest volleyRequest = new CustomVolleyRequest(this, "https://api.rideservice.example/android/Passenger/getCabs", params);
		volleyRequest.POST(new CustomVolleyListener() {
			@Override
			public void onCompleteExecution ( JSONObject response )
			{
				hideProgressD();
				try
				{
					boolean status = response.getBoolean("status");
					if (status)
					{
						// Caching before opening the selector means later taps skip the fetch.
						cabTypeArray = response.getJSONArray("data");
						openSelectCabType();
					}
					else
					{
						// A false status shows the fetch-failed toast through the error handler.
						onVolleyError("");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onVolleyError ( String message )
			{
				hideProgressD();
				Toast.makeText(BookTripActivity.this, R.string.failed_to_fetch_cabtypes, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onSelectMultiItem(List<Item> itemList) {
		// reset flags so only the new selection is sent
		borrow = 0; cash = 0; card = 0; ewallet = 0; mileage = 0;
		// Builds a comma-separated list of names. For example, by_cash then by_card sets cash and
		// card to 1 and gives "<cash name>,<card name>".
		String selectedPaymentsName = "";
		for (int i =0; i<itemList.size(); i++)
		{
			Item item = itemList.get( i );
			// A comma is added before every item after the first.
			if(i != 0 && i != itemList.size())
				selectedPaymentsName = selectedPaymentsName+",";
			// An id matching no case sets no flag and adds no name, though its comma is still
			// added.
			switch(item.getId()){
				case "borrow" : borrow = 1;
					selectedPaymentsName = selectedPaymentsName+getString(R.string.by_borrow_trip);
					break;
				case "by_card" : card = 1;
					selectedPaymentsName = selectedPaymentsName+getString(R.string.by_card);
					break;
				case "by_ewallet" : ewallet = 1;
					selectedPaymentsName = selectedPaymentsName+getString(R.string.by_wallet);
					break;
				case "by_millege" : mileage =1;
					selectedPaymentsName = selectedPaymentsName+getString(R.string.by_mileage);
					break;
				case "by_cash" : cash = 1;
					selectedPaymentsName = selectedPaymentsName+getString(R.string.by_cash);
					break;
			}
		}
		// An empty selection leaves the text empty, which validation then rejects.
		paymentMethodTV.setText(selectedPaymentsName);
	}
}
