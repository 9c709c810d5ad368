// Stands in for com.google.android.gms.maps.model.CameraPosition of Google Maps (play-services-maps).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    /**
     * Holds only target and zoom; the Maps class also carries tilt and bearing.
     */
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraPosition)) return false;
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && zoom == other.zoom;
    }

    @Override
    public int hashCode() {
        return target.hashCode() * 31 + Float.hashCode(zoom);
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
