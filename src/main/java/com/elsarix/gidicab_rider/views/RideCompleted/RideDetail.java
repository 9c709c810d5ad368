/*
 * Holds a finished ride's fare breakdown, mostly as display strings, and converts it between three
 * forms: the server response, its own JSON string, and in-memory fields. getSerialisedRideDetails
 * maps the server's snake_case keys into a fresh instance, adding text such as " min" along the
 * way, and then returns serialise's output. unSerialise reads that same string back, so the key
 * names in serialise and unSerialise have to stay in step. The toll object, the extra charge and
 * the borrowed-ride JSON are written only when they are non-null and read only when present. The
 * pending fare is parsed from the borrowed-ride JSON each time it is asked for.
 */
package com.elsarix.gidicab_rider.views.RideCompleted;

import com.elsarix.gidicab_rider.views.RideCompleted.BorrowRide.BorrowedRide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideDetail {

	private String totalFare;
	private String runningCharge;
	private String waitingCharge;
	private String totalWaitingTime;
	private String initialWaiting;
	private String initialFreeWaiting;
	private String totalFreeWaiting;
	private String discount;
	private String payableBalance;
	
	/**
	 * Kept as a JSONArray in memory, but serialise writes its string form, so unSerialise has to
	 * parse it again.
	 */
	private JSONArray discountArray;

	private String smsCharge;

	public String tripFrom;
	public String tripTo;
	public String payMode;
	public String driverProfileImage;
	/**
	 * Defaults to "" so that stop_time is always written, even when the server response had no
	 * stop_time.
	 */
	public String date = "";
	/**
	 * Keeps "0" when stored data has no total_distance key.
	 */
	public String distance = "0";

	private JSONObject tollObject;
	/**
	 * Raw borrow-trip JSON that is expected to carry trip_id and amount; null means there is no
	 * pending fare.
	 */
	private JSONObject borrowedRide;

	/**
	 * Returns this for chaining; passing null clears any earlier borrow trip.
	 */
	public RideDetail setBorrowTripDetails(JSONObject borrowTrip) {
		borrowedRide = borrowTrip;
		return this;
	}

	/**
	 * Builds a new BorrowedRide on every call and returns null when there is no borrow JSON or
	 * when trip_id or amount is missing or can't be converted. The exception is only printed.
	 */
	BorrowedRide getPendingFareDetail() {
		if(borrowedRide==null) return null;
		try {
			return new BorrowedRide(borrowedRide.getString("trip_id"),borrowedRide.getDouble("amount"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Re-parses the borrow JSON on each call; true only when both trip_id and amount can be read.
	 */
	boolean hasPendingFare() {
		return getPendingFareDetail()!=null;
	}
	
	public Object getTotalFare() {
		return totalFare;
	}
	/**
	 * Falls back to -1 when the text isn't a number, so "12.5" gives 12.5 and "abc" gives -1.
	 */
	public Float getTotalFareFloat(){
		float amt=-1f;
		try {
			amt=Float.parseFloat(totalFare);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return amt;
	}
	

	public void setTotalFare(String totalFare) {
		this.totalFare = totalFare;
	}


	public String getRunningCharge() {
		return runningCharge;
	}

	public void setRunningCharge(String runningCharge) {
		this.runningCharge = runningCharge;
	}

	public String getWaitingCharge() {
		return waitingCharge;
	}

	public void setWaitingCharge(String waitingCharge) {
		this.waitingCharge = waitingCharge;
	}

	public String getTotalWaitingTime() {
		return totalWaitingTime;
	}

	public void setTotalWaitingTime(String totalWaitingTime) {
		this.totalWaitingTime = totalWaitingTime;
	}

	public String getInitialWaiting() {
		return initialWaiting;
	}

	public void setInitialWaiting(String initialWaiting) {
		this.initialWaiting = initialWaiting;
	}

	public String getInitialFreeWaiting() {
		return initialFreeWaiting;
	}

	public void setInitialFreeWaiting(String initialFreeWaiting) {
		this.initialFreeWaiting = initialFreeWaiting;
	}

	public String getTotalFreeWaiting() {
		return totalFreeWaiting;
	}

	public void setTotalFreeWaiting(String totalFreeWaiting) {
		this.totalFreeWaiting = totalFreeWaiting;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}
	public String getPayableBalance() {
		return payableBalance;
	}
	public void setPayableBalance(String payableBalance) {
		this.payableBalance = payableBalance;
	}

	/**
	 * Stores distance under total_distance and date under stop_time, the names unSerialise
	 * expects. Returns null only when a put throws.
	 */
	public String serialise() {
		JSONObject object = new JSONObject();
		try {
			object.put("totalFare",totalFare);
			object.put("runningCharge",runningCharge);
			object.put("waitingCharge",waitingCharge);
			object.put("totalWaitingTime",totalWaitingTime);
			object.put("initialWaiting",initialWaiting);
			object.put("initialFreeWaiting",initialFreeWaiting);
			object.put("totalFreeWaiting",totalFreeWaiting);
			object.put("discount",discount);
			object.put("payableBalance",payableBalance);
			object.put("tripFrom",tripFrom);
			object.put("tripTo",tripTo);
			object.put("driverProfileImage",driverProfileImage);
			object.put("payMode",payMode);
			object.put("total_distance", distance);
			// Written as a string rather than an array, and a null array becomes "[]".
			object.put("discount_array", discountArray == null ? "[]" : discountArray.toString());
			object.put("stop_time",date);

			// These three keys are optional; unSerialise checks has() before reading each one.
			if(borrowedRide!=null) {
				object.put("borrowed_ride",borrowedRide);
			}

			if(smsCharge != null) {
				object.put("third_party_additional_charge", smsCharge);
			}

			if(tollObject != null) {
				object.put("toll_object", tollObject);
			}

			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false for malformed text or when any key read with getString, or discount_array, is
	 * missing. Fields assigned before the failing key keep their new values.
	 */
	public boolean unSerialise(String serialisedData) {
		try {
			JSONObject object = new JSONObject(serialisedData);

			totalFare = object.getString("totalFare");
			runningCharge = object.getString("runningCharge");
			waitingCharge = object.getString("waitingCharge");
			totalWaitingTime = object.getString("totalWaitingTime");
			initialWaiting = object.getString("initialWaiting");
			initialFreeWaiting = object.getString("initialFreeWaiting");
			totalFreeWaiting = object.getString("totalFreeWaiting");
			discount = object.getString("discount");
			payableBalance = object.getString("payableBalance");
			tripFrom = object.getString("tripFrom");
			tripTo = object.getString("tripTo");
			driverProfileImage = object.getString("driverProfileImage");
			payMode = object.getString("payMode");
			date = object.getString("stop_time");

			// Parses the array back from the string form that serialise wrote.
			discountArray = new JSONArray(object.getString("discount_array"));

			// When an optional key is absent the current value stays, so a fresh instance keeps
			// distance "0" and a null toll object.
			if(object.has("total_distance")) {
				distance = object.getString("total_distance");
			}

			if(object.has("toll_object")) {
				tollObject = object.getJSONObject("toll_object");
			}
			if(object.has("borrowed_ride"))
				borrowedRide = object.getJSONObject("borrowed_ride");

			if(object.has("third_party_additional_charge")) {
				smsCharge = object.getString("third_party_additional_charge");
			}

			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Static helper that turns a server response into the stored string form. If a JSONException
	 * occurs partway, the fields set up to that point are still serialised.
	 */
	public static String getSerialisedRideDetails(JSONObject response) {
		RideDetail detail = new RideDetail();

		try {
			// Defaults to "" so the balance is empty unless balance_pay is "yes" in any case; for
			// example "YES" with balance "150" gives "150".
			detail.setPayableBalance("");
			detail.payMode = response.getString("pay_mode");
			if(response.getString("balance_pay").equalsIgnoreCase("yes")){
				detail.setPayableBalance(response.getString("balance"));
			}
			detail.setTotalFare(response.getString("total_fare"));
			detail.setRunningCharge(response.getString("running_charge"));
			detail.setWaitingCharge(response.getString("waiting_charge"));
			// The " min" suffix is added here, so the stored waiting values are display text such
			// as "5 min" and not plain numbers.
			detail.setTotalWaitingTime(response.getString("total_waiting_time") + " min");
			detail.setInitialWaiting(response.getString("initial_waiting_time") + " min");
			detail.setTotalFreeWaiting(response.getString("total_free_waiting") + " min");
			detail.setInitialFreeWaiting(response.getString("initial_free_waiting") + " min");
			detail.setDiscount(response.getString("discount"));
			detail.tripFrom=response.getString("trip_from");
			detail.tripTo=response.getString("trip_to");
			detail.driverProfileImage=response.getString("profile_pic");
			if(response.has("stop_time"))
				detail.date=response.getString("stop_time");
			// Required here, although unSerialise treats total_distance as optional.
			detail.distance = response.getString("total_distance");

			detail.setDiscountArray(response.getJSONArray("discount_array"));

			if(response.has("third_party_additional_charge")) {
				detail.setSmsCharge(response.getString("third_party_additional_charge"));
			}
			
			if(response.has("toll_object")) {
				detail.setTollObject(response.getJSONObject("toll_object"));
			}

			// Explicitly sets null when borrow_trip is absent, which leaves hasPendingFare false.
			detail.setBorrowTripDetails(response.has("borrow_trip") ? response.getJSONObject("borrow_trip"):null);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return detail.serialise();
	}

	/**
	 * True whenever any toll JSON is set, whatever its content.
	 */
	public boolean hasTollCharge() {
		return tollObject != null;
	}

	public JSONObject getTollObject() {
		return tollObject;
	}

	public void setTollObject(JSONObject tollObject) {
		this.tollObject = tollObject;
	}

	public JSONArray getDiscountArray() {
		return discountArray;
	}

	public void setDiscountArray(JSONArray discountArray) {
		this.discountArray = discountArray;
	}

	public String getSmsCharge() {
		return smsCharge;
	}

	public void setSmsCharge(String smsCharge) {
		this.smsCharge = smsCharge;
	}
}
