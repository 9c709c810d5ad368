/*
 * Drives CircularProgressView's countdown: each frame turns the elapsed fraction into a sweep
 * angle and the number of whole seconds left.
 */
package com.elsarix.gidicab_rider.views.RideRequest;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ProgressAnimation extends Animation {
    CircularProgressView progressView;

    public ProgressAnimation(CircularProgressView progressView) {
        this.progressView = progressView;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Seconds remaining, e.g. a 180000 ms duration at fraction 0.5 gives 90.
        float time = (getDuration() * (1 - interpolatedTime)) / 1000;
        progressView.setProgressAndCounter(360 * interpolatedTime, Math.round(time));
        progressView.requestLayout();
    }
}
