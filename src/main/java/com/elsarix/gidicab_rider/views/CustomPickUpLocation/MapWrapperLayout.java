package com.elsarix.gidicab_rider.views.CustomPickUpLocation;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame around the map view that reports every touch on the map to an OnDragListener, if one is
 * set.
 */
public class MapWrapperLayout extends FrameLayout {

    public interface OnDragListener {
        void onDrag(MotionEvent motionEvent);
    }

    private OnDragListener onDragListener;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        this.onDragListener = onDragListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (onDragListener != null) {
            onDragListener.onDrag(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
