package com.elsarix.gidicab_rider.Config;

/**
 * EMERGENCY_NUMBER is final; paystackPublicKey is not, so it can be reassigned at runtime.
 */
public class Config {

    public static String paystackPublicKey ="YOUR_PAYSTACK_PUBLIC_KEY";

    public static final String EMERGENCY_NUMBER = "767";

    public static final String FLUTTER_PUB = "YOUR_FLUTTERWAVE_PUBLIC_KEY";
    public static final String FLUTTER_SEC = "YOUR_FLUTTERWAVE_SECRET_KEY";

    /**
     * Scheme and host that replace those of every URL the app calls, e.g. http://127.0.0.1:8080,
     * from the system property gidicab.server; unset, the URLs go out as written.
     */
    public static String SERVER = System.getProperty("gidicab.server");

    public static String serverUrl(String url) {
        return SERVER == null ? url : url.replaceFirst("^https?://[^/]+", SERVER);
    }
}
