package com.elsarix.gidicab_rider.utilities;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app key sent as appkey before sign-in: the MD5 of the app secret, as 32 lower-case hex
 * digits.
 */
public class GetEncrypt {

    private static final String APP_SECRET = "rider_app_secret_v1";

    public static String md5Encrypt() {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(APP_SECRET.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
