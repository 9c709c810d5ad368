/*
 * Shows a full-size loading overlay inside a CoordinatorLayout together with a progress view
 * supplied by the caller, acting like a dialog without a window. The constructor inflates the
 * overlay into the container and hides it at once. show and hide toggle both views, and dismiss
 * removes the overlay for good. Once dismissed, dialogView is null, and every method then only
 * logs an error and returns, with isShowing reporting false.
 */
package com.elsarix.gidicab_rider.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.utilities.Constants;

public class SeamlessProgressDialog {
    private View SeamLessProgressView;
    private View dialogView;
    private CoordinatorLayout activityBaseView;

    public SeamlessProgressDialog(Context context, CoordinatorLayout bottomSheetContainer, View progressBar) {
        activityBaseView = bottomSheetContainer;
        SeamLessProgressView = progressBar;
        // attachToRoot is false so the next line can add the view with explicit match-parent
        // params.
        dialogView = LayoutInflater.from(context).inflate(R.layout.layout_seamless_progressbar, activityBaseView, false);
        activityBaseView.addView(dialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        hide();
    }

    public void setMessage(String message) {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        }
    }

    public void show() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        } else {
            dialogView.setVisibility(View.VISIBLE);
            SeamLessProgressView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        } else {
            dialogView.setVisibility(View.GONE);
            SeamLessProgressView.setVisibility(View.GONE);

        }
    }

    public void dismiss() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        } else {
            // Removing the view and nulling the field make dismissal final; a new instance is
            // needed to show the overlay again.
            activityBaseView.removeView(dialogView);
            SeamLessProgressView.setVisibility(View.GONE);
            dialogView = null;
        }
    }

    public boolean isShowing() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return false;
        } else {
            // Only the overlay's visibility is checked, not that of the progress view.
            return dialogView.getVisibility() == View.VISIBLE;
        }
    }
}
