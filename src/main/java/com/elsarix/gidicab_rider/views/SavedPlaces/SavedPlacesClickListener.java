/*
 * Callbacks raised by the saved-places list: one for the add-place row, one carrying the tapped
 * saved place.
 */
package com.elsarix.gidicab_rider.views.SavedPlaces;

import com.elsarix.gidicab_rider.other.Address.PlaceItem;

public interface SavedPlacesClickListener {
    void onClickAddPlace();
    void onClickSavedPlaceItem(PlaceItem item);
}
