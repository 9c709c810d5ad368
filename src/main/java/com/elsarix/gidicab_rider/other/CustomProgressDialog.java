/*
 * Overlays a spinning loading image on an activity's CoordinatorLayout. The constructor inflates
 * the overlay into the base view once, starts its rotation and then hides it, so it is present but
 * invisible until show or showFullView. show displays the overlay with the inner fullView gone,
 * showFullView displays both, and hide clears the animation and hides both. dismiss removes the
 * overlay and nulls dialogView, after which every method only logs and returns, with isShowing
 * reporting false.
 */
package com.elsarix.gidicab_rider.other;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.utilities.Constants;

/*
 this is used to show a progress indicator on top of the given base view.
 */
public class CustomProgressDialog {
    /**
     * Set to null by dismiss; that null is the dismissed marker every method checks.
     */
    private View dialogView;
    private CoordinatorLayout activityBaseView;
    private ImageView progressImageView;
    private RotateAnimation rotate;
    private View fullView;
    private Context context;

    public CustomProgressDialog(Context context, CoordinatorLayout baseView) {
        activityBaseView = baseView;
        this.context = context;
        dialogView = LayoutInflater.from(context).inflate(R.layout.layout_custom_progressbar, baseView, false);
        activityBaseView.addView(dialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        progressImageView = dialogView.findViewById(R.id.loadingIV);
        fullView = dialogView.findViewById(R.id.fullView);
        // One full turn about the image centre every 500 ms, at constant speed, repeated until
        // cleared.
        rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotate.setDuration(500);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        progressImageView.startAnimation(rotate);
        // hide clears the animation just started, so nothing spins until show or showFullView
        // restarts it.
        hide();
    }

    public void setMessage(String message) {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        }
    }

    public void show() {
        // Skips showing while the owning activity is finishing; other contexts are not checked.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        }
        // The animation is restarted here because hide cleared it.
        progressImageView.startAnimation(rotate);
        dialogView.setVisibility(View.VISIBLE);
        fullView.setVisibility(View.GONE);

    }

    public void showFullView() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        }
        progressImageView.startAnimation(rotate);
        fullView.setVisibility(View.VISIBLE);
        dialogView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        }
        progressImageView.clearAnimation();
        fullView.setVisibility(View.GONE);
        dialogView.setVisibility(View.GONE);
    }

    public void dismiss() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return;
        }
        progressImageView.clearAnimation();
        // After removal the overlay cannot be shown again; a new instance is needed.
        activityBaseView.removeView(dialogView);
        dialogView = null;

    }

    public boolean isShowing() {
        if (dialogView == null) {
            Constants.makeLog("Error: Dialog already dismissed");
            return false;
        }
        // True after show or showFullView, false after hide.
        return dialogView.getVisibility() == View.VISIBLE;
    }


}
