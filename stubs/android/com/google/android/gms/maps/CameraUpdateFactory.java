// Stands in for com.google.android.gms.maps.CameraUpdateFactory of Google Maps (play-services-maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((map, current) -> cameraPosition);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((map, current) -> CameraPosition.fromLatLngZoom(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((map, current) -> CameraPosition.fromLatLngZoom(latLng, GoogleMap.clampZoom(zoom)));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((map, current) -> CameraPosition.fromLatLngZoom(current.target, GoogleMap.clampZoom(zoom)));
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the map less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((map, current) -> {
            int width = map.width() - 2 * padding, height = map.height() - 2 * padding;
            if (map.width() == 0 || map.height() == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            // Spans are taken in plain degrees on the linear projection, not Mercator as Google
            // Maps uses, so the zoom chosen differs from the library's away from the equator, and
            // a longitude span across the antimeridian comes out negative and is skipped.
            double spanLat = bounds.northeast.latitude - bounds.southwest.latitude;
            double spanLng = bounds.northeast.longitude - bounds.southwest.longitude;
            double zoom = GoogleMap.MAX_ZOOM;
            if (spanLat > 0) {
                zoom = Math.min(zoom, log2(Math.max(height, 1) / (spanLat * map.pixelsPerDegree(0))));
            }
            if (spanLng > 0) {
                zoom = Math.min(zoom, log2(Math.max(width, 1) / (spanLng * map.pixelsPerDegree(0))));
            }
            return CameraPosition.fromLatLngZoom(bounds.getCenter(), GoogleMap.clampZoom((float) zoom));
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
