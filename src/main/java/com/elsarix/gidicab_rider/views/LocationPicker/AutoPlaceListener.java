/*
 * Receives the prediction a rider tapped in the place list.
 */
package com.elsarix.gidicab_rider.views.LocationPicker;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

public interface AutoPlaceListener {
    void onSelectPlace(AutocompletePrediction data);
}
