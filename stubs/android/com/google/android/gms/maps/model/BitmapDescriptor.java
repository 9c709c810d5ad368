// Stands in for com.google.android.gms.maps.model.BitmapDescriptor of Google Maps (play-services-maps).
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private Drawable drawable;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image the map draws for a marker. */
    public Drawable getDrawable(Resources resources) {
        // getDrawable is not part of the Maps class, whose descriptors are opaque to apps.
        if (drawable == null) {
            drawable = bitmap != null ? new BitmapDrawable(resources, bitmap) : resources.getDrawable(resourceId, null);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }
}
