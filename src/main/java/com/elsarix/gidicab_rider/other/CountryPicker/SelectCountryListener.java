/*
 * Callback that receives the CountryItem the user picked from the list.
 */
package com.elsarix.gidicab_rider.other.CountryPicker;

public interface SelectCountryListener {
    void onSelectCountry(CountryItem country);
}
