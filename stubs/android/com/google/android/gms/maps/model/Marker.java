// Stands in for com.google.android.gms.maps.model.Marker of Google Maps (play-services-maps).
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map a marker or polyline is on (GoogleMap). */
    public interface Owner {
        void remove(Object item);

        void invalidate();

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private String title;
    /**
     * Icon and anchor are fixed once the marker exists; the Maps Marker can change them with
     * setIcon and setAnchor.
     */
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private float rotation;
    private boolean visible = true;
    private Object tag;

    public Marker(Owner owner, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.owner = owner;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
        owner.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        owner.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            owner.hideInfoWindow(this);
        }
        owner.invalidate();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        owner.hideInfoWindow(this);
    }

    public void remove() {
        owner.remove(this);
    }
}
