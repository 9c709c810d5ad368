// Stand-in for the rider app's backend and for Google's geocoding, directions and places web APIs:
// the small list of Lagos places they all use, with the geometry (distances, encoded polylines).
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Lagos-area places known to the stand-in, and distance and polyline helpers. */
public final class Places {

    /** One place: a name, its street address, a place id and its coordinates. */
    public static final class Place {
        public final String name, address, placeId;
        public final double lat, lng;

        Place(String name, String address, String placeId, double lat, double lng) {
            this.name = name;
            this.address = address;
            this.placeId = placeId;
            this.lat = lat;
            this.lng = lng;
        }

        /** Name and address, as geocoding gives it, e.g. "Ikeja City Mall, Obafemi Awolowo Way, ...". */
        public String label() {
            return name + ", " + address;
        }
    }

    public static final List<Place> ALL = Collections.unmodifiableList(Arrays.asList(
            new Place("Murtala Muhammed International Airport", "Airport Road, Ikeja, Lagos, Nigeria", "lagos-airport", 6.5774, 3.3210),
            new Place("Ikeja City Mall", "Obafemi Awolowo Way, Alausa, Ikeja, Lagos, Nigeria", "ikeja-city-mall", 6.6142, 3.3580),
            new Place("Lagos State Secretariat", "Obafemi Awolowo Way, Alausa, Ikeja, Lagos, Nigeria", "alausa-secretariat", 6.6185, 3.3578),
            new Place("Allen Avenue", "Ikeja, Lagos, Nigeria", "allen-avenue", 6.6018, 3.3515),
            new Place("Maryland Mall", "Ikorodu Road, Maryland, Lagos, Nigeria", "maryland-mall", 6.5710, 3.3673),
            new Place("Oshodi Transport Interchange", "Oshodi-Apapa Expressway, Oshodi, Lagos, Nigeria", "oshodi-interchange", 6.5536, 3.3436),
            new Place("University of Lagos", "Akoka Road, Yaba, Lagos, Nigeria", "unilag-akoka", 6.5158, 3.3897),
            new Place("Yaba College of Technology", "Herbert Macaulay Way, Yaba, Lagos, Nigeria", "yaba-tech", 6.5183, 3.3748),
            new Place("National Stadium", "Western Avenue, Surulere, Lagos, Nigeria", "national-stadium", 6.4983, 3.3636),
            new Place("National Theatre", "Iganmu, Lagos, Nigeria", "national-theatre", 6.4769, 3.3692),
            new Place("Balogun Market", "Balogun Street, Lagos Island, Lagos, Nigeria", "balogun-market", 6.4550, 3.3880),
            new Place("Tafawa Balewa Square", "Awolowo Road, Lagos Island, Lagos, Nigeria", "tafawa-balewa-square", 6.4475, 3.3985),
            new Place("Falomo Shopping Centre", "Awolowo Road, Ikoyi, Lagos, Nigeria", "falomo-ikoyi", 6.4431, 3.4328),
            new Place("Eko Hotel", "Adetokunbo Ademola Street, Victoria Island, Lagos, Nigeria", "eko-hotel", 6.4261, 3.4262),
            new Place("Lekki Phase 1 Gate", "Admiralty Way, Lekki Phase 1, Lagos, Nigeria", "lekki-phase-1", 6.4474, 3.4723),
            new Place("Lekki Conservation Centre", "Lekki-Epe Expressway, Lekki, Lagos, Nigeria", "lekki-conservation", 6.4418, 3.5361),
            new Place("Ajah Roundabout", "Lekki-Epe Expressway, Ajah, Lagos, Nigeria", "ajah-roundabout", 6.4667, 3.5667),
            new Place("Festac Town", "Amuwo Odofin, Lagos, Nigeria", "festac-town", 6.4667, 3.2833)));

    private Places() {
    }

    public static Place byId(String placeId) {
        for (Place p : ALL)
            if (p.placeId.equals(placeId))
                return p;
        return null;
    }

    public static Place nearest(double lat, double lng) {
        Place best = null;
        for (Place p : ALL)
            if (best == null || meters(lat, lng, p.lat, p.lng) < meters(lat, lng, best.lat, best.lng))
                best = p;
        return best;
    }

    /** Reverse geocoding: the place's label within 250 m of it, else "Near <label>". */
    public static String addressOf(double lat, double lng) {
        // Unlike Google's reverse geocoding, which answers with the address at the point itself,
        // this stub always answers with one of the eighteen places in ALL, however far away the
        // point is; beyond 250 m it adds "Near".
        Place p = nearest(lat, lng);
        return (meters(lat, lng, p.lat, p.lng) <= 250 ? "" : "Near ") + p.label();
    }

    /** Places whose name or address holds every word of the input, at most five. */
    public static List<Place> match(String input) {
        List<Place> out = new ArrayList<>();
        String[] words = input.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        if (input.trim().isEmpty())
            return out;
        for (Place p : ALL) {
            String text = p.label().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words)
                all &= text.contains(w);
            if (all && out.size() < 5)
                out.add(p);
        }
        return out;
    }

    public static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Compass bearing in degrees from the first point to the second. */
    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double y = Math.sin(Math.toRadians(lng2 - lng1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lng2 - lng1));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** A straight line as Google's encoded polyline, with a point about every 200 m. */
    public static String polyline(double lat1, double lng1, double lat2, double lng2) {
        // Unlike Google's directions, which follow the roads, this stub gives a straight line
        // between the two points. The line has at most 50 segments, so a 20 km trip gets a point
        // about every 400 m, not every 200 m.
        int n = Math.max(1, Math.min(50, (int) (meters(lat1, lng1, lat2, lng2) / 200)));
        StringBuilder sb = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (int i = 0; i <= n; i++) {
            long la = Math.round((lat1 + (lat2 - lat1) * i / n) * 1e5), lo = Math.round((lng1 + (lng2 - lng1) * i / n) * 1e5);
            encode(la - prevLat, sb);
            encode(lo - prevLng, sb);
            prevLat = la;
            prevLng = lo;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
