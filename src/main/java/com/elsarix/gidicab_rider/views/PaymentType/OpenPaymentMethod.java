/*
 * Fetches payment options and either shows a single-choice ItemPicker or launches
 * PaymentTypesActivity for a result. showAsDialog stores the listener and preselected id, seeds
 * the wallet and cash items and switches to dialog mode. setRequestCode stores the code and is the
 * call that starts the fetch, so in dialog mode it must come second. In dialog mode, borrow and
 * card items are added after the two fixed ones. Otherwise, or on a network error, the activity is
 * opened with borrow extras when borrowing is allowed and a request code is set.
 */
package com.elsarix.gidicab_rider.views.PaymentType;

import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.ItemPicker.Item;
import com.elsarix.gidicab_rider.other.ItemPicker.ItemPicker;
import com.elsarix.gidicab_rider.other.ItemPicker.PickerListener;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPaymentMethod {

	private CoreActivity context;
	private List<Item> paymentList;
	private PickerListener listener;

	/**
	 * -1 means no request code was set, and openPaymentActivity then returns without launching.
	 */
	private int reqCode = -1;
	private boolean isDialog = false;
	/**
	 * The item id that the picker marks as already selected.
	 */
	private String selectedPaymentId = "";

	private OpenPaymentMethod ( CoreActivity context ) {
		this.context = context;
	}

	public static OpenPaymentMethod open ( CoreActivity context ) {
		return new OpenPaymentMethod ( context );
	}/*fun*/

	/**
	 * Builds the list but does not fetch; the fetch only starts when setRequestCode is called
	 * afterwards.
	 */
	public void showAsDialog ( PickerListener listener, String selectedPaymentId ) {
		this.paymentList = new ArrayList<> ();
		this.listener = listener;
		this.selectedPaymentId = selectedPaymentId;

		paymentList.add ( new Item ( "by_ewallet", "By E-Wallet", R.drawable.ewallet_icon ) );
		paymentList.add ( new Item ( "by_cash", "By Cash", R.drawable.cash_icon ) );

		isDialog = true;
	}

	private void _getPaymentStatus () {

		PreferenceManager preferenceManager = context.getPreferenceManager ();
		HashMap<String, String> params = new HashMap<> ();
		params.put ( "appkey", preferenceManager.getAppKey ( true ) );
		params.put ( "user_id", preferenceManager.getUserId () );

		context.showProgressD ();

		new CustomVolleyRequest ( context, "https://api.rideapp.example/android/Passenger/payment_options", params ).POST (
			new CustomVolleyListener () {
				@Override
				public void onCompleteExecution ( JSONObject response ) {

					context.hideProgressD ();

					try {
						if ( response.getBoolean ( "status" ) ) {

							JSONObject data = response.getJSONObject ( "data" );

							boolean borrowStatus = false;
							String borrow_amount = "0";
							// borrow_status is read only when data holds borrow_limit. Otherwise
							// borrowing counts as unavailable, with amount "0".
							if ( data.has ( "borrow_limit" ) ) {

								borrowStatus = data.getBoolean ( "borrow_status" );
								borrow_amount = data.getString ( "borrow_limit" );

							}

							if ( isDialog ) {

								if ( borrowStatus ) {

									paymentList.add ( new Item ( "borrow", setSpannableBorrowRideTittle ( borrow_amount ), R.drawable.ic_borrow ) );

								}/*fi*/
								else {

									paymentList.add ( new Item ( "no_borrow", "Borrow Ride", R.drawable.ic_borrow ) );

								}/*else*/


								// Whether a card exists is decided by a top-level "card" key, not
								// by any status flag.
								if(response.has ( "card" )){

									JSONObject card = response.getJSONObject ( "card" );
									String card_hash = card.getString ( "card_hash" );

									paymentList.add ( new Item ( "by_card", getSpannableCardText ( card_hash ), R.drawable.ic_add_card ) );


								}/*fi*/
								else {

									paymentList.add ( new Item ( "no_card", "By Card", R.drawable.ic_add_card ) );

								}/*else*/

								openPaymentAlert ();
							}/*fi*/
							else {
								openPaymentActivity ( borrowStatus, borrow_amount );
							}

						}/*fi*/
						else {
							// A status-false reply or a parse error both go to onVolleyError with
							// an empty message. That path ignores the message and opens the
							// activity without borrow extras, even in dialog mode.
							onVolleyError ( "" );

						}/*else*/
					}/*try*/
					catch ( JSONException e ) {
						e.printStackTrace ();

						onVolleyError ( "" );

					}/*catch*/


				}/*fun*/

				@Override
				public void onVolleyError ( String errorMessage ) {

					context.hideProgressD ();
					openPaymentActivity ( false, "" );


				}/*fun*/
			} );
	}/*fun*/

	private void openPaymentActivity ( boolean isBorrow, String borrow_amount ) {

		if ( reqCode == -1 )
			return;

		Intent intent = new Intent ( context, PaymentTypesActivity.class );
		intent.putExtra ( "open_as_selection", true );
		// The borrow extras are added only when borrowing is allowed; otherwise only
		// open_as_selection is sent.
		if ( isBorrow ) {

			intent.putExtra ( "is_borrow", isBorrow );
			intent.putExtra ( "borrow_amount", borrow_amount );

		}/*fi*/

		context.startActivityForResult ( intent, reqCode );

	}/*fun*/

	public OpenPaymentMethod setRequestCode ( int requestCode ) {

		reqCode = requestCode;

		_getPaymentStatus ();

		return this;
	}/*fun*/

	private void openPaymentAlert () {

		if ( listener == null )
			return;

		// The picker is not cancelable, so the rider must choose one item, which is passed
		// straight to the caller's listener.
		ItemPicker.create ( context ).setSelection ( selectedPaymentId ).setData ( paymentList ).setCancelable ( false )
			.setTitle ( "Select Payment Type" )
			.setListener ( new PickerListener () {
				@Override
				public void onSelectItem ( Item selectedItem ) {

					listener.onSelectItem ( selectedItem );

				}/*fun*/
			} );

	}/*fun*/


	/**
	 * Joins "Borrow This Ride " and " (max limit ₦amount) ", then grays and shrinks the bracketed
	 * part to 80%. indexOf finds that part at text.length(), because the label holds no "(". For
	 * amount "500" the result is "Borrow This Ride  (max limit ₦500) ", with two spaces before the
	 * bracket.
	 */
	private SpannableString setSpannableBorrowRideTittle ( String amount ) {

		String text = "Borrow This Ride ";
		String balance = " (max limit ₦" + amount + ") ";
		String fullText = text + balance;
		SpannableString str = new SpannableString ( fullText );
		str.setSpan ( new ForegroundColorSpan ( Color.GRAY ), fullText.indexOf ( balance ), ( text + balance ).length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		str.setSpan ( new RelativeSizeSpan ( 0.8f ), fullText.indexOf ( balance ), ( text + balance ).length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		return str;

	}


	/**
	 * 7 is the length of "Card - ", so only the card hash is drawn gray.
	 */
	private SpannableString getSpannableCardText ( String card_hash ) {

		String fullText = "Card - " + card_hash;
		SpannableString str = new SpannableString ( fullText );
		str.setSpan ( new ForegroundColorSpan ( Color.GRAY ), 7, fullText.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		return str;

	}

}/*cls*/
