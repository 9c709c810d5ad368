// Part of the stand-in for Google Maps (play-services-maps): the view a map fragment shows, on
// which the map draws and which passes its touches to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.FrameLayout;

final class MapLayout extends FrameLayout {
    private final GoogleMap map;

    MapLayout(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.onTouch(event);
    }
}
