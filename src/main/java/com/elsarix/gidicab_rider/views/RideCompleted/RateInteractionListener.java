/*
 * Callback receiving the star rating and comment text submitted from RateRiderDialog.
 */
package com.elsarix.gidicab_rider.views.RideCompleted;

public interface RateInteractionListener{
    void onRateSubmit(float rating, String comment);
}
