package com.elsarix.gidicab_rider.other.GetLatLng;

import com.google.android.gms.maps.model.LatLng;

/**
 * Receives the coordinates GetLatlng resolved. It is not called when the lookup fails.
 */
public interface GetLatlngListener {
    void onGetLatlng(LatLng latLng);
}
