package com.elsarix.gidicab_rider.Config;

/**
 * EMERGENCY_NUMBER is final; paystackPublicKey is not, so it can be reassigned at runtime.
 */
public class Config {

    public static String paystackPublicKey ="YOUR_PAYSTACK_PUBLIC_KEY";

    public static final String EMERGENCY_NUMBER = "767";

    public static final String FLUTTER_PUB = "YOUR_FLUTTERWAVE_PUBLIC_KEY";
    public static final String FLUTTER_SEC = "YOUR_FLUTTERWAVE_SECRET_KEY";
}
