/*
 * A Picasso transformation that leaves the image unchanged and hands each decoded bitmap, with its
 * url, to a listener.
 */
package com.elsarix.gidicab_rider.other;

import android.graphics.Bitmap;

import com.elsarix.gidicab_rider.interfaces.PiccassoOnBitmapReadyListner;
import com.squareup.picasso.Transformation;

public class PiccasoGetBitmapTransform implements Transformation {
    public PiccassoOnBitmapReadyListner piccassoOnBitmapReadyListner;
    public String url;

    public PiccasoGetBitmapTransform(String url, PiccassoOnBitmapReadyListner piccassoOnBitmapReadyListner) {
        this.url = url;
        this.piccassoOnBitmapReadyListner = piccassoOnBitmapReadyListner;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (piccassoOnBitmapReadyListner != null) {
            piccassoOnBitmapReadyListner.onBitmapReady(url, source);
        }
        // Picasso accepts the source back when no new bitmap is made; it must then not be
        // recycled.
        return source;
    }

    @Override
    public String key() {
        // A fixed key, the same for every url and listener.
        return "circle1";
    }
}
