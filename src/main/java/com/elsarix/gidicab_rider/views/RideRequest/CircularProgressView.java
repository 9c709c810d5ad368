/*
 * Draws a circular countdown: a base disc, a pie-shaped arc that sweeps clockwise from twelve
 * o'clock by the progress angle, an inner disc that covers the arc's centre so only a ring shows,
 * and a centred seconds label. Callers push the angle and seconds through setProgressAndCounter
 * and then ask for a redraw, while setSuccess or setError switch the drawing to a final state.
 * When the label is built for a count below 6, a registered InteractionListener is told once
 * through onCancelTimeOut.
 */
package com.elsarix.gidicab_rider.views.RideRequest;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

public class CircularProgressView extends View {
    private TextPaint counterTextPaint;
    private Paint circlePaint;
    private Paint progressPaint;
    private float mTextWidth;
    private int counter = 0;
    private int baseCircleColor = Color.RED, progressArcColor = Color.RED, insideCircleColor = Color.RED;
    private float mExampleDimension = 0;
    private float progressWidth = 10;
    private InteractionListener listener;
    /**
     * Public flags read by onDraw; once set by setSuccess or setError, nothing in this class
     * clears them. If both are set, the red ERROR fill overrides the success colour.
     */
    public Boolean SUCCESS = false;
    public Boolean ERROR = false;
    private Drawable successDrawable, failureDrawable;
    /**
     * Keeps onCancelTimeOut to a single call per view, even though getTimeString runs on every
     * measurement and every draw.
     */
    private Boolean onCancelTimeOutCalledOnce = false;
    /**
     * Sweep of the arc in degrees, 0 to 360 when driven by ProgressAnimation; the progress XML
     * attribute can give a starting value.
     */
    private float progress = 0f;
    public interface InteractionListener {
        void onCancelTimeOut();
    }


    public CircularProgressView(Context context) {
        super(context);
        init(null, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads the colours, text size, ring width, starting sweep and optional success and failure
     * drawables from XML, falling back to the field defaults (red, 0, 10 px, 0). The label's text
     * size comes only from example_dimension here or from setExampleDimension later.
     */
    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircularProgressView, defStyle, 0);
        baseCircleColor = a.getColor(R.styleable.CircularProgressView_base_circle_color, baseCircleColor);
        insideCircleColor = a.getColor(R.styleable.CircularProgressView_inside_circle_color, insideCircleColor);
        progressArcColor = a.getColor(R.styleable.CircularProgressView_progress_arc_color, progressArcColor);
        mExampleDimension = a.getDimension(R.styleable.CircularProgressView_example_dimension, mExampleDimension);
        progressWidth = a.getDimension(R.styleable.CircularProgressView_progress_width, progressWidth);
        progress = a.getFloat(R.styleable.CircularProgressView_progress, progress);
        if (a.hasValue(R.styleable.CircularProgressView_success_drawable)) {
            successDrawable = a.getDrawable(
                    R.styleable.CircularProgressView_success_drawable);
            // setCallback lets the drawable ask this view to redraw when the drawable changes.
            successDrawable.setCallback(this);
        }
        if (a.hasValue(R.styleable.CircularProgressView_failure_drawable)) {
            failureDrawable = a.getDrawable(
                    R.styleable.CircularProgressView_failure_drawable);
            failureDrawable.setCallback(this);
        }
        a.recycle();

        // Set up a default TextPaint object
        counterTextPaint = new TextPaint();
        counterTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        counterTextPaint.setTextAlign(Paint.Align.LEFT);
        counterTextPaint.setTypeface(MyApplication.openSansSemiBold);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(progressArcColor);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Reapplies size and white colour and re-measures the current label so onDraw can centre it
     * horizontally. It has to run after the counter changes or the centring width is stale, and
     * because it calls getTimeString it can fire the timeout callback.
     */
    private void invalidateTextPaintAndMeasurements() {
        counterTextPaint.setTextSize(mExampleDimension);
        counterTextPaint.setColor(Color.WHITE);
        mTextWidth = counterTextPaint.measureText(getTimeString());

        counterTextPaint.getFontMetrics();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;


        // Inner disc diameter is the content width minus one ring width per side, e.g. 200 px
        // content and a 10 px ring give 180 px (radius 90), leaving a 10 px band of arc visible.
        float progressArcWidth = contentWidth - progressWidth * 2;

        // Base colour while counting, the arc colour on success, and red on error, with error
        // checked last so it wins.
        int circleColor = baseCircleColor;
        if (SUCCESS)
            circleColor = progressArcColor;
        if (ERROR)
            circleColor = Color.RED;
        circlePaint.setColor(circleColor);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, contentWidth / 2, circlePaint);



        if (!SUCCESS && !ERROR) {
            RectF oval = new RectF(paddingLeft, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight);
            // Starts at 270° (twelve o'clock) and sweeps clockwise by progress; useCenter true
            // draws a filled wedge whose middle the next circle covers.
            canvas.drawArc(oval, 270f, progress, true, progressPaint);

            circlePaint.setColor(insideCircleColor);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, progressArcWidth / 2, circlePaint);

            // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline
            // down until the glyphs are centred on the view's midline.
            int textYPos = (int) (getHeight() / 2 - (counterTextPaint.descent() + counterTextPaint.ascent()) / 2);
            canvas.drawText(getTimeString(), (getWidth() - mTextWidth) / 2, textYPos, counterTextPaint);
        }

        if (SUCCESS) {
            if (successDrawable != null) {
                // The success icon sits in a fixed 120 by 120 pixel box centred in the view,
                // whatever the view's size.
                int width = 120;
                int height = 120;
                int left = (getWidth() - width) / 2;
                int top = (getHeight() - height) / 2;
                int right = (getWidth() + width) / 2;
                int bottom = (getHeight() + height) / 2;

                successDrawable.setBounds(left, top, right, bottom);
                successDrawable.draw(canvas);
            }
        }

        if (ERROR) {
            int textYPos = (int) (getHeight() / 2 - (counterTextPaint.descent() + counterTextPaint.ascent()) / 2);
            // "00" is centred with the width measured for the last countdown label.
            canvas.drawText("00", (getWidth() - mTextWidth) / 2, textYPos, counterTextPaint);
        }
    }

    /**
     * Stores both values and re-measures the label but schedules no redraw; the caller has to
     * trigger one.
     */
    public void setProgressAndCounter(float progress, int counter) {
        this.counter = counter;
        this.progress = progress;
        invalidateTextPaintAndMeasurements();
    }

    private String getTimeString() {
        // Counts below 10 are zero-padded to two digits, so 5 becomes "05". Reaching the first
        // branch (below 6) is also what triggers the one-time timeout callback.
        if (counter < 6) {
            // Near the end of the countdown, notify the listener a single time
            if (listener != null && !onCancelTimeOutCalledOnce) {
                onCancelTimeOutCalledOnce = true;
                listener.onCancelTimeOut();
            }
            return "0" + counter;
        } else {
            // Counts from 6 to 9 also get a leading zero, while 10 and above are printed as they
            // are, e.g. 125 stays "125".
            return (counter < 10 ? "0" : "") + counter;
        }
    }

    public void setSuccess() {
        SUCCESS = true;
    }

    public void setError() {
        ERROR = true;
    }

    public float getExampleDimension() {
        return mExampleDimension;
    }

    /**
     * Sets the view's example dimension attribute value. In the example view, this dimension
     * is the font size.
     *
     * @param exampleDimension The example dimension attribute value to use.
     */
    public void setExampleDimension(float exampleDimension) {
        mExampleDimension = exampleDimension;
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Until a listener is set, the timeout check in getTimeString does nothing and leaves the flag
     * unset, so a low count seen earlier still triggers the callback after registration.
     */
    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

}
