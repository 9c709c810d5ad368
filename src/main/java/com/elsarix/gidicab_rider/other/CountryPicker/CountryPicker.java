/*
 * Adds a country list as a bottom sheet to a CoordinatorLayout supplied by the caller, with a
 * black dimming view beneath it, and drives both from the sheet's state. Typing in the search
 * field refilters the CountryAdapter in place by country name, and a selection goes to the
 * SelectCountryListener handed to the adapter. show() and hide() only move the sheet between
 * expanded and collapsed, and the callback reacts to each change. The slide offset sets the dim
 * level, expansion makes the dim view collapse the sheet when tapped, and collapse hides the dim
 * view again.
 */
package com.elsarix.gidicab_rider.other.CountryPicker;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

public class CountryPicker {

    private RecyclerView recyclerView;
    private CountryAdapter adapter;
    private BottomSheetBehavior bottomSheetBehavior;
    private EditText searchET;
    private View backgroundView;
    private TextView errorTV;


    public CountryPicker(Context context, CoordinatorLayout coordinatorLayout, SelectCountryListener listener) {
        backgroundView = new View(context);
        backgroundView.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));
        backgroundView.setBackgroundColor(Color.BLACK);

        View sheetView = LayoutInflater.from(context).inflate(R.layout.layout_country_picker, coordinatorLayout, false);
        // The dim view is added first so that the sheet is drawn above it.
        coordinatorLayout.addView(backgroundView);
        coordinatorLayout.addView(sheetView);

        adapter = new CountryAdapter(context, listener);

        recyclerView = sheetView.findViewById(R.id.recyclerView);
        searchET = sheetView.findViewById(R.id.searchET);
        errorTV = sheetView.findViewById(R.id.errorTV);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        bottomSheetBehavior = BottomSheetBehavior.from(sheetView);
        // With a peek height of 0, no part of the sheet is visible when collapsed, so collapsed
        // acts as hidden.
        bottomSheetBehavior.setPeekHeight(0);
        bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
        backgroundView.setVisibility(View.GONE);

        errorTV.setVisibility(View.GONE);
        errorTV.setTypeface(MyApplication.openSansLight);
        searchET.setTypeface(MyApplication.openSansLight);

        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Rebuilds the visible list from adapter.staticSearchData on every keystroke. It
                // matches case-insensitively anywhere in the name only, so "nig" matches "Nigeria"
                // and an empty query matches every entry.
                adapter.clear();
                for(int j = 0; j < adapter.staticSearchData.size(); j++){
                    CountryItem item = adapter.staticSearchData.get(j);

                    if(item.name.toLowerCase().contains(charSequence.toString().toLowerCase())){
                        adapter.addItem(item);
                    }
                }
                // An empty result shows the error text instead of a blank list.
                if(adapter.getItemCount() == 0){
                    errorTV.setVisibility(View.VISIBLE);
                }else {
                    errorTV.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private View.OnClickListener onClickBackground = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    };

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View view, int state) {
            if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                // Once the sheet is collapsed, the dim view stops intercepting taps and leaves the
                // layout.
                backgroundView.setOnClickListener(null);
                backgroundView.setVisibility(View.GONE);
            }
            else if (state == BottomSheetBehavior.STATE_EXPANDED) {
                backgroundView.setOnClickListener(onClickBackground);
            }
        }

        @Override
        public void onSlide(@NonNull View view, float offset) {
            // Alpha follows the slide offset only below 0.7, so the dimming stays under 0.7
            // opacity; at an offset of 0.5 the view is half transparent.
            if(offset < 0.7){
                backgroundView.setAlpha(offset);
            }
        }
    };

    public void show() {
        if(bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            // Starting from alpha 0 lets onSlide fade the dim view in as the sheet rises.
            backgroundView.setAlpha(0);
            backgroundView.setVisibility(View.VISIBLE);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public void hide() {
        if(bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }



}
