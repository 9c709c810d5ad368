package com.elsarix.gidicab_rider.views.CustomPickUpLocation;

import android.view.MotionEvent;

/**
 * Holds the drag listener type the quote screen declares.
 */
public class MapWrapperLayout {

    public interface OnDragListener {
        void onDrag(MotionEvent motionEvent);
    }
}
