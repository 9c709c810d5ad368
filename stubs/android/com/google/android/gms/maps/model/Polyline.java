// Stands in for com.google.android.gms.maps.model.Polyline of Google Maps (play-services-maps).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final Marker.Owner owner;
    private final List<LatLng> points;
    private final float width;
    private final int color;

    public Polyline(Marker.Owner owner, PolylineOptions options) {
        this.owner = owner;
        // Points, width and colour are fixed once made; the Maps Polyline has setters for all
        // three.
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        owner.remove(this);
    }
}
