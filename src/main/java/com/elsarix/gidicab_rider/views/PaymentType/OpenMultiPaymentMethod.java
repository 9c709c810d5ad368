/*
 * Builds a multi-select list of payment methods from the payment-options endpoint, shows it in a
 * MultiItemPicker and forwards the chosen items to the caller's listener. Callers use
 * open(activity), optionally canUseCash, then setListener, which starts the fetch at once. The
 * cash flag is read only when the reply is handled, so it must be set before then. The listener
 * gets onFetchPaymentDetails(false) before the request and true after the reply or error is
 * handled, so the caller can show loading state.
 */
package com.elsarix.gidicab_rider.views.PaymentType;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.ItemPicker.Item;
import com.elsarix.gidicab_rider.other.MultiItemPicker.MultPickerListener;
import com.elsarix.gidicab_rider.other.MultiItemPicker.MultiItemPicker;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenMultiPaymentMethod {

	private CoreActivity context;
	private List<Item> paymentList;
	private MultPickerListener listener;
	/**
	 * Defaults to true; when false, cash is left out even if the server allows it.
	 */
	private boolean canUseCash = true;

	private OpenMultiPaymentMethod ( CoreActivity context ) {
		this.context = context;
	}

	public static OpenMultiPaymentMethod open ( CoreActivity context ) {
		return new OpenMultiPaymentMethod ( context );
	}

	/**
	 * Starts a fresh empty list and stores the listener before fetching, because the fetch reports
	 * through this listener.
	 */
	public OpenMultiPaymentMethod setListener (
		MultPickerListener listener ) {
		this.paymentList = new ArrayList<> ();
		this.listener = listener;

		_getPaymentStatus ();

		return this;
	}/*fun*/

	private void _getPaymentStatus () {

		PreferenceManager preferenceManager = context.getPreferenceManager ();
		HashMap<String, String> params = new HashMap<> ();
		params.put ( "appkey", preferenceManager.getAppKey ( true ) );
		params.put ( "user_id", preferenceManager.getUserId () );

		listener.onFetchPaymentDetails ( false );

		new CustomVolleyRequest ( context, "https://api.rideapp.example/android/Passenger/payment_options", params ).POST (
			new CustomVolleyListener () {
				@Override
				public void onCompleteExecution ( JSONObject response ) {

					try {
						if ( response.getBoolean ( "status" ) ) {

							JSONObject data = response.getJSONObject ( "data" );

							boolean cashPayStatus = data.getBoolean ( "cash_pay_status" );
							boolean cardPayStatus = data.getBoolean ( "card_pay_status" );
							boolean ewalletPayStatus = data.getBoolean ( "wallet_pay_status" );
							boolean borrowStatus = data.getBoolean ( "borrow_status" );
							boolean mileageStatus = data.getBoolean ( "mileage_status" );

							// Items are added in a fixed order: cash, card (or the no_card
							// placeholder), wallet, borrow, mileage. The card entry is the one
							// item added on every successful reply.
							if ( cashPayStatus && canUseCash )
								paymentList.add ( new Item ( "by_cash", "By Cash", R.drawable.ic_by_cash_2 ) );

							if ( cardPayStatus ) {
								JSONObject card = response.getJSONObject ( "card" );
								String card_hash = card.getString ( "card_hash" );
								paymentList.add ( new Item ( "by_card", getSpannableCardText ( card_hash ), R.drawable.ic_by_card_2 ) );
							}/*fi*/
							else {
								paymentList.add ( new Item ( "no_card", "By Card", R.drawable.ic_by_card_2 ) );
							}/*else*/

							if ( ewalletPayStatus ) {
								String ewallet = response.getString ( "wallet_balance" );
								// A non-numeric balance raises NumberFormatException, which the
								// JSONException handler below does not catch. Printing the float
								// form turns "250" into "( balance :₦250.0 )".
								float ewalletAmount = Float.parseFloat ( ewallet );
								paymentList.add ( new Item ( "by_ewallet",
									setSpannablePaymentOptionString ( context.getString ( R.string.by_wallet ), "( balance :₦" + ewalletAmount + " )" ),
									R.drawable.ic_by_wallet_2 ) );
							}

							if ( borrowStatus){
								String borrow_amount = response.getString ( "borrow_limit" );
								float borrowAmount = Float.parseFloat ( borrow_amount );
								paymentList.add ( new Item ( "borrow", setSpannablePaymentOptionString ( context.getString ( R.string.by_borrow_trip ), "( balance :₦" + borrowAmount + " )" ), R.drawable.ic_by_borrow_2 ) );
							}

							if ( mileageStatus){
								String mileagePoints = response.getString ( "mileage_points" );
								String mileageValue = response.getString ( "mileage_value" );
								float mileagePointsAmount = Float.parseFloat ( mileagePoints );
								float mileageValueAmount = Float.parseFloat ( mileageValue );
								// The mileage balance is points times value per point. For
								// example, points "120" and value "0.5" give 60.0, shown as "(
								// balance :₦60.0 )".
								float mileage = mileagePointsAmount * mileageValueAmount;
								paymentList.add ( new Item ( "by_millege", setSpannablePaymentOptionString ( context.getString ( R.string.by_mileage ), "( balance :₦" + mileage + " )" ), R.drawable.ic_milleage_2 ) );
							}

							openPaymentAlert ();

						}/*fi*/
						else {
							onVolleyError ( response.getString ( "message" ) );

						}/*else*/
					}/*try*/
					catch ( JSONException e ) {
						e.printStackTrace ();

						onVolleyError ( context.getString ( R.string.internal_error_occurred ) );

					}/*catch*/

					// Reached after the success, status-false and parse-error paths. On the last
					// two, onVolleyError has already sent true, so the listener gets true twice.
					listener.onFetchPaymentDetails ( true );
				}/*fun*/

				@Override
				public void onVolleyError ( String errorMessage ) {
					CustomAlertDialog.makeSimpleAlert ( context, "", errorMessage );
					listener.onFetchPaymentDetails ( true );
				}/*fun*/
			} );
	}/*fun*/

	/**
	 * Without a listener the picker is not shown. The picker's own onFetchPaymentDetails does
	 * nothing, because loading state is only reported around the network fetch.
	 */
	private void openPaymentAlert () {

		if ( listener == null )
			return;

		MultiItemPicker.create ( context ).setData ( paymentList ).setCancelable ( true )
			.setTitle ( context.getString ( R.string.select_payment_types ) )
			.setListener ( new MultPickerListener () {
				@Override
				public void onSelectMultiItem ( List<Item> selectedItem ) {

					listener.onSelectMultiItem ( selectedItem );

				}/*fun*/

				@Override
				public void onFetchPaymentDetails ( boolean isFinished ) {

				}/*fun*/
			} );

	}/*fun*/


	/**
	 * Joins the option and amount with a space. Only the amount part is coloured black and drawn
	 * at 80% size.
	 */
	private SpannableString setSpannablePaymentOptionString ( String paymentOption, String amount ) {

		String text = paymentOption + " ";
		String fullText = text + amount;
		SpannableString str = new SpannableString ( fullText );
		str.setSpan ( new ForegroundColorSpan ( Color.BLACK ), text.length (), fullText.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		str.setSpan ( new RelativeSizeSpan ( 0.8f ), text.length (), fullText.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		return str;

	}

	/**
	 * 7 is the length of "Card - ", so only the hash is drawn gray.
	 */
	private SpannableString getSpannableCardText ( String cardHash ) {

		String fullText = "Card - " + cardHash;
		SpannableString str = new SpannableString ( fullText );
		str.setSpan ( new ForegroundColorSpan ( Color.GRAY ), 7, fullText.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		return str;
	}


	public void canUseCash ( boolean b ) {
		canUseCash = b;
	}


}/*cls*/
