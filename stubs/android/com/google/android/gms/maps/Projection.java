// Stands in for com.google.android.gms.maps.Projection of Google Maps (play-services-maps): a linear
// mapping between lat/lng and screen pixels, centred on the camera target, at the camera's zoom.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;
    private final double pixelsPerDegree;
    private final double centreX, centreY;

    Projection(LatLng target, double pixelsPerDegree, double centreX, double centreY) {
        this.target = target;
        this.pixelsPerDegree = pixelsPerDegree;
        this.centreX = centreX;
        this.centreY = centreY;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centreX + (location.longitude - target.longitude) * pixelsPerDegree),
                (int) Math.round(centreY - (location.latitude - target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - centreY) / pixelsPerDegree,
                target.longitude + (point.x - centreX) / pixelsPerDegree);
    }
}
