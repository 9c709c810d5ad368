/*
 * Lets a favourite-place row reach its host, either to replace the place at a list position or to
 * choose a tapped item.
 */
package com.elsarix.gidicab_rider.views.FavouritePlaces;

public interface FavoriteDestinationListener {
    public void onReplace(int position);
    public void onClickPlaceItem(FavouritePlaceItem item);
}
