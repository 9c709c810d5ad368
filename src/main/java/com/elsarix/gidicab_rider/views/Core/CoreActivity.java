package com.elsarix.gidicab_rider.views.Core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.elsarix.gidicab_rider.other.CustomProgressDialog;
import com.elsarix.gidicab_rider.other.PreferenceManager;

import java.util.Locale;

/**
 * Base of every screen: context and preferenceManager are set in onCreate, the stored language is
 * applied there, and a progress overlay is available at any time after onCreate.
 */
public class CoreActivity extends AppCompatActivity {

    protected Context context;
    protected PreferenceManager preferenceManager;
    /**
     * True between onPause and onResume; timer threads read it to skip work while hidden.
     */
    protected boolean isActivityInBackground = false;

    private CoordinatorLayout progressLayout;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        preferenceManager = new PreferenceManager(this);
        // Applied before the subclass inflates its layout, so its texts come in that language.
        setLocale(preferenceManager.getSelectedLanguage());
    }

    /**
     * Subclasses look up their views here and call super first.
     */
    protected void initViews() {

    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * Shows the progress overlay over the content; touches pass through it. setContentView removes
     * it, and the next call adds it again.
     */
    public void showProgressD() {
        if (progressDialog == null || progressLayout.getParent() == null) {
            progressLayout = new CoordinatorLayout(this);
            addContentView(progressLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            progressDialog = new CustomProgressDialog(this, progressLayout);
        }
        progressDialog.show();
    }

    /**
     * Safe to call when nothing is shown, and any number of times.
     */
    public void hideProgressD() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.hide();
    }

    protected boolean isShowingProgerss() {
        return progressDialog != null && progressLayout.getParent() != null && progressDialog.isShowing();
    }

    /**
     * lang is a language code such as "en" or "fr". Views inflated afterwards use it.
     */
    protected void setLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityInBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityInBackground = true;
    }
}
