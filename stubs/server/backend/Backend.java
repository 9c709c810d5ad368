// Stand-in for the rider app's backend (/android/Passenger/*, /android/Payment/*) and for what that backend
// talks to: the SMS gateway, the driver's app, push delivery and the card gateway. State lives in memory;
// every answer is computed from the request and that state.
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import static backend.Json.arr;
import static backend.Json.obj;

/** The backend's state and answers. Callers hold this object's lock (see Server). */
public class Backend {

    /**
     * Pattern for timestamps in answers and for the from_date and to_date that walletHistory
     * parses; fmt and parse both use Locale.US, so the text does not follow the JVM's default
     * locale.
     */
    static final String DT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Order matters: Trip.step() is the index here, so ARRIVING is 0 and COMPLETED 5, and checks
     * such as step() < 5 mean accepted but not yet completed. REQUESTED, SCHEDULED and the
     * cancelled states are absent and give -1. driverStatus walks these indices one at a time.
     */
    static final List<String> STEPS = List.of("ARRIVING", "WAITING", "RUNNING", "STOPPED", "PENDINGPAY", "COMPLETED");
    /**
     * CANCELLED is set by the driver's cancel, RIDER_CANCELLED by the rider after booking,
     * REQUEST_CANCELLED by the rider before any driver accepted; cancel() gives a coupon back for
     * the last two only.
     */
    static final List<String> CANCELLED = List.of("CANCELLED", "RIDER_CANCELLED", "REQUEST_CANCELLED");
    /**
     * Method names used both as request fields (value "1" selects one in book) and as the entries
     * of Trip.pay that allowed() checks.
     */
    static final String[] PAY = {"cash", "card", "ewallet", "borrow", "mileage"};
    /**
     * Naira per mileage point: paying 35 by mileage takes ceil(35 / 10) = 4 points in
     * selectPayMethods.
     */
    static final double MILEAGE_VALUE = 10;
    /**
     * Minutes waited past FREE_WAITING cost WAITING_RATE each, so 7 minutes gives (7 - 3) * 20 =
     * 80; FAVOURITE_LIMIT caps a rider's favourites; THIRD_PARTY_CHARGE is added to a trip booked
     * with a rider_name.
     */
    static final int FREE_WAITING = 3, WAITING_RATE = 20, FAVOURITE_LIMIT = 5, THIRD_PARTY_CHARGE = 50;
    /**
     * Position i is message id i + 1 in reportMessages, incidentReport and startThread, so
     * reordering the list changes which ticket an id finds.
     */
    static final String[] REPORTS = {"I was charged the wrong fare", "I left an item in the cab",
            "My driver was rude or drove unsafely", "My driver took a long route", "Something else happened on my trip"};
    static final String TERMS = "<h3>Terms of use</h3><p>Trips are booked with licensed drivers. Fares are shown before booking"
            + " and computed from distance, time and waiting at the end of the trip.</p><p>Borrowed fares must be repaid before"
            + " borrowing again. Coupons apply once per rider.</p>";
    static final String ABOUT = "<h3>About us</h3><p>Taxi rides across Lagos: book now or later, pay by cash, card, wallet,"
            + " mileage points or borrow and pay later.</p>";
    static final String SUPPORT_PHONE = "+2348000000767";

    /**
     * One cab type's rates in naira: base, per km, per minute, and a floor (min) that estimate,
     * liveFare and computeFare never go below.
     */
    static final class Cab {
        final String id, name;
        final double base, perKm, perMin, min;

        Cab(String id, String name, double base, double perKm, double perMin, double min) {
            this.id = id;
            this.name = name;
            this.base = base;
            this.perKm = perKm;
            this.perMin = perMin;
            this.min = min;
        }
    }

    /**
     * The id is what requests send as cabtype and cab() looks up. estimate for a 5 km Mini: 400 +
     * 90 * 5 + 10 * 5 / 25 * 60 = 970, above its floor of 800.
     */
    static final Cab[] CABS = {new Cab("1", "Mini", 400, 90, 10, 800), new Cab("2", "Sedan", 600, 120, 15, 1000),
            new Cab("3", "SUV", 900, 170, 20, 1500)};

    /** A rider. Tests may read and set the public fields. */
    public static final class User {
        public final String id;
        /**
         * Fields left null (photo, fbId, deviceToken, cardHash, cardAuth, language) mean none; the
         * strings start empty so comparisons such as password.isEmpty() need no null check. An
         * empty password marks an account that signs in with Facebook.
         */
        public String mobile, password = "", firstName = "", middleName = "", lastName = "", email = "", gender = "",
                photo, referralCode = "", accountType = "normal", fbId, deviceToken, cardHash, cardAuth, language;
        /** Set by setlocation with status 1 (the app going offline), cleared by any other status. */
        public boolean offline;
        /**
         * borrowLimit above 0 is what lets book and paymentOptions offer borrowing; rating is
         * shown with one decimal in profile answers.
         */
        public double wallet, borrowLimit = 2000, rating = 5;
        public int mileagePoints;
        /**
         * False from OTP verification until register succeeds; byMobile and the sign-in paths skip
         * unregistered users, and verifyLoginOtp reuses such a user for the same mobile.
         */
        public boolean registered;
        final long joined = System.currentTimeMillis();
        /**
         * places holds at most one home and one work spot, replaced on save, plus any number of
         * saved ones; favourites is capped at FAVOURITE_LIMIT by updateFavourite.
         */
        final List<Spot> places = new ArrayList<>(), favourites = new ArrayList<>();
        /**
         * Every wallet change in order, added only through credit(); walletHistory walks it newest
         * first.
         */
        final List<Entry> ledger = new ArrayList<>();
        /**
         * Last position sent by nearestdrivers or setlocation; setlocation keeps it when no
         * coordinates come.
         */
        double lastLat, lastLng;

        User(String id) {
            this.id = id;
        }

        String fullName() {
            // Joins the three parts and squeezes the gap an empty middle name leaves: "A", "", "B"
            // gives "A B".
            return (firstName + " " + middleName + " " + lastName).trim().replaceAll("\\s+", " ");
        }
    }

    /**
     * A home, work, saved or favourite place; lat and lng are NaN for a place saved without a
     * position, and time is reset when a favourite is overwritten.
     */
    static final class Spot {
        final String id;
        String type, title, address;
        double lat, lng;
        long time = System.currentTimeMillis();

        Spot(String id, String type, String title, String address, double lat, double lng) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /**
     * One wallet movement: negative amounts are payments and tips, positive ones funding, bonuses
     * and credits.
     */
    static final class Entry {
        final long time = System.currentTimeMillis();
        final String text;
        final double amount;

        Entry(String text, double amount) {
            this.text = text;
            this.amount = amount;
        }
    }

    /**
     * kind is "login" or "reset", and the verify paths check it, so a reset code cannot sign in.
     * Resending may change the code but never the id.
     */
    static final class Otp {
        final String id, mobile, kind;
        String code;

        Otp(String id, String mobile, String kind) {
            this.id = id;
            this.mobile = mobile;
            this.kind = kind;
        }
    }

    /**
     * A coupon takes either percent, capped by max when max is above 0, or flat; see computeFare.
     * owner null lets any rider use it, otherwise only that user id. usedBy holds riders who
     * booked with it.
     */
    static final class Coupon {
        final String id, code, description, owner;
        final double percent, flat, max;
        final Set<String> usedBy = new HashSet<>();

        Coupon(String id, String code, String description, double percent, double flat, double max, String owner) {
            this.id = id;
            this.code = code;
            this.description = description;
            this.percent = percent;
            this.flat = flat;
            this.max = max;
            this.owner = owner;
        }
    }

    /**
     * cLat, cLng and radius describe the circle a free driver drives round; lat and lng are the
     * current spot. trip is set while the driver is busy, which hides them from nearestFree,
     * nearestdrivers and placeDrivers.
     */
    static final class Driver {
        final String id, firstName, lastName, mobile, cabNumber, cabModel;
        final Cab cab;
        double rating, lat, lng, bearing, cLat, cLng, radius = 500, angle;
        /**
         * Count behind rating for the running mean rateDriver keeps: 20 ratings at 4.8 and a new 5
         * give (4.8 * 20 + 5) / 21, about 4.81.
         */
        int ratings = 20;
        Trip trip;

        Driver(String id, String firstName, String lastName, Cab cab, String cabNumber, String cabModel, double rating) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            // Made from the id's characters after the first three, between a fixed prefix and
            // "00", so each seeded driver gets a distinct number.
            this.mobile = "+23480300" + id.substring(3) + "00";
            this.cab = cab;
            this.cabNumber = cabNumber;
            this.cabModel = cabModel;
            this.rating = rating;
        }

        String name() {
            return firstName + " " + lastName;
        }

        /** Free drivers circle around their centre; each call moves them about 40 m on. */
        void circle(double metres) {
            // The angle grows by metres / radius radians, an arc of that length. A degree of
            // latitude is taken as 111320 m, and longitude degrees shrink by cos of the centre's
            // latitude. Latitude follows cos and longitude sin, so angle 0 is due north of the
            // centre and a growing angle turns clockwise; bearing, the tangent, is the angle plus
            // 90 degrees. circle(0) only snaps the driver onto the circle after its centre or
            // radius changed.
            angle += metres / radius;
            lat = cLat + radius * Math.cos(angle) / 111320;
            lng = cLng + radius * Math.sin(angle) / (111320 * Math.cos(Math.toRadians(cLat)));
            bearing = (Math.toDegrees(angle) + 90) % 360;
        }

        void toward(double tLat, double tLng, double metres) {
            // Steps at most metres straight toward the target by scaling the lat and lng
            // differences; within reach it lands exactly on it. The bearing changes only while
            // more than 1 m away, so a driver standing at the target keeps its last heading.
            double d = Places.meters(lat, lng, tLat, tLng);
            if (d > 1)
                bearing = Places.bearing(lat, lng, tLat, tLng);
            double f = d <= metres ? 1 : metres / d;
            lat += (tLat - lat) * f;
            lng += (tLng - lng) * f;
        }
    }

    /** A trip; its status runs REQUESTED or SCHEDULED, then ARRIVING ... COMPLETED, or one of CANCELLED. */
    static final class Trip {
        final String id;
        final User user;
        final Cab cab;
        /**
         * Methods the rider allowed at booking; paymentOptions offers only these for the trip.
         */
        final Set<String> pay = new HashSet<>();
        final long created = System.currentTimeMillis();
        /**
         * Each entry is {Boolean fromRider, String text, Long millis}; chatHistory casts by these
         * positions.
         */
        final List<Object[]> chat = new ArrayList<>();
        String status, fromAddress, toAddress, riderName, riderMobile, cardHash, comment;
        /**
         * km, running, waitingCharge, discount, sms, total and includedAmount are set by
         * computeFare when the trip reaches STOPPED; includedAmount is an earlier trip's borrowed
         * fare added to this total.
         */
        double fromLat, fromLng, toLat, toLng, km, running, waitingCharge, discount, sms, total, includedAmount;
        /**
         * The paid parts add up to total once paid is true; rate 0 means not yet rated and tip 0
         * not yet tipped.
         */
        double paidCash, paidCard, paidWallet, paidBorrow, paidMileage, rate, tip;
        /**
         * Millisecond times, 0 until reached; computeFare derives whole minutes from their
         * differences.
         */
        long scheduled, acceptedAt, arrivedAt, startedAt, stoppedAt, completedAt;
        int waitMin, runMin;
        boolean paid, borrowRepaid;
        Driver driver;
        Coupon coupon;
        /**
         * The earlier trip whose unpaid borrow this trip pays off; paying this trip marks it
         * borrowRepaid.
         */
        Trip included;

        Trip(String id, User user, Cab cab) {
            this.id = id;
            this.user = user;
            this.cab = cab;
        }

        int step() {
            return STEPS.indexOf(status);
        }
    }

    /**
     * A support thread about one trip. messageId is the REPORTS position plus one, as text, or
     * null for free text; ticket(Trip, String) never matches null, so each free-text report opens
     * a new ticket.
     */
    static final class Ticket {
        final String id, messageId, subject;
        final User user;
        final Trip trip;
        final long created = System.currentTimeMillis();
        /**
         * Each entry is {Boolean fromCompany, String text, Long millis}; helpThreads reads the
         * last entry's time, which works because newTicket always adds a first message.
         */
        final List<Object[]> messages = new ArrayList<>();
        String status = "open";

        Ticket(String id, User user, Trip trip, String messageId, String subject) {
            this.id = id;
            this.user = user;
            this.trip = trip;
            this.messageId = messageId;
            this.subject = subject;
        }

        void add(boolean fromCompany, String text) {
            messages.add(new Object[]{fromCompany, text, System.currentTimeMillis()});
        }
    }

    /** A session token unknown to the server. */
    static final class Expired extends RuntimeException {
        /**
         * call() answers this with session_status false as well as status false, unlike other
         * failures.
         */
        Expired() {
            super("Your session has expired. Please log in again.");
        }
    }

    /** The parameters of one request: query, form or multipart fields and uploaded files. */
    static final class P {
        /**
         * Raw values; read them through s(), which trims and turns a missing key into "", so an
         * absent and a blank field are the same to has().
         */
        final Map<String, String> m = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String s(String k) {
            String v = m.get(k);
            return v == null ? "" : v.trim();
        }

        boolean has(String k) {
            return !s(k).isEmpty();
        }

        double d(String k) {
            // A missing or blank key fails here too, since "" does not parse; the message names
            // the key with underscores as spaces, e.g. "Invalid from latitude".
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid " + k.replace('_', ' '));
            }
        }

        double d(String k, double def) {
            // The default is used only when the key is absent or blank; a present but bad value
            // still throws.
            return has(k) ? d(k) : def;
        }

        int i(String k, int def) {
            // The cast truncates toward zero: "2.9" gives 2.
            return (int) d(k, def);
        }
    }

    /**
     * base prefixes every image URL; appKey is the key that the paths used before sign-in must
     * send.
     */
    final String base, appKey;
    /**
     * Asked by charge and chargeSavedCard; its decide returns null to approve, else the decline
     * text.
     */
    CardGateway gateway = CardGateway.DECLINE_ALL;
    /**
     * How long sendTripRequest holds a request waiting for a driver, in milliseconds: two minutes.
     */
    long requestWait = 120000;
    /**
     * Id of the trip most recently made by book or reRequestTrip.
     */
    String lastTripId;
    private final Random random = new Random();
    /**
     * One counter behind every generated id (users, OTPs, trips, places, coupons, tickets, charge
     * references), so ids of different kinds never repeat; the first is 1001.
     */
    private int seq = 1000;
    /**
     * tokens maps a session token to its user. After sign-in the token travels in the appkey
     * field, the same field that carries the app key before it; login keeps at most one token per
     * user.
     */
    final Map<String, User> users = new LinkedHashMap<>(), tokens = new HashMap<>();
    /**
     * otps is keyed by OTP id; sms keeps only the last code sent to each mobile, which is what
     * lastOtp reads.
     */
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, String> sms = new HashMap<>();
    final Map<String, Trip> trips = new LinkedHashMap<>();
    final Map<String, Ticket> tickets = new LinkedHashMap<>();
    final List<Driver> drivers = new ArrayList<>();
    final List<Coupon> coupons = new ArrayList<>();
    /**
     * Push payloads queued per device token; takePushes removes a token's whole queue.
     */
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    /**
     * Approved charges by reference; saveCard and addMoney mark an entry card_saved or funded, so
     * one reference serves each use once.
     */
    final Map<String, Map<String, String>> charges = new HashMap<>();
    /**
     * Uploaded pictures by the stored file name that photoUrl points to.
     */
    final Map<String, byte[]> images = new HashMap<>();
    /** Values tests set for keys of a path's answers, by path and key. */
    final Map<String, Map<String, String>> fields = new HashMap<>();

    Backend(String base, String appKey) {
        this.base = base;
        this.appKey = appKey;
        drivers.add(new Driver("DRV101", "Chinedu", "Okafor", CABS[0], "LSR 214 KJ", "Kia Picanto", 4.8));
        drivers.add(new Driver("DRV102", "Bola", "Adeyemi", CABS[0], "KJA 552 AB", "Hyundai i10", 4.6));
        drivers.add(new Driver("DRV103", "Emeka", "Nwosu", CABS[1], "EKY 731 LA", "Toyota Camry", 4.9));
        drivers.add(new Driver("DRV104", "Funke", "Bakare", CABS[1], "APP 118 XA", "Honda Accord", 4.7));
        drivers.add(new Driver("DRV105", "Tunde", "Lawal", CABS[2], "LND 409 FE", "Toyota Highlander", 4.8));
        drivers.add(new Driver("DRV106", "Ngozi", "Eze", CABS[2], "FKJ 623 GH", "Lexus RX 350", 4.9));
        // Drivers start with centre 0,0, far more than 4 km from this point, so placeDrivers gives
        // every one of them a circle round it.
        placeDrivers(6.6018, 3.3515);
        // Both seeded coupons have no owner, so every rider may use each once.
        coupons.add(new Coupon("C1", "RIDE10", "10% off your trip, up to \u20A6500", 10, 0, 500, null));
        coupons.add(new Coupon("C2", "SAVE200", "\u20A6200 off your trip", 0, 200, 0, null));
    }

    // ---------------------------------------------------------------- dispatch

    /** The answer for one path, or null for a path the stand-in does not serve. */
    Map<String, Object> call(String path, P p) {
        try {
            Map<String, Object> r = route(path, p);
            // route gives null for a path it does not know; under /android/ that becomes an error
            // answer, elsewhere the null goes back to the caller as a path not served.
            if (r == null && path.startsWith("/android/"))
                return obj("status", false, "message", "Unknown path " + path);
            // Overrides apply after the answer is built, at any depth; a null answer passes
            // through setFields unchanged.
            if (fields.containsKey(path))
                setFields(r, fields.get(path));
            return r;
        } catch (Expired e) {
            return obj("status", false, "session_status", false, "message", e.getMessage());
        } catch (IllegalArgumentException | IllegalStateException e) {
            return obj("status", false, "message", e.getMessage());
        }
    }

    /** Puts the values set for a path in place of those of the same keys, wherever they occur in its answer. */
    @SuppressWarnings("unchecked")
    static void setFields(Object answer, Map<String, String> values) {
        // A key found in values replaces the whole value under it, even a nested object, and the
        // search does not go inside a replaced value; the new value is always a string. For
        // example {"total_fare": "0"} on a trackTrip answer changes data.total_fare and
        // data.trip_details.total_fare alike.
        if (answer instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) answer).entrySet())
                if (values.containsKey(e.getKey()))
                    e.setValue(values.get(e.getKey()));
                else
                    setFields(e.getValue(), values);
        } else if (answer instanceof List) {
            // Lists are searched item by item, so every trip row in a history answer gets the
            // override.
            for (Object item : (List<Object>) answer)
                setFields(item, values);
        }
    }

    private Map<String, Object> route(String path, P p) {
        // Paths must match exactly; several app paths share a handler, e.g. resend and voice OTP
        // differ only in whether a new code is drawn, and both chat paths give the same history.
        switch (path) {
            case "/android/Passenger/send_login_otp": return sendLoginOtp(p);
            case "/android/Passenger/resend_login_otp": return resendOtp(p, true);
            case "/android/Passenger/send_login_otp_voice": return resendOtp(p, false);
            case "/android/Passenger/verify_login_otp": return verifyLoginOtp(p);
            case "/android/Passenger/verify_login_password": return verifyLoginPassword(p);
            case "/android/Passenger/request_forgot_password_otp": return forgotPasswordOtp(p);
            case "/android/Passenger/request_reset_password": return resetForgottenPassword(p);
            case "/android/Passenger/check_social_media_login": return socialLogin(p);
            // Terms are shown before sign-in, so only the app key is checked.
            case "/android/Passenger/termsandconditions": preLogin(p); return ok("data", obj("content", TERMS));
            case "/android/Passenger/register_user_new": return register(p);
            case "/android/Passenger/updategcmid": return updateDevice(p);
            case "/android/Passenger/get_saved_places": return ok("data", places(session(p)));
            case "/android/Passenger/add_saved_place": return addSavedPlace(p);
            case "/android/Passenger/delete_saved_place": return deleteSavedPlace(p);
            case "/android/Passenger/nearestdrivers": return nearestDrivers(p);
            case "/android/Passenger/recover_active_trip": return recoverActiveTrip(p);
            case "/android/Passenger/trackTripAgain": return trackTripAgain(p);
            case "/android/Passenger/getquote": return quote(p);
            case "/android/Passenger/getCabs": return cabs(p);
            case "/android/Passenger/payment_options": return paymentOptions(p);
            case "/android/Passenger/get_my_coupons": return myCoupons(p);
            case "/android/Passenger/readyeem": return redeem(p);
            case "/android/Passenger/bookjourney": return book(p, false);
            case "/android/Passenger/futurebooking": return book(p, true);
            case "/android/Passenger/send_trip_request": return sendTripRequest(p);
            case "/android/Passenger/assignmydriver": return assignMyDriver(p);
            case "/android/Passenger/instant_request_cancel": return instantRequestCancel(p);
            case "/android/Passenger/re_request_trip": return reRequestTrip(p);
            case "/android/Passenger/get_recent_destinations": return recentDestinations(p);
            case "/android/Passenger/track_trip": return trackTrip(p);
            case "/android/Passenger/tripcancel": return tripCancel(p);
            case "/android/Passenger/change_destination": return changeDestination(p);
            case "/android/Passenger/get_trip_fare": return liveFare(p);
            case "/android/Passenger/trip_chat_history":
            case "/android/Passenger/get_chat_history": return chatHistory(p);
            case "/android/Passenger/send_msg_to_driver": return sendToDriver(p);
            case "/android/Passenger/setlocation": return setLocation(p);
            case "/android/Passenger/getCanceledTripDetails": return cancelledTripDetails(p);
            case "/android/Passenger/select_pay_methods": return selectPayMethods(p);
            case "/android/Passenger/ratedriver": return rateDriver(p);
            case "/android/Passenger/showbalance": return ok("data", money(session(p).wallet));
            case "/android/Passenger/tip_to_driver": return tip(p);
            case "/android/Passenger/ewallet_history": return walletHistory(p);
            case "/android/Passenger/borrow_ride_history": return tripList(p, "borrow");
            case "/android/Passenger/triphistory": return tripList(p, "past");
            case "/android/Passenger/bookhistory": return bookHistory(p);
            case "/android/Passenger/get_report_messages": return reportMessages(p);
            case "/android/Passenger/send_incident_report": return incidentReport(p);
            case "/android/Passenger/start_new_support_thread": return startThread(p);
            case "/android/Passenger/get_thread_chats": return threadChats(p);
            case "/android/Passenger/message_to_support_thread": return messageThread(p);
            case "/android/Passenger/get_help_threads": return helpThreads(p);
            case "/android/Passenger/updateprofile": return updateProfile(p);
            case "/android/Passenger/change_profile_pic": return changePicture(p);
            case "/android/Passenger/reset_password": return changePassword(p);
            case "/android/Passenger/get_favourite_locations": return favourites(p);
            case "/android/Passenger/update_favourite_locations": return updateFavourite(p);
            case "/android/Passenger/get_favourite_driver_details": return favouriteDrivers(p);
            // session(p) here only rejects a missing session; its user is not needed.
            case "/android/Passenger/aboutus": session(p); return ok("data", obj("content", ABOUT, "contact", SUPPORT_PHONE));
            case "/android/Payment/get_card": return getCard(p);
            case "/android/Payment/pay_stack_delete_card": return deleteCard(p);
            case "/android/Payment/borrow_repay": return borrowRepay(p);
            case "/android/Payment/save_card": return saveCard(p);
            case "/android/Payment/add_money": return addMoney(p);
            // The card gateway's own charge endpoints: no app key or session is checked, only the
            // card fields.
            case "/charge":
            case "/v3/charges": return charge(p);
            // The paths below play the SMS gateway, driver app, dispatcher, push service, support
            // staff and operator; none of them needs a session.
            case "/sms/last_otp": return ok("mobile", mobile(p.s("mobile")), "otp", lastOtp(p.s("mobile")));
            case "/driver/accept": return ok("driver_id", driverAccept(p.s("trip_id")));
            // The answer echoes the requested status in upper case; driverStatus has already
            // failed through check() if the move was not allowed.
            case "/driver/status": driverStatus(p.s("trip_id"), p.s("status")); return ok("trip_status", p.s("status").toUpperCase(Locale.ROOT));
            case "/driver/cancel": driverCancel(p.s("trip_id")); return ok("trip_status", "CANCELLED");
            case "/driver/chat": driverChat(p.s("trip_id"), p.s("message")); return ok();
            case "/driver/begin_trip": beginFutureTrip(p.s("trip_id")); return ok("trip_status", "ARRIVING");
            case "/push/take": return ok("data", takePushes(p.s("device_token")));
            case "/support/reply": supportReply(p.s("thread_id"), p.s("message")); return ok();
            case "/admin/notify": adminNotify(p.s("mobile"), p.s("message")); return ok();
            case "/admin/coupon": return ok("coupon_id", couponNotify(p.s("mobile"), p.s("code"), p.s("description"), p.d("amount")));
            // The Google web API paths answer in those services' JSON shape with their own status
            // field, not ok().
            case "/maps/api/geocode/json": return geocode(p);
            case "/maps/api/directions/json": return directions(p);
            case "/maps/api/place/autocomplete/json":
            case "/places/autocomplete": return autocomplete(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> ok(Object... kv) {
        // kv entries are put after status, so a repeated "status" key would replace it.
        Map<String, Object> r = obj("status", true);
        r.putAll(obj(kv));
        return r;
    }

    static void check(boolean condition, String message) {
        // The one way handlers reject input: call() turns the exception into status false with
        // this message.
        if (!condition)
            throw new IllegalArgumentException(message);
    }

    String next() {
        // Pre-increment, so the first id is 1001.
        return String.valueOf(++seq);
    }

    static String fmt(long time, String pattern) {
        // A new formatter each call, in the JVM's default time zone.
        return new SimpleDateFormat(pattern, Locale.US).format(time);
    }

    static long parse(String text, String pattern) {
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field rolls over instead
            // of failing, and text after the pattern is ignored.
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date " + text);
        }
    }

    /** Whole naira without decimals, else two decimals: 1500, 1499.5 gives "1499.50". */
    static String money(double v) {
        // Rounds to cents first, so 1499.996 becomes 1500 and prints "1500"; negative values print
        // with their sign.
        double r = Math.round(v * 100) / 100.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.format(Locale.US, "%.2f", r);
    }

    static String coord(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    static String one(double v) {
        return String.format(Locale.US, "%.1f", v);
    }

    static String two(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static String eta(double metres) {
        // Assumes 420 m a minute, about 25 km/h, and never shows less than 1 min: 1000 m gives
        // ceil(2.38) = 3 min.
        return Math.max(1, (int) Math.ceil(metres / 420)) + " min";
    }

    /** A mobile as stored: "+" and digits only, e.g. "+234 801-234" gives "+234801234". */
    static String mobile(String text) {
        // Input with no digits gives "", which sendLoginOtp rejects and updateProfile takes as
        // unchanged; a leading 0 is kept, so "0801" gives "+0801".
        String digits = text.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? "" : "+" + digits;
    }

    static Map<String, String> strings(String... kv) {
        // Keeps the order given, so push payloads list their keys as written.
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    void preLogin(P p) {
        // Paths used before sign-in compare appkey with the app's key; signed-in paths look appkey
        // up in tokens instead.
        check(appKey.equals(p.s("appkey")), "Invalid app key");
    }

    User session(P p) {
        // Handlers call this before changing any state, so a missing or stale token ends the
        // request with Expired.
        User u = tokens.get(p.s("appkey"));
        if (u == null)
            throw new Expired();
        // The app sends the rider's chosen language with each request.
        if (p.has("language_name"))
            u.language = p.s("language_name");
        return u;
    }

    String login(User u) {
        // Signing in again drops the user's older token, so a session on another device expires.
        tokens.values().removeIf(x -> x == u);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    User byMobile(String mobile) {
        // Only the argument is normalised here; stored mobiles already are. Unregistered users are
        // skipped.
        for (User u : users.values())
            if (u.registered && u.mobile.equals(mobile(mobile)))
                return u;
        return null;
    }

    Trip trip(String id, User u) {
        // u null skips the owner check, as the control paths do; a trip of another rider reads as
        // not found.
        Trip t = trips.get(id);
        check(t != null && (u == null || t.user == u), "Trip not found");
        return t;
    }

    Cab cab(String id) {
        for (Cab c : CABS)
            if (c.id.equals(id))
                return c;
        return null;
    }

    Map<String, Object> session(User u) {
        // The profile block many sign-in answers share; unlike session(P) it only builds a map and
        // checks nothing.
        return obj("user_id", u.id, "mobile", u.mobile, "full_name", u.fullName(), "first_name", u.firstName,
                "last_name", u.lastName, "email", u.email, "gender", u.gender, "image", photoUrl(u.photo),
                "referral_code", u.referralCode, "wallet_balance", money(u.wallet), "rating", one(u.rating),
                "join_date", fmt(u.joined, "yyyy-MM-dd"), "account_type", u.accountType);
    }

    String photoUrl(String name) {
        // A picture given as a full http address, as from Facebook, is kept as is; a stored name,
        // or avatar.png for none, maps into the server's faces folder.
        if (name != null && name.startsWith("http"))
            return name;
        return base + "/public_html/images/faces/" + (name == null ? "avatar.png" : name);
    }

    String store(String name, byte[] bytes) {
        // Keeps only letters, digits, dot, underscore and dash; a name left empty becomes "photo"
        // plus a new id plus ".jpg". A later upload under the same name replaces the stored bytes.
        name = name.replaceAll("[^A-Za-z0-9._-]", "");
        if (name.isEmpty())
            name = "photo" + next() + ".jpg";
        images.put(name, bytes);
        return name;
    }

    void push(User u, String... kv) {
        // Nothing is queued while the user has no device token, e.g. after updategcmid with
        // "reset"; such pushes are dropped.
        if (u.deviceToken != null)
            pushes.computeIfAbsent(u.deviceToken, k -> new ArrayList<>()).add(strings(kv));
    }

    void credit(User u, double amount, String text) {
        // The ledger entry is what walletHistory lists, so wallet changes should go through here.
        u.wallet += amount;
        u.ledger.add(new Entry(text, amount));
    }

    /** Asks the gateway to charge the rider's saved card; returns null when approved, else the decline. */
    String chargeSavedCard(User u, double amount, String purpose) {
        // The authorization code saved from a charge identifies the card to the gateway; the
        // amount is sent as money() text.
        if (u.cardHash == null)
            return "Please add a card first";
        return gateway.decide(strings("authorization_code", u.cardAuth, "email", u.email, "amount", money(amount), "purpose", purpose));
    }

    /** The rider's earlier trip whose borrowed part is still unpaid, if any. */
    Trip owedBorrow(User u) {
        // First match in insertion order. book and selectPayMethods refuse new borrowing while
        // another trip's borrow is owed, except when it is paid off inside the same trip.
        for (Trip t : trips.values())
            if (t.user == u && t.paidBorrow > 0 && !t.borrowRepaid)
                return t;
        return null;
    }

    Trip active(User u) {
        Trip found = null;
        // The last trip in insertion order that is accepted and not yet completed (step 0 to 4);
        // REQUESTED and SCHEDULED trips give -1 and do not count.
        for (Trip t : trips.values())
            if (t.user == u && t.step() >= 0 && t.step() < 5)
                found = t;
        return found;
    }

    // ---------------------------------------------------------------- sign-in and registration

    Otp newOtp(String mobile, String kind) {
        Otp o = new Otp(next(), mobile, kind);
        // A four-digit code from 1000 to 9999. sms keeps only the newest code per mobile, while
        // older Otp records stay valid under their own ids.
        o.code = String.valueOf(1000 + random.nextInt(9000));
        otps.put(o.id, o);
        sms.put(mobile, o.code);
        return o;
    }

    Map<String, Object> sendLoginOtp(P p) {
        preLogin(p);
        String mobile = mobile(p.s("mobile"));
        // The normalised form must be + followed by 10 to 15 digits.
        check(mobile.matches("\\+\\d{10,15}"), "Please enter a valid mobile number");
        User known = byMobile(mobile);
        // A Facebook account has no password: it signs in with the OTP (verify_login_otp answers register_status true).
        if (known != null && !known.password.isEmpty())
            return ok("user_exist", true, "message", "This mobile number is registered", "data", obj("mobile", mobile));
        // New and unregistered numbers get a login OTP; a registered number with a password is
        // told to use the password instead and gets no OTP.
        Otp o = newOtp(mobile, "login");
        return ok("user_exist", false, "message", "An OTP has been sent to " + mobile, "data", obj("otp_id", o.id, "mobile", mobile));
    }

    Map<String, Object> resendOtp(P p, boolean newCode) {
        preLogin(p);
        Otp o = otps.get(p.s("otp_id"));
        check(o != null, "This OTP request has expired. Please start again.");
        // Only the SMS resend draws a new code; the voice path sends the same code again.
        if (newCode)
            o.code = String.valueOf(1000 + random.nextInt(9000));
        sms.put(o.mobile, o.code);
        return ok("message", newCode ? "Otp has been sent" : "You will receive a call with your OTP shortly");
    }

    Map<String, Object> verifyLoginOtp(P p) {
        preLogin(p);
        Otp o = otps.get(p.s("otp_id"));
        // An unknown id, the wrong kind and a wrong code all give the same message.
        check(o != null && o.kind.equals("login") && o.code.equals(p.s("otp")), "The OTP you entered is incorrect");
        User u = byMobile(o.mobile);
        // A registered owner of the number signs straight in with a new session token.
        if (u != null) {
            Map<String, Object> data = session(u);
            data.put("register_status", true);
            return ok("message", "Logged in", "data", data, "token", login(u));
        }
        // Reuses a half-registered user with this mobile, so repeated verification does not add
        // users; if there were several, the last in order wins.
        for (User x : users.values())
            if (!x.registered && x.mobile.equals(o.mobile))
                u = x;
        if (u == null) {
            u = new User(next());
            u.mobile = o.mobile;
            users.put(u.id, u);
        }
        // Remembered until register decides; "token" here is the Facebook token matched later by
        // socialLogin, not a session token.
        u.accountType = p.s("account_type").equals("facebook") ? "facebook" : "normal";
        u.fbId = p.has("token") ? p.s("token") : null;
        return ok("message", "Mobile number verified", "data", obj("register_status", false, "user_id", u.id, "mobile", u.mobile));
    }

    Map<String, Object> verifyLoginPassword(P p) {
        preLogin(p);
        User u = byMobile(p.s("mobile"));
        check(u != null, "This mobile number is not registered");
        // Without this check an empty password field would equal the empty password of a Facebook
        // account and sign it in.
        check(!u.password.isEmpty(), "This account signs in with Facebook");
        check(u.password.equals(p.s("password")), "The password you entered is incorrect");
        return ok("message", "Logged in", "data", session(u), "token", login(u), "referral_msg",
                "Ride with me! Sign up with my referral code " + u.referralCode + " and get a discount on your first trip.");
    }

    Map<String, Object> forgotPasswordOtp(P p) {
        preLogin(p);
        User u = byMobile(p.s("mobile"));
        check(u != null, "This mobile number is not registered");
        return ok("message", "An OTP has been sent to " + u.mobile, "data", obj("otp_id", newOtp(u.mobile, "reset").id));
    }

    Map<String, Object> resetForgottenPassword(P p) {
        preLogin(p);
        Otp o = otps.get(p.s("otp_id"));
        check(o != null && o.kind.equals("reset") && o.code.equals(p.s("otp")), "The OTP you entered is incorrect");
        check(p.s("password").length() >= 6, "The password must have at least 6 characters");
        User u = byMobile(o.mobile);
        u.password = p.s("password");
        // The OTP is used up and every session of the user ends, so signed-in devices must sign in
        // again.
        otps.remove(o.id);
        tokens.values().removeIf(x -> x == u);
        return ok("message", "Your password has been reset. Please log in with your new password.");
    }

    Map<String, Object> socialLogin(P p) {
        preLogin(p);
        check(p.has("token"), "Facebook login failed");
        // Matches the Facebook token stored at OTP verification; no match tells the app the rider
        // must register.
        for (User u : users.values())
            if (u.registered && p.s("token").equals(u.fbId))
                return ok("data", obj("register_status", true, "user_details", session(u)), "token", login(u));
        return ok("data", obj("register_status", false));
    }

    Map<String, Object> register(P p) {
        preLogin(p);
        User u = users.get(p.s("user_id"));
        // user_id comes from verifyLoginOtp; an unknown or already registered id is refused.
        check(u != null && !u.registered, "Please verify your mobile number first");
        check(p.has("first_name"), "Please enter your first name");
        String mail = p.s("mail");
        check(mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Please enter a valid email address");
        // The email must be unique among registered users, ignoring case.
        for (User x : users.values())
            check(!(x.registered && x.email.equalsIgnoreCase(mail)), "This email address is already registered");
        boolean facebook = p.s("account_type").equals("facebook");
        // Facebook accounts need no password; their password is stored empty below.
        check(facebook || p.s("password").length() >= 6, "The password must have at least 6 characters");
        User referrer = null;
        // A given referral code must match a registered user's code, ignoring case; if several
        // matched, the last one would win.
        if (p.has("referral_code")) {
            for (User x : users.values())
                if (x.registered && x.referralCode.equalsIgnoreCase(p.s("referral_code")))
                    referrer = x;
            check(referrer != null, "The referral code is not valid");
        }
        u.firstName = p.s("first_name");
        u.middleName = p.s("middle_name");
        u.lastName = p.s("last_name");
        u.email = mail;
        u.gender = p.s("gender");
        u.accountType = facebook ? "facebook" : "normal";
        u.password = facebook ? "" : p.s("password");
        // An uploaded picture wins; otherwise a Facebook account may pass its picture address in
        // profile_pic_name.
        if (p.files.containsKey("profile_pic"))
            u.photo = store(p.s("profile_pic_name"), p.files.get("profile_pic"));
        else if (facebook && p.s("profile_pic_name").startsWith("http"))
            u.photo = p.s("profile_pic_name");
        // First four letters of the first name, padded with X and upper-cased, then the user id:
        // first name "Jo" with id 1005 gives "JOXX1005".
        u.referralCode = (u.firstName.replaceAll("[^A-Za-z]", "") + "XXXX").substring(0, 4).toUpperCase(Locale.ROOT) + u.id;
        u.registered = true;
        // The referrer gets 500 naira into their wallet through credit, so it shows in their
        // wallet history.
        if (referrer != null)
            credit(referrer, 500, "Referral bonus: " + u.fullName() + " joined");
        // Every new rider gets an own WELCOME coupon, 50% capped at 1000; since owner is set,
        // redeem picks this rider's among the many with that code.
        Coupon welcome = new Coupon("C" + next(), "WELCOME", "50% off your first trip, up to \u20A61000", 50, 0, 1000, u.id);
        coupons.add(welcome);
        return ok("message", "Welcome, " + u.firstName + "!", "data", session(u), "token", login(u),
                "coupon_text_line1", "Use code WELCOME", "coupon_text_line2", welcome.description);
    }

    Map<String, Object> updateDevice(P p) {
        User u = session(p);
        String id = p.s("gcm_id");
        // An empty id or "reset" clears the device token, which stops push() queuing for this
        // rider.
        u.deviceToken = id.isEmpty() || id.equals("reset") ? null : id;
        // A reset comes from signing out: the device no longer holds a session to refresh.
        if (id.equals("reset"))
            return ok("message", "Device removed");
        return ok("message", "Device updated", "user_data", session(u));
    }

    // ---------------------------------------------------------------- places

    Map<String, Object> places(User u) {
        // home and work go under their type names as single objects, saved places into a list; an
        // absent home or work key means none saved.
        Map<String, Object> data = obj();
        List<Object> saved = arr();
        for (Spot s : u.places) {
            // A place saved without a position answers empty coordinates.
            Map<String, Object> m = obj("id", s.id, "title", s.title, "address", s.address, "latitude", Double.isNaN(s.lat) ? "" : coord(s.lat),
                    "longitude", Double.isNaN(s.lng) ? "" : coord(s.lng));
            // Types other than "saved" are only home and work, which addSavedPlace enforces.
            if (s.type.equals("saved"))
                saved.add(m);
            else
                data.put(s.type, m);
        }
        data.put("saved", saved);
        return data;
    }

    Map<String, Object> addSavedPlace(P p) {
        User u = session(p);
        String type = p.s("type");
        check(List.of("home", "work", "saved").contains(type), "Unknown place type");
        check(p.has("address"), "The address of this place is missing");
        check(!type.equals("saved") || p.has("title"), "Please enter a name for this place");
        // Coordinates are optional: absent ones are stored as NaN, which places() turns into empty
        // strings.
        Spot s = new Spot(next(), type, p.s("title"), p.s("address"), p.d("latitude", Double.NaN), p.d("longitude", Double.NaN));
        // Home and work replace the one saved before; saved places accumulate.
        if (!type.equals("saved"))
            u.places.removeIf(x -> x.type.equals(type));
        u.places.add(s);
        return ok("message", "Place saved", "data", places(u));
    }

    Map<String, Object> deleteSavedPlace(P p) {
        User u = session(p);
        // removeIf gives false when no place had the id, which turns into "Place not found".
        check(u.places.removeIf(x -> x.id.equals(p.s("id"))), "Place not found");
        return ok("message", "Place removed", "data", places(u));
    }

    Map<String, Object> favourites(P p) {
        User u = session(p);
        List<Object> data = arr();
        for (Spot s : u.favourites)
            data.add(obj("id", s.id, "title", s.title, "date", fmt(s.time, "dd MMM yyyy"), "latitude", s.lat, "longitude", s.lng));
        return ok("limit", FAVOURITE_LIMIT, "data", data);
    }

    Map<String, Object> updateFavourite(P p) {
        User u = session(p);
        check(p.has("title"), "The address of this place is missing");
        double lat = p.d("latitude"), lng = p.d("longitude");
        String replace = p.s("replace");
        // replace empty or "0" adds a new favourite; any other value is the id of one to
        // overwrite, which keeps its id and gets a new date.
        if (replace.isEmpty() || replace.equals("0")) {
            check(u.favourites.size() < FAVOURITE_LIMIT, "You can keep up to " + FAVOURITE_LIMIT + " favourite places");
            u.favourites.add(new Spot(next(), "favourite", p.s("title"), p.s("title"), lat, lng));
        } else {
            Spot s = null;
            for (Spot x : u.favourites)
                if (x.id.equals(replace))
                    s = x;
            check(s != null, "Favourite place not found");
            // For favourites the title doubles as the address.
            s.title = s.address = p.s("title");
            s.lat = lat;
            s.lng = lng;
            s.time = System.currentTimeMillis();
        }
        return ok("message", "Favourite places updated");
    }

    Map<String, Object> recentDestinations(P p) {
        User u = session(p);
        List<Object> data = arr();
        Set<String> seen = new HashSet<>();
        List<Trip> list = new ArrayList<>(trips.values());
        Collections.reverse(list);
        // Newest trips first, each distinct address once, at most limit (5 by default); any trip
        // of the rider counts, whatever its status.
        for (Trip t : list)
            if (t.user == u && seen.add(t.toAddress) && data.size() < p.i("limit", 5))
                data.add(obj("address", t.toAddress, "latitude", t.toLat, "longitude", t.toLng));
        check(!data.isEmpty(), "No recent destinations");
        return ok("data", data);
    }

    // ---------------------------------------------------------------- drivers, quotes, booking

    /** Free drivers more than 4 km away are brought to circle the given point. */
    void placeDrivers(double lat, double lng) {
        for (int i = 0; i < drivers.size(); i++) {
            Driver d = drivers.get(i);
            // Busy drivers keep their circle. Each moved driver gets a radius and start angle from
            // its list position (350 m and 0 for the first, 570 m and 1.05 rad for the second, and
            // so on), so their circles do not overlap.
            if (d.trip == null && Places.meters(d.cLat, d.cLng, lat, lng) > 4000) {
                d.cLat = lat;
                d.cLng = lng;
                d.radius = 350 + 220 * i;
                d.angle = i * 1.05;
                // circle(0) puts the driver on the new circle without moving it along.
                d.circle(0);
            }
        }
    }

    Driver nearestFree(Cab cab, double lat, double lng) {
        Driver best = null;
        // cab null accepts any cab type; on a tie the earlier driver in the list stays.
        for (Driver d : drivers)
            if (d.trip == null && (cab == null || d.cab == cab)
                    && (best == null || Places.meters(lat, lng, d.lat, d.lng) < Places.meters(lat, lng, best.lat, best.lng)))
                best = d;
        return best;
    }

    Map<String, Object> nearestDrivers(P p) {
        User u = session(p);
        u.lastLat = p.d("latitude");
        u.lastLng = p.d("longitude");
        // Free drivers more than 4 km off are moved here first, before the 5 km filter below.
        placeDrivers(u.lastLat, u.lastLng);
        List<Object> data = arr();
        StringBuilder ids = new StringBuilder();
        for (Driver d : drivers) {
            if (d.trip != null)
                continue;
            // Each call moves every free driver 40 m along its circle, so successive answers show
            // them moving.
            d.circle(40);
            if (Places.meters(u.lastLat, u.lastLng, d.lat, d.lng) <= 5000) {
                data.add(obj("driver_id", d.id, "bearing", one(d.bearing), "latitude", d.lat, "longitude", d.lng, "cab_type", d.cab.id));
                ids.append(ids.length() == 0 ? "" : ",").append(d.id);
            }
        }
        check(!data.isEmpty(), "No cabs are available near you");
        return ok("data", data, "driver_ids", ids.toString());
    }

    static double estimate(Cab c, double km) {
        // Trip time is guessed from distance at 25 km/h, km / 25 * 60 minutes; the sum is rounded
        // to whole naira and never below min. See CABS for a worked value.
        return Math.round(Math.max(c.min, c.base + c.perKm * km + c.perMin * km / 25 * 60));
    }

    Map<String, Object> quote(P p) {
        User u = session(p);
        check(p.has("from_latitude") && p.has("from_longitude"), "Your pick-up location is not known yet");
        check(p.has("to_latitude") && p.has("to_longitude"), "Please choose a destination");
        double fLat = p.d("from_latitude"), fLng = p.d("from_longitude"), tLat = p.d("to_latitude"), tLng = p.d("to_longitude");
        // The same Places.meters distance computeFare uses, divided into km.
        double km = Places.meters(fLat, fLng, tLat, tLng) / 1000;
        // Points under 50 m apart are refused as the same place.
        check(km >= 0.05, "Please choose a destination away from your pick-up point");
        placeDrivers(fLat, fLng);
        List<Object> data = arr();
        for (Cab c : CABS) {
            // Each cab type's ETA comes from its nearest free driver; with none, ETA is "-" and
            // the cab position falls back to the pick-up point.
            Driver d = nearestFree(c, fLat, fLng);
            data.add(obj("cabtype", c.id, "cab_name", c.name, "image", base + "/public_html/images/cabs/" + c.name.toLowerCase(Locale.ROOT) + ".png",
                    "total_charge", money(estimate(c, km)), "ETA", d == null ? "-" : eta(Places.meters(fLat, fLng, d.lat, d.lng)),
                    "cab_latitude", coord(d == null ? fLat : d.lat), "cab_longitude", coord(d == null ? fLng : d.lng), "distance", two(km)));
        }
        // Only tells the rider an unpaid borrow will be added; computeFare adds it when the trip
        // stops.
        Trip owed = owedBorrow(u);
        return ok("data", data, "borrowed_trip_text", owed == null ? null
                : "The borrowed fare of \u20A6" + money(owed.paidBorrow) + " from trip " + owed.id + " will be added to this trip");
    }

    Map<String, Object> cabs(P p) {
        session(p);
        List<Object> data = arr();
        for (Cab c : CABS)
            data.add(obj("id", c.id, "cabtype", c.id, "type", c.name, "cab_name", c.name, "image", base + "/public_html/images/cabs/" + c.name.toLowerCase(Locale.ROOT) + ".png",
                    "base_fare", money(c.base), "price_per_km", money(c.perKm), "minimum_fare", money(c.min)));
        return ok("data", data);
    }

    boolean available(Coupon c, User u) {
        // Usable when it has no owner or belongs to this user, and the user has not booked with it
        // yet.
        return (c.owner == null || c.owner.equals(u.id)) && !c.usedBy.contains(u.id);
    }

    Map<String, Object> myCoupons(P p) {
        User u = session(p);
        List<Object> data = arr();
        for (Coupon c : coupons)
            if (available(c, u))
                data.add(obj("coupon_id", c.id, "coupon_code", c.code, "description", c.description));
        // An empty list is answered as a failure with this message, not as status true.
        check(!data.isEmpty(), "No coupons are available right now");
        return ok("data", data);
    }

    Map<String, Object> redeem(P p) {
        User u = session(p);
        check(p.has("coupon_code"), "Please enter a coupon code");
        Coupon found = null;
        // The owner filter picks this rider's own coupon among several with the same code; the
        // last match in list order wins.
        for (Coupon c : coupons)
            if (c.code.equalsIgnoreCase(p.s("coupon_code")) && (c.owner == null || c.owner.equals(u.id)))
                found = c;
        check(found != null, "This coupon code is not valid");
        // Redeeming only checks and returns the id; the coupon is used up when book is called with
        // that coupon_id.
        check(!found.usedBy.contains(u.id), "You have already used this coupon");
        return ok("message", "Coupon " + found.code + " applied: " + found.description, "data", obj("coupon_id", found.id));
    }

    Map<String, Object> book(P p, boolean later) {
        User u = session(p);
        Cab cab = cab(p.s("cabtype"));
        check(cab != null, "Please choose a cab type");
        // Only immediate bookings are refused while a trip is in progress; scheduled ones may be
        // added at any time.
        check(later || active(u) == null, "You already have a trip in progress");
        double fLat = p.d("from_latitude", 0), fLng = p.d("from_longitude", 0);
        // 0,0 is taken as no pick-up point yet.
        check(fLat != 0 || fLng != 0, "Please confirm your pick-up location");
        check(p.has("to_latitude") && p.has("to_longitude"), "Please choose a destination");
        // datetime is "yyyy-MM-dd HH:mm" in the JVM's default time zone and must lie in the
        // future.
        long when = later ? parse(p.s("datetime"), "yyyy-MM-dd HH:mm") : 0;
        check(!later || when > System.currentTimeMillis(), "Please choose a time in the future");
        Trip t = new Trip(next(), u, cab);
        // Each method sent as "1" is allowed for this trip; at least one is needed.
        for (String m : PAY)
            if (p.s(m).equals("1"))
                t.pay.add(m);
        check(!t.pay.isEmpty(), "Please choose a payment method");
        // Card payment needs a saved card, and borrowing an account limit above 0 with no other
        // borrow owed.
        check(!t.pay.contains("card") || u.cardHash != null, "Please add a card first");
        check(!t.pay.contains("borrow") || (u.borrowLimit > 0 && owedBorrow(u) == null), "Please repay your borrowed fare before borrowing again");
        // The coupon is marked used at booking; cancel() gives it back when the rider cancels, not
        // when the driver does.
        if (p.has("coupon_id")) {
            for (Coupon c : coupons)
                if (c.id.equals(p.s("coupon_id")) && available(c, u))
                    t.coupon = c;
            check(t.coupon != null, "This coupon cannot be used");
            t.coupon.usedBy.add(u.id);
        }
        t.fromLat = fLat;
        t.fromLng = fLng;
        t.toLat = p.d("to_latitude");
        t.toLng = p.d("to_longitude");
        // Addresses are fixed at booking; changeDestination recomputes the destination's.
        t.fromAddress = Places.addressOf(fLat, fLng);
        t.toAddress = Places.addressOf(t.toLat, t.toLng);
        t.km = Places.meters(fLat, fLng, t.toLat, t.toLng) / 1000;
        // A rider_name books for someone else, which adds THIRD_PARTY_CHARGE in computeFare.
        if (p.has("rider_name")) {
            t.riderName = p.s("rider_name");
            t.riderMobile = p.s("rider_mobile");
        }
        t.status = later ? "SCHEDULED" : "REQUESTED";
        // 0 for an immediate trip.
        t.scheduled = when;
        trips.put(t.id, t);
        lastTripId = t.id;
        // A scheduled trip waits for driverAccept or beginFutureTrip; no drivers are counted or
        // moved.
        if (later)
            return ok("message", "Your trip is booked for " + fmt(when, "dd MMM yyyy, hh:mm a"), "data", obj("trip_id", t.id));
        placeDrivers(fLat, fLng);
        // driver_count is the number of free drivers of the chosen type within 5 km after far ones
        // were moved in, sent as text.
        int count = 0;
        for (Driver d : drivers)
            if (d.trip == null && d.cab == cab && Places.meters(fLat, fLng, d.lat, d.lng) <= 5000)
                count++;
        return ok("message", "Looking for a driver", "data", obj("trip_id", t.id), "driver_count", String.valueOf(count));
    }

    /**
     * Holds the request until a driver accepts the trip, it is cancelled, or the wait ends. A
     * rider's cancel is answered a second before it: the cancel's own answer closes the app's
     * waiting screen.
     */
    Map<String, Object> sendTripRequest(P p) {
        Trip t = trips.get(p.s("trip_id"));
        // Checks the owner by user_id rather than a session token.
        check(t != null && t.user.id.equals(p.s("user_id")), "Trip not found");
        // wait() releases this Backend's lock, which callers hold, so other requests such as
        // /driver/accept or a cancel can run meanwhile; the loop re-checks the status after each
        // wake-up and stops at the deadline.
        long end = System.currentTimeMillis() + requestWait;
        try {
            while (t.status.equals("REQUESTED") && System.currentTimeMillis() < end)
                wait(Math.max(1, end - System.currentTimeMillis()));
            // Nothing in this class moves a trip out of REQUEST_CANCELLED, so for such a trip this
            // is a one-second pause with the lock released.
            long after = System.currentTimeMillis() + 1000;
            while (t.status.equals("REQUEST_CANCELLED") && System.currentTimeMillis() < after)
                wait(Math.max(1, after - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the flag is restored and the trip's current status
            // decides the answer.
            Thread.currentThread().interrupt();
        }
        // Any cancelled state, the driver's included, answers status false.
        check(!CANCELLED.contains(t.status), "Your request was cancelled");
        // Still REQUESTED means the wait ran out; the trip itself stays REQUESTED.
        if (t.status.equals("REQUESTED"))
            return ok("trip_accept", false, "message", "No driver accepted your request");
        // Otherwise a driver accepted and start() has set t.driver.
        return ok("trip_accept", true, "message", t.driver.name() + " accepted your request", "trip_id", t.id);
    }

    Map<String, Object> assignMyDriver(P p) {
        // Takes no session and assigns nobody: it only brings far free drivers to the pick-up;
        // driverAccept does the assigning.
        Trip t = trips.get(p.s("tripid"));
        check(t != null, "Trip not found");
        check(t.status.equals("REQUESTED"), "This trip is not waiting for a driver");
        placeDrivers(t.fromLat, t.fromLng);
        return ok("message", "Your request has been sent to nearby drivers");
    }

    Map<String, Object> instantRequestCancel(P p) {
        Trip t = trip(p.s("trip_id"), session(p));
        check(t.status.equals("REQUESTED"), "A driver has already accepted this trip");
        cancel(t, "REQUEST_CANCELLED");
        return ok("message", "Your request has been cancelled");
    }

    void cancel(Trip t, String status) {
        t.status = status;
        // The driver is freed only if it is still on this trip.
        if (t.driver != null && t.driver.trip == t)
            free(t.driver);
        // Rider cancels give the coupon back; after a driver's cancel it stays used, and
        // reRequestTrip carries it to the new trip.
        if (t.coupon != null && !status.equals("CANCELLED"))
            t.coupon.usedBy.remove(t.user.id);
    }

    void free(Driver d) {
        // The freed driver circles a 300 m ring centred where it stopped, placed at angle 0, so it
        // appears 300 m due north of that spot.
        d.trip = null;
        d.cLat = d.lat;
        d.cLng = d.lng;
        d.radius = 300;
        d.angle = 0;
        d.circle(0);
    }

    Map<String, Object> reRequestTrip(P p) {
        User u = session(p);
        Trip old = trip(p.s("unique_id"), u);
        // Only a trip the driver cancelled may be retried; the new trip copies route, payment
        // choices, coupon and third-party rider, but no schedule or driver.
        check(old.status.equals("CANCELLED"), "Only a trip cancelled by the driver can be requested again");
        check(active(u) == null, "You already have a trip in progress");
        Trip t = new Trip(next(), u, old.cab);
        t.pay.addAll(old.pay);
        t.coupon = old.coupon;
        t.fromLat = old.fromLat;
        t.fromLng = old.fromLng;
        t.toLat = old.toLat;
        t.toLng = old.toLng;
        t.fromAddress = old.fromAddress;
        t.toAddress = old.toAddress;
        t.km = old.km;
        t.riderName = old.riderName;
        t.riderMobile = old.riderMobile;
        t.status = "REQUESTED";
        trips.put(t.id, t);
        lastTripId = t.id;
        // data is the new trip id itself, not an object.
        return ok("message", "Looking for another driver", "data", t.id);
    }

    // ---------------------------------------------------------------- the trip

    Map<String, Object> driverDetails(Trip t) {
        Driver d = t.driver;
        return obj("first_name", d.firstName, "last_name", d.lastName, "mail", d.firstName.toLowerCase(Locale.ROOT) + "@drivers.example",
                "mobile", d.mobile, "image_name", photoUrl(d.id + ".png"), "rating", one(d.rating), "cab_number", d.cabNumber,
                "cab_type", d.cab.name, "cab_model", d.cabModel, "from_address", t.fromAddress, "dest_address", t.toAddress);
    }

    Map<String, Object> recoverActiveTrip(P p) {
        Trip t = active(session(p));
        // data is "" when there is no active trip.
        return ok("data", t == null ? "" : t.id);
    }

    Map<String, Object> trackTripAgain(P p) {
        Trip t = trip(p.s("uniqueid"), session(p));
        // The completion block is only built for COMPLETED trips, which always have a driver.
        boolean done = t.status.equals("COMPLETED");
        return ok("is_completed", done, "is_cancelled", CANCELLED.contains(t.status), "trip_status", t.status,
                "driver_details", t.driver == null ? null : driverDetails(t), "data", done ? completion(t) : null);
    }

    Map<String, Object> trackTrip(P p) {
        Trip t = trip(p.s("trip_id"), session(p));
        Driver d = t.driver;
        // Each poll moves the driver, 150 m toward the pick-up while arriving or 300 m toward the
        // destination while running; start() has set the driver for both states.
        if (t.status.equals("ARRIVING"))
            d.toward(t.fromLat, t.fromLng, 150);
        else if (t.status.equals("RUNNING"))
            d.toward(t.toLat, t.toLng, 300);
        Map<String, Object> r = ok("trip_status", t.status, "rider", t.riderName == null ? null : obj("name", t.riderName, "mobile", t.riderMobile));
        // The driver's position is sent only while the trip is accepted and not yet completed.
        if (d != null && t.step() >= 0 && t.step() < 5)
            r.put("drivar_location", obj("latitude", d.lat, "longitude", d.lng, "bearing", one(d.bearing)));
        if (t.status.equals("ARRIVING"))
            r.put("ETA", eta(Places.meters(d.lat, d.lng, t.fromLat, t.fromLng)));
        if (t.status.equals("RUNNING")) {
            r.put("ETA", eta(Places.meters(d.lat, d.lng, t.toLat, t.toLng)));
            r.put("trip_end_pt", obj("end_latitude", coord(t.toLat), "end_longitude", coord(t.toLng)));
        }
        // The fare block exists from STOPPED on, when driverStatus has run computeFare.
        if (t.status.equals("STOPPED"))
            r.put("trip_fares", fares(t));
        // The cash still due to the driver while the trip awaits cash payment.
        if (t.status.equals("PENDINGPAY") && t.paidCash > 0)
            r.put("pending_cash", money(t.paidCash));
        if (t.status.equals("COMPLETED"))
            r.put("data", completion(t));
        return r;
    }

    Map<String, Object> tripCancel(P p) {
        Trip t = trip(p.s("tripid"), session(p));
        // Cancelling is allowed until the trip starts; later states are refused.
        check(List.of("REQUESTED", "SCHEDULED", "ARRIVING", "WAITING").contains(t.status), "This trip can no longer be cancelled");
        cancel(t, "RIDER_CANCELLED");
        return ok("message", "Your trip has been cancelled");
    }

    Map<String, Object> changeDestination(P p) {
        Trip t = trip(p.s("trip_id"), session(p));
        // Allowed from ARRIVING through RUNNING.
        check(t.step() >= 0 && t.step() <= 2, "The destination can no longer be changed");
        t.toLat = p.d("dest_latitude");
        t.toLng = p.d("dest_longitude");
        t.toAddress = Places.addressOf(t.toLat, t.toLng);
        // km is refreshed for display; computeFare recomputes it from the destination at stop
        // anyway.
        t.km = Places.meters(t.fromLat, t.fromLng, t.toLat, t.toLng) / 1000;
        return ok("message", "Your destination has been changed", "data", t.status);
    }

    Map<String, Object> liveFare(P p) {
        Trip t = trip(p.s("trip_id"), session(p));
        check(t.status.equals("RUNNING"), "Live billing starts when your trip starts");
        // Straight-line distance from pick-up to the driver now, and whole minutes since start,
        // with no waiting, coupon or borrowed part, so it can differ from the final total. A Sedan
        // 3 km out after 10 min shows 600 + 360 + 150 = 1110.
        double km = Places.meters(t.fromLat, t.fromLng, t.driver.lat, t.driver.lng) / 1000;
        long min = (System.currentTimeMillis() - t.startedAt) / 60000;
        double fare = Math.round(Math.max(t.cab.min, t.cab.base + t.cab.perKm * km + t.cab.perMin * min));
        return ok("data", obj("fare", money(fare), "distance", String.format(Locale.US, "%.3f", km)));
    }

    Map<String, Object> chatHistory(P p) {
        Trip t = trip(p.s("trip_id"), session(p));
        List<Object> data = arr();
        for (Object[] c : t.chat) {
            boolean rider = (Boolean) c[0];
            // Rider lines show passenger_id "0"; driver lines read t.driver, which is set whenever
            // driverChat added one.
            data.add(obj("message", c[1], "date_time", fmt((Long) c[2], DT), "passenger_id", rider ? "0" : t.driver.id,
                    "usertype", rider ? "passenger" : "driver"));
        }
        return ok("driver_name", t.driver == null ? null : t.driver.name(), "data", data);
    }

    Map<String, Object> sendToDriver(P p) {
        Trip t = trip(p.s("trip_id"), session(p));
        // Chat is open from ARRIVING through RUNNING.
        check(t.driver != null && t.step() >= 0 && t.step() <= 2, "You can chat with your driver only during a trip");
        check(p.has("msg"), "Please type a message");
        t.chat.add(new Object[]{true, p.s("msg"), System.currentTimeMillis()});
        return ok("message", "Message sent");
    }

    Map<String, Object> setLocation(P p) {
        User u = session(p);
        // Missing coordinates keep the last known ones.
        u.lastLat = p.d("latitude", u.lastLat);
        u.lastLng = p.d("longitude", u.lastLng);
        // Status "1" marks the rider offline; any other value clears it.
        u.offline = p.s("status").equals("1");
        return ok("message", "Location updated");
    }

    Map<String, Object> cancelledTripDetails(P p) {
        Trip t = trip(p.s("uniqueid"), session(p));
        // A completed trip gets the full completion block instead of the cancelled row.
        if (t.status.equals("COMPLETED"))
            return ok("type", "complete", "data", completion(t));
        return ok("type", "cancelled", "message", t.status.equals("CANCELLED") ? "Your driver cancelled this trip" : "This trip was cancelled",
                "data", historyRow(t));
    }

    // ---------------------------------------------------------------- fares and payment

    void computeFare(Trip t) {
        Cab c = t.cab;
        // Recomputed from the final destination, so a changed destination counts.
        t.km = Places.meters(t.fromLat, t.fromLng, t.toLat, t.toLng) / 1000;
        // Whole minutes, truncated: 9 min 59 s counts as 9.
        t.runMin = (int) ((t.stoppedAt - t.startedAt) / 60000);
        // Waiting runs from the driver's arrival to the start of the trip.
        t.waitMin = (int) ((t.startedAt - t.arrivedAt) / 60000);
        t.running = Math.round(c.base + c.perKm * t.km + c.perMin * t.runMin);
        // Example: 7 minutes waiting gives (7 - 3) * 20 = 80.
        t.waitingCharge = Math.max(0, t.waitMin - FREE_WAITING) * WAITING_RATE;
        // The floor applies to running plus waiting, before any discount.
        double fare = Math.max(c.min, t.running + t.waitingCharge);
        Coupon cp = t.coupon;
        // Percent coupons take fare * percent / 100, capped by max when max is above 0; flat ones
        // take flat, capped likewise; never more than the fare. RIDE10 on a 6000 fare gives
        // min(500, 600) = 500, SAVE200 gives 200.
        if (cp != null)
            t.discount = Math.min(fare, Math.round(Math.min(cp.max > 0 ? cp.max : fare, cp.percent > 0 ? fare * cp.percent / 100 : cp.flat)));
        // Booking for another rider adds THIRD_PARTY_CHARGE.
        t.sms = t.riderName != null ? THIRD_PARTY_CHARGE : 0;
        Trip owed = owedBorrow(t.user);
        // Another trip's unpaid borrow is folded into this total; paying this trip then marks that
        // one repaid.
        if (owed != null && owed != t) {
            t.included = owed;
            t.includedAmount = owed.paidBorrow;
        }
        // Example: fare 1200, discount 120, third-party 50, borrowed 300 gives 1430.
        t.total = fare - t.discount + t.sms + t.includedAmount;
    }

    Map<String, Object> fares(Trip t) {
        return obj("total_charge", money(t.total), "minimum_charge", money(t.cab.min), "running_charge", money(t.running),
                "waiting_charge", money(t.waitingCharge), "total_waiting", String.valueOf(t.waitMin), "discount", money(t.discount),
                "promo_cash_back", "0", "toll_charge", "0", "distance", two(t.km), "borrowed_fare", money(t.includedAmount),
                "third_party_additional_charge", money(t.sms));
    }

    static String payMethod(Trip t) {
        // Mileage counts as wallet here. Card with borrow gives "BorrowCard", cash with wallet
        // "CashEwallet", and cash with card alone "Card".
        boolean cash = t.paidCash > 0, card = t.paidCard > 0, wallet = t.paidWallet > 0 || t.paidMileage > 0, borrow = t.paidBorrow > 0;
        if (card && wallet && borrow)
            return "CardEwalletBorrow";
        if (borrow)
            return card ? "BorrowCard" : wallet ? "BorrowEwallet" : "Borrow";
        if (wallet)
            return cash ? "CashEwallet" : card ? "CardEwallet" : "Ewallet";
        return card ? "Card" : "Cash";
    }

    static Map<String, Object> row(String title, double value, boolean bold, String colour) {
        // A negative value prints as "- ₦" and its absolute amount: -120 gives "- ₦120".
        return obj("title", title, "value", (value < 0 ? "- " : "") + "\u20A6" + money(Math.abs(value)), "bold", bold ? "1" : "0",
                "title_colour", colour, "font_colour", colour);
    }

    /** One trip as the history lists and the trip detail screens read it. */
    Map<String, Object> historyRow(Trip t) {
        Driver d = t.driver;
        // Receipt rows come in a fixed order; discount, third-party and borrowed rows only when
        // present, then one row per method actually paid.
        List<Object> rows = arr(row("Running charge", t.running, false, ""), row("Waiting charge", t.waitingCharge, false, ""));
        if (t.discount > 0)
            rows.add(row("Discount", -t.discount, false, "#138917"));
        if (t.sms > 0)
            rows.add(row("Third-party rider charge", t.sms, false, ""));
        if (t.included != null)
            rows.add(row("Borrowed fare of trip " + t.included.id, t.includedAmount, false, ""));
        rows.add(row("Total", t.total, true, ""));
        String[] names = {"Cash", "Card", "Wallet", "Borrowed", "Mileage"};
        double[] parts = {t.paidCash, t.paidCard, t.paidWallet, t.paidBorrow, t.paidMileage};
        for (int i = 0; i < parts.length; i++)
            if (parts[i] > 0)
                rows.add(row("Paid by " + names[i].toLowerCase(Locale.ROOT), parts[i], false, ""));
        // start_time falls back to the booking time for trips that never started.
        return obj("unique_id", t.id, "trip_status", t.status, "start_time", fmt(t.startedAt > 0 ? t.startedAt : t.created, DT),
                "total_fare", money(t.total), "direction", Places.polyline(t.fromLat, t.fromLng, t.toLat, t.toLng),
                "trip_from", t.fromAddress, "trip_to", t.toAddress, "driver_name", d == null ? "" : d.name(),
                "driver_rating", d == null ? "0" : one(d.rating), "cab_short_name", t.cab.name, "cab_number", d == null ? "" : d.cabNumber,
                "driver_profilepic", d == null ? null : photoUrl(d.id + ".png"), "rider_name", t.riderName, "rider_mobile", t.riderMobile,
                "receipt_rows", rows, "total_distance", two(t.km), "total_time", String.valueOf(t.runMin),
                "rider_paid_method", t.paid ? payMethod(t) : null, "card_hash", t.paidCard > 0 ? t.cardHash : null,
                "fare_array", obj("running_charge", money(t.running), "waiting_charge", money(t.waitingCharge), "discount", money(t.discount),
                        "total", money(t.total)),
                "borrow_status", t.paidBorrow > 0 ? (t.borrowRepaid ? "1" : "0") : null, "borrow_amount", t.paidBorrow > 0 ? money(t.paidBorrow) : null);
    }

    Map<String, Object> completion(Trip t) {
        List<Object> discounts = arr();
        // A discount above 0 is only set when a coupon was applied, so t.coupon is present here.
        if (t.discount > 0)
            discounts.add(obj("name", "Coupon " + t.coupon.code, "value", money(t.discount)));
        // balance is the cash part the rider still hands to the driver.
        return obj("pay_mode", payMethod(t), "balance_pay", t.paidCash > 0 ? "yes" : "no", "balance", money(t.paidCash),
                "total_fare", money(t.total), "running_charge", money(t.running), "waiting_charge", money(t.waitingCharge),
                "total_waiting_time", String.valueOf(t.waitMin), "initial_waiting_time", String.valueOf(t.waitMin),
                "total_free_waiting", String.valueOf(FREE_WAITING), "initial_free_waiting", String.valueOf(FREE_WAITING),
                "discount", money(t.discount), "trip_from", t.fromAddress, "trip_to", t.toAddress,
                "profile_pic", photoUrl(t.driver.id + ".png"), "stop_time", fmt(t.stoppedAt, DT), "total_distance", two(t.km),
                "discount_array", discounts, "third_party_additional_charge", t.sms > 0 ? money(t.sms) : null,
                "borrow_trip", t.included == null ? null : obj("trip_id", t.included.id, "amount", money(t.includedAmount)),
                "trip_details", historyRow(t));
    }

    Map<String, Object> paymentOptions(P p) {
        User u = session(p);
        Trip t = p.has("trip_id") ? trip(p.s("trip_id"), u) : null;
        Trip owed = owedBorrow(u);
        // Borrowing is offered when the account may borrow and nothing is owed, or when the owed
        // borrow is the one this trip already includes.
        boolean borrow = u.borrowLimit > 0 && (owed == null || (t != null && t.included == owed));
        // Without a trip_id, allowed() passes every method and only the account decides.
        Map<String, Object> data = obj("cash_pay_status", true, "card_pay_status", u.cardHash != null && allowed(t, "card"),
                "wallet_pay_status", u.wallet > 0 && allowed(t, "ewallet"), "borrow_status", borrow && allowed(t, "borrow"),
                "mileage_status", u.mileagePoints > 0 && allowed(t, "mileage"));
        return ok("data", data, "card", u.cardHash == null ? null : obj("card_hash", u.cardHash), "wallet_balance", money(u.wallet),
                "borrow_limit", money(borrow ? u.borrowLimit : 0),
                "borrow_msg", borrow ? null : owed != null ? "Repay the borrowed fare of trip " + owed.id + " to borrow again"
                        : "Borrowing is not available on your account",
                "mileage_points", String.valueOf(u.mileagePoints), "mileage_value", money(MILEAGE_VALUE),
                "borrow_details", owed == null ? null : obj("trip_id", owed.id, "amount", money(owed.paidBorrow)));
    }

    static boolean allowed(Trip t, String method) {
        return t == null || t.pay.contains(method);
    }

    Map<String, Object> selectPayMethods(P p) {
        User u = session(p);
        Trip t = trip(p.s("trip_id"), u);
        check(t.status.equals("STOPPED"), "This trip is not waiting for payment");
        double cash = p.d("cash", 0), card = p.d("card", 0), wallet = p.d("ewallet", 0), borrow = p.d("borrow", 0), mileage = p.d("mileage", 0);
        check(cash >= 0 && card >= 0 && wallet >= 0 && borrow >= 0 && mileage >= 0, "Amounts cannot be negative");
        // The parts must add up to the total within a cent: a total of 1430 could be cash 430 and
        // wallet 1000.
        check(Math.abs(cash + card + wallet + borrow + mileage - t.total) < 0.01, "The amounts must add up to \u20A6" + money(t.total));
        check(wallet <= u.wallet + 0.001, "Your wallet balance is \u20A6" + money(u.wallet));
        Trip owed = owedBorrow(u);
        // Borrowing is limited by the account limit and refused while another trip's borrow is
        // owed, unless this trip includes that one.
        check(borrow == 0 || (borrow <= u.borrowLimit && (owed == null || owed == t.included)), "You can borrow up to \u20A6" + money(u.borrowLimit));
        // Mileage pays at most points times 10 naira.
        check(mileage <= u.mileagePoints * MILEAGE_VALUE + 0.001, "Your mileage balance is \u20A6" + money(u.mileagePoints * MILEAGE_VALUE));
        // The card is charged before anything else changes, so a decline leaves wallet, points and
        // trip as they were.
        if (card > 0) {
            String declined = chargeSavedCard(u, card, "Trip " + t.id);
            check(declined == null, declined);
        }
        if (wallet > 0)
            credit(u, -wallet, "Paid for trip " + t.id);
        // Points taken round up: 35 naira takes 4 points; subtracting 0.0001 keeps 40 naira at 4
        // points should the division come out a hair above 4.
        u.mileagePoints -= (int) Math.ceil(mileage / MILEAGE_VALUE - 0.0001);
        t.paidCash = cash;
        t.paidCard = card;
        t.paidWallet = wallet;
        t.paidBorrow = borrow;
        t.paidMileage = mileage;
        t.cardHash = u.cardHash;
        t.paid = true;
        // Paying this trip also pays off the borrow it included.
        if (t.included != null)
            t.included.borrowRepaid = true;
        // Any cash part leaves the trip in PENDINGPAY until the driver moves it on; otherwise it
        // completes at once.
        if (cash > 0)
            t.status = "PENDINGPAY";
        else
            complete(t);
        return ok("message", cash > 0 ? "Please pay \u20A6" + money(cash) + " in cash to your driver" : "Payment successful");
    }

    void complete(Trip t) {
        // A trip reaching completion unpaid is settled as all cash.
        if (!t.paid) {
            t.paidCash = t.total;
            t.paid = true;
            if (t.included != null)
                t.included.borrowRepaid = true;
        }
        t.status = "COMPLETED";
        t.completedAt = System.currentTimeMillis();
        // One mileage point per km, rounded: 7.6 km gives 8.
        t.user.mileagePoints += (int) Math.round(t.km);
        free(t.driver);
    }

    Map<String, Object> rateDriver(P p) {
        Trip t = trip(p.s("trip_id"), session(p));
        check(t.status.equals("COMPLETED"), "You can rate a trip once it is completed");
        // Once per trip: rate 0 marks unrated, and the 1 to 5 check keeps a given rating from
        // being 0.
        check(t.rate == 0, "You have already rated this trip");
        double rate = p.d("rate");
        check(rate >= 1 && rate <= 5, "Please choose a rating");
        t.rate = rate;
        t.comment = p.s("comment");
        Driver d = t.driver;
        // Running mean over the driver's rating count.
        d.rating = (d.rating * d.ratings + rate) / (d.ratings + 1);
        d.ratings++;
        return ok("message", "Thank you for rating your trip");
    }

    Map<String, Object> tip(P p) {
        User u = session(p);
        Trip t = trip(p.s("trip_id"), u);
        check(t.status.equals("COMPLETED"), "You can tip once the trip is completed");
        double amount = p.d("amount", 0);
        check(amount >= 0, "Please enter a valid amount");
        // A zero tip is accepted, changes nothing, and leaves room for a real tip later.
        if (amount > 0) {
            check(t.tip == 0, "You have already tipped for this trip");
            check(amount <= u.wallet + 0.001, "Your wallet balance of \u20A6" + money(u.wallet) + " is too low for this tip");
            credit(u, -amount, "Tip for trip " + t.id);
            t.tip = amount;
        }
        return ok("message", amount > 0 ? "Thank you for tipping your driver" : "Thank you");
    }

    Map<String, Object> walletHistory(P p) {
        User u = session(p);
        long from = 0, to = Long.MAX_VALUE;
        Calendar cal = Calendar.getInstance();
        // Midnight today in the JVM's default time zone, the start for "today".
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String type = p.s("type");
        if (type.equals("this_week"))
            cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        if (type.equals("this_month"))
            cal.set(Calendar.DAY_OF_MONTH, 1);
        // Any other type, or none, keeps from at 0, all time.
        if (List.of("today", "this_week", "this_month").contains(type))
            from = cal.getTimeInMillis();
        // An explicit range overrides the type; adding 999 makes to_date include its whole last
        // second, since DT has no milliseconds.
        if (p.has("from_date") && p.has("to_date")) {
            from = parse(p.s("from_date"), DT);
            to = parse(p.s("to_date"), DT) + 999;
        }
        double debit = 0, credit = 0;
        List<Object> details = arr();
        int offset = p.i("offset", 0), limit = p.i("limit", 25), n = 0;
        // Newest entries first.
        for (int i = u.ledger.size() - 1; i >= 0; i--) {
            Entry e = u.ledger.get(i);
            if (e.time < from || e.time > to)
                continue;
            // Debit and credit totals cover every entry in range, not only the page shown.
            if (e.amount < 0)
                debit -= e.amount;
            else
                credit += e.amount;
            // n counts entries in range, so offset skips whole entries before the page fills to
            // limit.
            if (n++ >= offset && details.size() < limit)
                details.add(obj("date", fmt(e.time, DT), "description", e.text, "amount", "\u20A6" + money(Math.abs(e.amount)),
                        "amount_colour", e.amount < 0 ? "#D32F2F" : "#138917"));
        }
        return ok("data", obj("balance", "\u20A6" + money(u.wallet), "debit", "\u20A6" + money(debit), "credit", "\u20A6" + money(credit), "details", details));
    }

    /** Past trips (those a driver took that ended), or trips with a borrowed part, newest first. */
    Map<String, Object> tripList(P p, String kind) {
        User u = session(p);
        List<Trip> list = new ArrayList<>(trips.values());
        Collections.reverse(list);
        List<Object> data = arr();
        int offset = p.i("offset", 0), limit = p.i("limit", 10), n = 0;
        for (Trip t : list) {
            // The past list holds only trips a driver took that then completed or were cancelled;
            // requests cancelled before any driver accepted are left out. The borrow list holds
            // any trip with a borrowed part.
            boolean match = kind.equals("borrow") ? t.paidBorrow > 0
                    : t.driver != null && (t.status.equals("COMPLETED") || CANCELLED.contains(t.status));
            // t.user == u and match are tested first, so n counts only this rider's matching
            // trips.
            if (t.user == u && match && n++ >= offset && data.size() < limit)
                data.add(historyRow(t));
        }
        return ok("data", data);
    }

    Map<String, Object> bookHistory(P p) {
        User u = session(p);
        List<Object> data = arr();
        // Scheduled trips in booking order; a reserved driver, if any, is shown.
        for (Trip t : trips.values()) {
            if (t.user != u || !t.status.equals("SCHEDULED"))
                continue;
            Driver d = t.driver;
            data.add(obj("unique_id", t.id, "from_date", fmt(t.scheduled, DT), "trip_from", t.fromAddress, "trip_to", t.toAddress,
                    "start_latitude", coord(t.fromLat), "start_longitude", coord(t.fromLng), "end_latitude", coord(t.toLat),
                    "end_longitude", coord(t.toLng), "cab_name", t.cab.name, "driver_name", d == null ? "" : d.name(),
                    "driver_details", d == null ? null : obj("first_name", d.firstName, "last_name", d.lastName, "rating", one(d.rating),
                            "type_short_name", d.cab.name, "cab_model", d.cabModel, "cab_number", d.cabNumber, "mobile1", d.mobile,
                            "profile_pic", photoUrl(d.id + ".png"))));
        }
        return ok("data", data);
    }

    // ---------------------------------------------------------------- support

    Ticket ticket(Trip t, String messageId) {
        for (Ticket k : tickets.values())
            if (k.trip == t && messageId != null && messageId.equals(k.messageId))
                return k;
        return null;
    }

    Ticket newTicket(Trip t, String messageId, String text) {
        Ticket k = new Ticket(next(), t.user, t, messageId, text);
        // The first message is the subject itself, stored as from the rider.
        k.add(false, text);
        tickets.put(k.id, k);
        return k;
    }

    Map<String, Object> reportMessages(P p) {
        Trip t = trip(p.s("trip_id"), session(p));
        List<Object> data = arr();
        for (int i = 0; i < REPORTS.length; i++) {
            // thread_id is "0" when this trip has no ticket yet for that subject.
            Ticket k = ticket(t, String.valueOf(i + 1));
            data.add(obj("id", String.valueOf(i + 1), "message", REPORTS[i], "thread_id", k == null ? "0" : k.id));
        }
        return ok("data", data);
    }

    Map<String, Object> incidentReport(P p) {
        Trip t = trip(p.s("trip_id"), session(p));
        check(p.has("message"), "Please describe what happened");
        String messageId = null;
        // Text equal to one of REPORTS, ignoring case, joins that subject's thread; any other text
        // opens a new thread each time.
        for (int i = 0; i < REPORTS.length; i++)
            if (REPORTS[i].equalsIgnoreCase(p.s("message")))
                messageId = String.valueOf(i + 1);
        Ticket k = ticket(t, messageId);
        if (k == null)
            newTicket(t, messageId, p.s("message"));
        else
            k.add(false, p.s("message"));
        return ok("message", "Your report has been sent. Our support team will get back to you.");
    }

    Map<String, Object> startThread(P p) {
        Trip t = trip(p.s("trip_id"), session(p));
        // message_id is the REPORTS position plus one; the thread is created on first use and
        // reused after.
        int i = p.i("message_id", 0);
        check(i >= 1 && i <= REPORTS.length, "Please choose a message");
        Ticket k = ticket(t, String.valueOf(i));
        if (k == null)
            k = newTicket(t, String.valueOf(i), REPORTS[i - 1]);
        return ok("thread_id", k.id, "message", "Support thread started");
    }

    Ticket ticket(P p) {
        User u = session(p);
        Ticket k = tickets.get(p.s("thread_id"));
        // A thread of another rider reads as not found.
        check(k != null && k.user == u, "Support thread not found");
        return k;
    }

    Map<String, Object> threadChats(P p) {
        Ticket k = ticket(p);
        List<Object> data = arr();
        for (Object[] m : k.messages)
            data.add(obj("is_from_company", (Boolean) m[0] ? "1" : "0", "msg_text", m[1], "time", fmt((Long) m[2], "dd MMM, hh:mm a")));
        // The trip may have no driver when the ticket is about a request nobody accepted.
        Driver d = k.trip.driver;
        return ok("thread_details", obj("message", k.subject, "text", "Trip " + k.trip.id + (d == null ? "" : " with " + d.name()),
                "date", fmt(k.created, "dd MMM yyyy, hh:mm a"), "status", k.status), "data", data);
    }

    Map<String, Object> messageThread(P p) {
        Ticket k = ticket(p);
        check(p.has("message"), "Please type a message");
        // Stored as from the rider; supportReply adds the company's messages.
        k.add(false, p.s("message"));
        return ok("message", "Message sent");
    }

    Map<String, Object> helpThreads(P p) {
        User u = session(p);
        List<Ticket> list = new ArrayList<>(tickets.values());
        Collections.reverse(list);
        List<Object> data = arr();
        int offset = p.i("offset", 0), limit = p.i("limit", 10), n = 0;
        // Newest threads first, paged by offset and limit; right_text is the date of the last
        // message.
        for (Ticket k : list)
            if (k.user == u && n++ >= offset && data.size() < limit)
                data.add(obj("id", k.id, "status", k.status, "message", k.subject, "bottom_text", "Trip " + k.trip.id,
                        "right_text", fmt((Long) k.messages.get(k.messages.size() - 1)[2], "dd MMM yyyy")));
        return ok("data", data);
    }

    // ---------------------------------------------------------------- account

    Map<String, Object> updateProfile(P p) {
        User u = session(p);
        check(p.has("name"), "Please enter your name");
        check(p.s("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Please enter a valid email address");
        String mobile = mobile(p.s("mobile"));
        // A changed mobile needs an Otp sent to that number with its code, of any kind, and the
        // number must not belong to a registered user; the Otp is then used up.
        if (!mobile.isEmpty() && !mobile.equals(u.mobile)) {
            Otp o = otps.get(p.s("otp_id"));
            check(o != null && o.mobile.equals(mobile) && o.code.equals(p.s("otp")), "Please verify your new mobile number with the OTP");
            check(byMobile(mobile) == null, "This mobile number is already registered");
            u.mobile = mobile;
            otps.remove(o.id);
        }
        // The name splits at its first run of spaces: "A B C" gives first name "A" and last name
        // "B C"; any middle name is cleared.
        String[] name = p.s("name").split("\\s+", 2);
        u.firstName = name[0];
        u.middleName = "";
        u.lastName = name.length > 1 ? name[1] : "";
        u.email = p.s("email");
        return ok("message", "Your profile has been updated", "data", session(u));
    }

    Map<String, Object> changePicture(P p) {
        User u = session(p);
        byte[] image = p.files.get("image");
        // An upload under "image" with at least one byte is required.
        check(image != null && image.length > 0, "Please choose a picture");
        u.photo = store(p.s("image_name"), image);
        return ok("message", "Your profile picture has been updated", "data", photoUrl(u.photo));
    }

    Map<String, Object> changePassword(P p) {
        User u = session(p);
        check(u.password.equals(p.s("current_password")), "Your current password is incorrect");
        check(p.s("new_password").length() >= 6, "The new password must have at least 6 characters");
        u.password = p.s("new_password");
        return ok("message", "Your password has been changed");
    }

    Map<String, Object> favouriteDrivers(P p) {
        User u = session(p);
        List<Object> data = arr();
        Set<Driver> seen = new HashSet<>();
        // Drivers of trips this rider rated 4 or more, each driver once, in trip order.
        for (Trip t : trips.values())
            if (t.user == u && t.rate >= 4 && seen.add(t.driver))
                data.add(obj("name", t.driver.name(), "cab_type", t.driver.cab.name, "cab_number", t.driver.cabNumber,
                        "mobile", t.driver.mobile, "profile_pic", photoUrl(t.driver.id + ".png")));
        check(!data.isEmpty(), "Drivers you rate 4 stars or more will appear here");
        return ok("data", data);
    }

    // ---------------------------------------------------------------- cards and wallet

    Map<String, Object> getCard(P p) {
        User u = session(p);
        check(u.cardHash != null, "No card saved");
        return ok("data", obj("card_hash", u.cardHash));
    }

    Map<String, Object> deleteCard(P p) {
        User u = session(p);
        check(u.cardHash != null, "No card saved");
        // Both the masked number and the authorization code go, so chargeSavedCard asks for a card
        // again.
        u.cardHash = u.cardAuth = null;
        return ok("message", "Your card has been removed");
    }

    Map<String, Object> borrowRepay(P p) {
        User u = session(p);
        Trip owed = owedBorrow(u);
        check(owed != null, "You have no borrowed fare to repay");
        // Repays the full borrowed amount from the saved card only.
        String declined = chargeSavedCard(u, owed.paidBorrow, "Repay trip " + owed.id);
        check(declined == null, declined);
        owed.borrowRepaid = true;
        return ok("message", "The borrowed fare of \u20A6" + money(owed.paidBorrow) + " has been repaid");
    }

    /** The card gateway's charge: the gateway decides; an approved charge gets a reference and authorization. */
    Map<String, Object> charge(P p) {
        // Takes card_number or number; everything but digits is stripped first.
        String number = (p.has("card_number") ? p.s("card_number") : p.s("number")).replaceAll("\\D", "");
        check(number.length() >= 12, "Invalid card number");
        check(p.s("cvv").length() >= 3, "Invalid CVV");
        // Expiry may come as one field or as month and year.
        check(p.has("expiry") || (p.has("expiry_month") && p.has("expiry_year")), "Invalid expiry date");
        double amount = p.d("amount");
        check(amount > 0, "Invalid amount");
        check(p.has("email"), "Email is required");
        // The reference is drawn before the decision, so declined charges use up ids too; the
        // gateway sees all request fields.
        String reference = "CHG" + next(), declined = gateway.decide(new HashMap<>(p.m));
        if (declined != null)
            return obj("status", false, "message", declined, "data", obj("status", "failed", "reference", reference, "gateway_response", declined));
        String last4 = number.substring(number.length() - 4);
        charges.put(reference, strings("reference", reference, "amount", money(amount), "email", p.s("email"), "last4", last4,
                "authorization_code", "AUTH_" + reference));
        return ok("message", "Approved", "data", obj("status", "success", "reference", reference, "amount", money(amount),
                "gateway_response", "Approved", "authorization", obj("authorization_code", "AUTH_" + reference, "last4", last4,
                        "card_type", number.startsWith("4") ? "visa" : "mastercard")));
    }

    Map<String, Object> saveCard(P p) {
        User u = session(p);
        Map<String, String> c = charges.get(p.s("reference"));
        // A reference saves a card once; its authorization code is what chargeSavedCard sends
        // later.
        check(c != null && !c.containsKey("card_saved"), "The card could not be verified");
        c.put("card_saved", u.id);
        u.cardAuth = c.get("authorization_code");
        // Without a card_hash field, the masked form ends in the charge's last four digits.
        u.cardHash = p.has("card_hash") ? p.s("card_hash") : "**** **** **** " + c.get("last4");
        return ok("message", "Your card has been saved", "data", obj("card_hash", u.cardHash));
    }

    Map<String, Object> addMoney(P p) {
        User u = session(p);
        double amount = p.d("amount");
        check(amount > 0, "Please enter an amount");
        // With a reference, the approved charge must match the amount to the cent and can fund
        // only once; without one, the saved card is charged now.
        if (p.has("reference")) {
            Map<String, String> c = charges.get(p.s("reference"));
            check(c != null && !c.containsKey("funded"), "The payment could not be verified");
            check(Math.abs(Double.parseDouble(c.get("amount")) - amount) < 0.01, "The payment amount does not match");
            c.put("funded", u.id);
        } else {
            String declined = chargeSavedCard(u, amount, "Wallet funding");
            check(declined == null, declined);
        }
        credit(u, amount, "Wallet funded by card");
        return ok("message", "\u20A6" + money(amount) + " has been added to your wallet", "wallet_balance", money(u.wallet),
                "data", obj("wallet_balance", money(u.wallet)));
    }

    // ---------------------------------------------------------------- Google web APIs

    Map<String, Object> geoResult(String address, String placeId, double lat, double lng) {
        List<Object> parts = arr();
        // Address parts come from splitting at ", " after dropping a leading "Near ".
        for (String s : address.replaceFirst("^Near ", "").split(", "))
            parts.add(obj("long_name", s, "short_name", s, "types", arr("political")));
        return obj("formatted_address", address, "place_id", placeId, "address_components", parts,
                "geometry", obj("location", obj("lat", lat, "lng", lng), "location_type", "APPROXIMATE"), "types", arr("point_of_interest"));
    }

    Map<String, Object> geocode(P p) {
        // place_id wins over latlng when both are given.
        if (p.has("place_id")) {
            Places.Place pl = Places.byId(p.s("place_id"));
            return pl == null ? obj("results", arr(), "status", "ZERO_RESULTS")
                    : obj("results", arr(geoResult(pl.label(), pl.placeId, pl.lat, pl.lng)), "status", "OK");
        }
        double[] at = point(p.s("latlng"));
        if (at == null)
            return obj("results", arr(), "status", "INVALID_REQUEST", "error_message", "Give place_id or latlng");
        Places.Place near = Places.nearest(at[0], at[1]);
        // A coordinate lookup always finds a result, named by Places.addressOf and carrying the
        // nearest known place's id.
        return obj("results", arr(geoResult(Places.addressOf(at[0], at[1]), near.placeId, at[0], at[1])), "status", "OK");
    }

    /** "lat,lng", "place_id:ID", or a place name. */
    static double[] point(String text) {
        // Two comma parts that parse as numbers are coordinates; anything else, even a name with
        // one comma, falls through to a lookup by place id or the first place matching the text.
        String[] ll = text.split(",");
        try {
            if (ll.length == 2)
                return new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
        } catch (NumberFormatException ignored) {
        }
        Places.Place pl = text.startsWith("place_id:") ? Places.byId(text.substring(9))
                : Places.match(text).isEmpty() ? null : Places.match(text).get(0);
        return pl == null ? null : new double[]{pl.lat, pl.lng};
    }

    Map<String, Object> directions(P p) {
        double[] a = point(p.s("origin")), b = point(p.s("destination"));
        if (a == null || b == null)
            return obj("routes", arr(), "status", "NOT_FOUND");
        double m = Places.meters(a[0], a[1], b[0], b[1]);
        // Duration assumes 25 km/h: 10 km gives 1440 s, shown as "24 mins" and never under 1.
        long seconds = Math.round(m / 25000 * 3600);
        String line = Places.polyline(a[0], a[1], b[0], b[1]);
        Map<String, Object> distance = obj("text", String.format(Locale.US, "%.1f km", m / 1000), "value", Math.round(m));
        Map<String, Object> duration = obj("text", Math.max(1, seconds / 60) + " mins", "value", seconds);
        Map<String, Object> start = obj("lat", a[0], "lng", a[1]), end = obj("lat", b[0], "lng", b[1]);
        Map<String, Object> step = obj("distance", distance, "duration", duration, "start_location", start, "end_location", end,
                "polyline", obj("points", line), "html_instructions", "Head to " + Places.addressOf(b[0], b[1]), "travel_mode", "DRIVING");
        Map<String, Object> leg = obj("distance", distance, "duration", duration, "start_address", Places.addressOf(a[0], a[1]),
                "end_address", Places.addressOf(b[0], b[1]), "start_location", start, "end_location", end, "steps", arr(step));
        // One straight route with one leg and one step; bounds are the min and max of the two
        // points.
        return obj("routes", arr(obj("summary", "Straight route", "legs", arr(leg), "overview_polyline", obj("points", line),
                "bounds", obj("northeast", obj("lat", Math.max(a[0], b[0]), "lng", Math.max(a[1], b[1])),
                        "southwest", obj("lat", Math.min(a[0], b[0]), "lng", Math.min(a[1], b[1]))))), "status", "OK");
    }

    Map<String, Object> autocomplete(P p) {
        List<Object> predictions = arr();
        for (Places.Place pl : Places.match(p.s("input")))
            predictions.add(obj("description", pl.label(), "place_id", pl.placeId, "lat", pl.lat, "lng", pl.lng,
                    "structured_formatting", obj("main_text", pl.name, "secondary_text", pl.address)));
        // An empty list answers ZERO_RESULTS, which the Places client accepts as a success.
        return obj("predictions", predictions, "status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    // ---------------------------------------------------------------- the services around the backend

    /** The SMS gateway: the last OTP sent to a mobile (by SMS or voice call). */
    public String lastOtp(String mobile) {
        // The mobile is normalised, so any spacing of the same number finds the code.
        String code = sms.get(mobile(mobile));
        check(code != null, "No OTP was sent to " + mobile);
        return code;
    }

    /** The driver's app: the nearest free driver of the trip's cab type accepts it. Returns the driver id. */
    public String driverAccept(String tripId) {
        Trip t = trip(tripId, null);
        // A scheduled trip can reserve a driver once; it stays SCHEDULED until beginFutureTrip.
        check(t.status.equals("REQUESTED") || (t.status.equals("SCHEDULED") && t.driver == null), "This trip is not waiting for a driver");
        placeDrivers(t.fromLat, t.fromLng);
        Driver d = nearestFree(t.cab, t.fromLat, t.fromLng);
        // Falls back to a free driver of any cab type when none of the booked type is free.
        if (d == null)
            d = nearestFree(null, t.fromLat, t.fromLng);
        check(d != null, "No driver is free");
        t.driver = d;
        // Only an immediate request starts now, which pushes request_accept; scheduled trips start
        // later without that push.
        if (t.status.equals("REQUESTED"))
            start(t, true);
        return d.id;
    }

    void start(Trip t, boolean accepted) {
        Driver d = t.driver;
        // Marking the driver busy hides them from nearestFree and placeDrivers until free() runs.
        d.trip = t;
        t.status = "ARRIVING";
        t.acceptedAt = System.currentTimeMillis();
        if (accepted)
            push(t.user, "msg_type", "request_accept", "trip_id", t.id, "rating", one(d.rating), "profileImage", photoUrl(d.id + ".png"),
                "firstName", d.firstName, "lastName", d.lastName, "mobileNumber", d.mobile,
                "mail", d.firstName.toLowerCase(Locale.ROOT) + "@drivers.example", "latitude", coord(d.lat), "longitude", coord(d.lng),
                "cabType", d.cab.name, "cabNumber", d.cabNumber, "to_address", t.toAddress, "from_address", t.fromAddress, "cab_model", d.cabModel);
    }

    /** The driver's app: moves an accepted trip on to WAITING, RUNNING, STOPPED, PENDINGPAY or COMPLETED. */
    public void driverStatus(String tripId, String status) {
        Trip t = trip(tripId, null);
        int target = STEPS.indexOf(status.toUpperCase(Locale.ROOT));
        // The target must come after ARRIVING and after the current step.
        check(target > 0, "Unknown status " + status);
        check(t.step() >= 0 && t.step() < target, "Trip " + tripId + " is " + t.status);
        long now = System.currentTimeMillis();
        // Skipped steps still run their effects in order: jumping from ARRIVING to STOPPED stamps
        // arrival, start and stop with the same time, so computeFare sees zero minutes.
        for (int s = t.step() + 1; s <= target; s++) {
            if (s == 1) {
                t.arrivedAt = now;
                // Arrival and start both put the driver on the pick-up point.
                t.driver.lat = t.fromLat;
                t.driver.lng = t.fromLng;
            } else if (s == 2) {
                t.startedAt = now;
                t.driver.lat = t.fromLat;
                t.driver.lng = t.fromLng;
            } else if (s == 3) {
                // Stopping puts the driver at the destination and computes the fare.
                t.stoppedAt = now;
                t.driver.lat = t.toLat;
                t.driver.lng = t.toLng;
                computeFare(t);
            } else if (s == 4 && !t.paid) {
                // Reaching PENDINGPAY unpaid takes the whole total as cash due.
                t.paidCash = t.total;
            }
            // COMPLETED goes through complete(), which settles unpaid trips, awards points and
            // frees the driver.
            if (s == 5)
                complete(t);
            else
                t.status = STEPS.get(s);
        }
    }

    /** The driver's app: the driver cancels an accepted trip before it starts. */
    public void driverCancel(String tripId) {
        Trip t = trip(tripId, null);
        // The driver may cancel only before the trip starts.
        check(t.status.equals("ARRIVING") || t.status.equals("WAITING"), "Trip " + tripId + " is " + t.status);
        cancel(t, "CANCELLED");
    }

    /** The driver's app: a chat message to the rider, pushed as trip_conversation. */
    public void driverChat(String tripId, String message) {
        Trip t = trip(tripId, null);
        check(t.driver != null && !message.isEmpty(), "No driver or message");
        long now = System.currentTimeMillis();
        // Stored as a driver line in the trip chat as well as pushed.
        t.chat.add(new Object[]{false, message, now});
        push(t.user, "msg_type", "trip_conversation", "trip_id", t.id, "message", message, "time", fmt(now, DT));
    }

    /** The dispatcher: a scheduled trip begins (a driver is assigned if none), pushed as future_trip_begin. */
    public void beginFutureTrip(String tripId) {
        Trip t = trip(tripId, null);
        check(t.status.equals("SCHEDULED"), "Trip " + tripId + " is not scheduled");
        // A reserved driver who has since taken another trip is replaced by the nearest free one.
        if (t.driver == null || t.driver.trip != null) {
            Driver d = nearestFree(t.cab, t.fromLat, t.fromLng);
            t.driver = d != null ? d : nearestFree(null, t.fromLat, t.fromLng);
            check(t.driver != null, "No driver is free");
        }
        // start() without the request_accept push; future_trip_begin is pushed instead.
        start(t, false);
        push(t.user, "msg_type", "future_trip_begin", "trip_id", t.id, "message", "Your scheduled trip " + t.id + " has begun. Your driver is on the way.");
    }

    /** Support staff answer a thread, pushed as help_chat. */
    public void supportReply(String threadId, String message) {
        Ticket k = tickets.get(threadId);
        check(k != null && !message.isEmpty(), "No thread or message");
        // Stored as from the company; the rider's own messages are added with false.
        k.add(true, message);
        push(k.user, "msg_type", "help_chat", "thread_id", k.id, "message", message);
    }

    /** The operator sends a notice to a rider, pushed as admin_notification. */
    public void adminNotify(String mobile, String message) {
        User u = byMobile(mobile);
        check(u != null, "No rider with mobile " + mobile);
        push(u, "msg_type", "admin_notification", "message", message, "time", fmt(System.currentTimeMillis(), "yyyy-MM-dd hh:mm:ss"));
    }

    /** The operator gives a rider a coupon worth a fixed amount, pushed as coupon_notify. Returns its id. */
    public String couponNotify(String mobile, String code, String description, double amount) {
        User u = byMobile(mobile);
        check(u != null && !code.isEmpty(), "No rider with mobile " + mobile + " or no code");
        // A flat coupon for this rider only, code upper-cased; an empty description becomes the
        // amount off your trip.
        Coupon c = new Coupon("C" + next(), code.toUpperCase(Locale.ROOT), description.isEmpty() ? "\u20A6" + money(amount) + " off your trip" : description,
                0, amount, 0, u.id);
        coupons.add(c);
        push(u, "msg_type", "coupon_notify", "message", "New coupon " + c.code + ": " + c.description);
        return c.id;
    }

    /** Push delivery: takes the pushes queued for a device token, oldest first. */
    public List<Map<String, String>> takePushes(String deviceToken) {
        // Removing the queue hands each push out once; an unknown token gives an empty list.
        List<Map<String, String>> queue = pushes.remove(deviceToken);
        return queue == null ? new ArrayList<>() : queue;
    }

    /** A registered rider with a password, as if signed up through the app. */
    public User addUser(String mobile, String password, String firstName, String lastName, String email) {
        // Refuses a mobile some registered user already has.
        check(byMobile(mobile) == null, "Mobile " + mobile + " is already registered");
        User u = new User(next());
        u.mobile = mobile(mobile);
        u.password = password;
        u.firstName = firstName;
        u.lastName = lastName;
        u.email = email;
        // Same referral code rule as register.
        u.referralCode = (firstName.replaceAll("[^A-Za-z]", "") + "XXXX").substring(0, 4).toUpperCase(Locale.ROOT) + u.id;
        u.registered = true;
        users.put(u.id, u);
        return u;
    }

    public User user(String mobile) {
        return byMobile(mobile);
    }

    public String tripStatus(String tripId) {
        return trip(tripId, null).status;
    }

    public void creditWallet(String mobile, double amount, String description) {
        User u = byMobile(mobile);
        check(u != null, "No rider with mobile " + mobile);
        // Goes through credit so the ledger and wallet history show it.
        credit(u, amount, description);
    }
}
