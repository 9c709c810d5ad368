package com.elsarix.gidicab_rider.views.CustomPickUpLocation;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of the quote and place picker screens.
 */
public class CustomMapFragment extends SupportMapFragment {
}
