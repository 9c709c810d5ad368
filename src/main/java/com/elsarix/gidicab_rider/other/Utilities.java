package com.elsarix.gidicab_rider.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens.
 */
public class Utilities {

    public static final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;

    /**
     * Server dates and times come as "yyyy-MM-dd HH:mm:ss".
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Null views and views that are not TextViews (buttons and edit texts are TextViews) are
     * skipped.
     */
    public static void setFonts(Typeface typeface, View... views) {
        for (View view : views) {
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeface);
            }
        }
    }

    /**
     * Sets the title font on the text views the toolbar holds, so it must run after the title is
     * set.
     */
    public static void setCustomTitleFont(Context context, Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            setFonts(MyApplication.openSansSemiBold, toolbar.getChildAt(i));
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The same preference file PreferenceManager keeps the session in.
     */
    public static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences("infiniteCabPassengerPreference", Context.MODE_PRIVATE);
    }

    public static int getNotificationIcon() {
        return R.drawable.logo_black;
    }

    /**
     * Returns {time as "hh:mm a", date as "dd MMM yyyy"}. A value that does not parse is returned
     * unchanged in both places.
     */
    public static String[] getDateTime(String serverDateTime) {
        try {
            Date date = new SimpleDateFormat(SERVER_DATE_FORMAT).parse(serverDateTime);
            return new String[]{new SimpleDateFormat("hh:mm a").format(date), new SimpleDateFormat("dd MMM yyyy").format(date)};
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
            return new String[]{serverDateTime, serverDateTime};
        }
    }

    /**
     * For example "2024-03-05 14:30:00" gives "05 Mar 2024, 02:30 PM". A value that does not
     * parse is returned unchanged.
     */
    public static String getFormatedDate(String serverDate) {
        try {
            Date date = new SimpleDateFormat(SERVER_DATE_FORMAT).parse(serverDate);
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a").format(date);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
            return serverDate;
        }
    }

    /**
     * A new name for each upload, e.g. "IMG_1710000000000_3f2a9c1e.jpg".
     */
    public static String generateImageName() {
        return "IMG_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
    }

    /**
     * Decodes the image at path scaled down by a power of two so neither side exceeds 1024 px.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap makeBitmapReduced(String path, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= 1024 || options.outHeight / (sampleSize * 2) >= 1024) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the bitmap as a JPEG into the app's cache directory under fileName, replacing any
     * earlier file of that name.
     */
    public static File getFileFromBitmap(Context context, Bitmap bitmap, String fileName) throws IOException {
        File file = new File(context.getCacheDir(), fileName);
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
        } finally {
            outputStream.close();
        }
        return file;
    }

    /**
     * Decodes a Google encoded polyline. A null or empty string gives an empty list.
     */
    public static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        if (encoded == null) {
            return points;
        }
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int shift = 0, result = 0, b;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
