/*
 * Receives a bitmap Picasso decoded, together with its source url.
 */
package com.elsarix.gidicab_rider.interfaces;

import android.graphics.Bitmap;

public interface PiccassoOnBitmapReadyListner {
    void onBitmapReady(String url, Bitmap bitmap);
}
