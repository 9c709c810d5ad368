package com.elsarix.gidicab_rider.views.CustomPickUpLocation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment whose view is the map wrapped in a MapWrapperLayout, so touches on the map can be
 * followed.
 */
public class CustomMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        MapWrapperLayout mapWrapperLayout = new MapWrapperLayout(getActivity());
        mapWrapperLayout.addView(mapView);
        return mapWrapperLayout;
    }
}
