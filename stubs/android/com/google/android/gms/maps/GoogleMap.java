// Stands in for com.google.android.gms.maps.GoogleMap of Google Maps (play-services-maps). The map
// keeps its markers, polylines, camera and listeners and draws the markers and lines over a plain
// background; camera moves end at once and then report the camera idle, as a finished move does.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** Camera moves end at once and tell only the idle listener: a callback hears nothing. */
    public interface CancelableCallback {
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapLoadedCallback onMapLoadedCallback;

    private Marker infoWindowMarker;
    private View infoWindow;
    private int cameraMove;

    /** How the markers and lines reach their map. */
    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void remove(Object item) {
            removeItem(item);
        }

        @Override
        public void invalidate() {
            GoogleMap.this.invalidate();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            GoogleMap.this.hideInfoWindow(marker);
        }
    };

    private View view;
    private final List<OnMapReadyCallback> readyCallbacks = new ArrayList<>();
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    GoogleMap() {
    }

    // ---- the fragment's view

    View createView(Context context) {
        view = new MapLayout(context, this);
        for (OnMapReadyCallback callback : readyCallbacks) {
            getMapAsync(callback);
        }
        readyCallbacks.clear();
        return view;
    }

    void destroyView() {
        view = null;
    }

    /** Hands the map over on the main looper once the fragment has a view. */
    void getMapAsync(final OnMapReadyCallback callback) {
        if (view == null) {
            readyCallbacks.add(callback);
        } else {
            view.post(() -> callback.onMapReady(this));
        }
    }

    int width() {
        return view == null ? 0 : view.getWidth();
    }

    int height() {
        return view == null ? 0 : view.getHeight();
    }

    double pixelsPerDegree(float zoom) {
        float density = view == null ? 1f : view.getResources().getDisplayMetrics().density;
        return 256 * density * Math.pow(2, zoom) / 360.0;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    void onLayout() {
        if (onMapLoadedCallback != null && width() > 0) {
            final OnMapLoadedCallback callback = onMapLoadedCallback;
            onMapLoadedCallback = null;
            view.post(callback::onMapLoaded);
        }
    }

    // ---- markers and lines

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(owner, options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(owner, options);
        polylines.add(polyline);
        invalidate();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        infoWindowMarker = null;
        infoWindow = null;
        invalidate();
    }

    private void removeItem(Object item) {
        markers.remove(item);
        polylines.remove(item);
        if (item == infoWindowMarker) {
            hideInfoWindow(infoWindowMarker);
        }
        invalidate();
    }

    private void invalidate() {
        if (view != null) {
            view.invalidate();
        }
    }

    private void showInfoWindow(Marker marker) {
        if (!markers.contains(marker) || view == null) {
            return;
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    LinearLayout frame = new LinearLayout(view.getContext());
                    frame.setBackgroundColor(0xffffffff);
                    frame.addView(contents);
                    window = frame;
                }
            }
        }
        // The default window is a plain white box showing the title only, not the library's
        // bubble, which also shows the snippet; adapter contents likewise sit in a plain white
        // frame.
        if (window == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView text = new TextView(view.getContext());
            text.setBackgroundColor(0xffffffff);
            text.setTextColor(0xff000000);
            text.setText(marker.getTitle());
            window = text;
        }
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        infoWindowMarker = marker;
        infoWindow = window;
        invalidate();
    }

    private void hideInfoWindow(Marker marker) {
        if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindow = null;
            invalidate();
        }
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera.target, pixelsPerDegree(camera.zoom), width() / 2.0, height() / 2.0);
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update.move.apply(this, camera));
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update.move.apply(this, camera));
    }

    /** Like moveCamera: no animation is played and the callback hears nothing. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update.move.apply(this, camera));
    }

    /**
     * The camera takes the new position at once. On the main looper the idle listener is told,
     * unless a newer move came first. A move to where the camera already is reports nothing.
     */
    private void changeCamera(CameraPosition next) {
        if (next.equals(camera)) {
            return;
        }
        final int move = ++cameraMove;
        camera = next;
        invalidate();
        post(() -> {
            if (move == cameraMove && onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    private void post(Runnable runnable) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
    }

    // ---- settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Returns false when the style is not a JSON array, as a style that fails to parse does. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) {
                new JSONArray(style.getJson());
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The stand-in draws no location dot; as on a device, turning it on needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view != null
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    /** The stand-in draws the one plain background of a normal map. */
    public void setMapType(int type) {
    }

    // ---- listeners

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** Called once, on the main looper, when the map view has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        onLayout();
    }

    // ---- drawing and touch

    void draw(Canvas canvas) {
        canvas.drawColor(0xffe8e6df);
        Projection projection = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline polyline : polylines) {
            List<LatLng> points = polyline.getPoints();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                Point point = projection.toScreenLocation(points.get(i));
                if (i == 0) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffd93025);
        for (Marker marker : markers) {
            if (!marker.isVisible()) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            Rect bounds = iconBounds(marker, point);
            canvas.save();
            canvas.rotate(marker.getRotation(), point.x, point.y);
            // Without an icon the marker is drawn, and tapped, as a 16dp red dot, not the default
            // pin of Google Maps.
            if (marker.getIcon() == null) {
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, paint);
            } else {
                canvas.translate(bounds.left, bounds.top);
                marker.getIcon().getDrawable(view.getResources()).draw(canvas);
            }
            canvas.restore();
        }
        if (infoWindow != null) {
            Point point = projection.toScreenLocation(infoWindowMarker.getPosition());
            canvas.save();
            canvas.translate(point.x - infoWindow.getWidth() / 2f, iconBounds(infoWindowMarker, point).top - infoWindow.getHeight());
            infoWindow.draw(canvas);
            canvas.restore();
        }
    }

    private Rect iconBounds(Marker marker, Point point) {
        int width, height;
        if (marker.getIcon() == null) {
            width = height = Math.round(16 * view.getResources().getDisplayMetrics().density);
        } else {
            Drawable icon = marker.getIcon().getDrawable(view.getResources());
            width = icon.getBounds().width();
            height = icon.getBounds().height();
        }
        int left = Math.round(point.x - marker.getAnchorU() * width);
        int top = Math.round(point.y - marker.getAnchorV() * height);
        return new Rect(left, top, left + width, top + height);
    }

    /** A drag pans the camera; a tap clicks the marker under it, or else the map. */
    boolean onTouch(MotionEvent event) {
        // Only one-finger drags and taps are handled: unlike Google Maps there is no pinch,
        // double-tap or fling, and scroll gestures are the only UiSettings switch read here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!uiSettings.isScrollGesturesEnabled()) {
                    return true;
                }
                if (!dragging) {
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                        return true;
                    }
                    dragging = true;
                    cameraMove++;
                }
                double scale = pixelsPerDegree(camera.zoom);
                camera = CameraPosition.fromLatLngZoom(new LatLng(camera.target.latitude + (event.getY() - lastY) / scale,
                        camera.target.longitude - (event.getX() - lastX) / scale), camera.zoom);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (onCameraIdleListener != null) {
                        post(onCameraIdleListener::onCameraIdle);
                    }
                } else {
                    tap(new Point(Math.round(event.getX()), Math.round(event.getY())));
                }
                return true;
            default:
                return true;
        }
    }

    private void tap(Point point) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && iconBounds(marker, projection.toScreenLocation(marker.getPosition())).contains(point.x, point.y)) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    showInfoWindow(marker);
                    changeCamera(CameraPosition.fromLatLngZoom(marker.getPosition(), camera.zoom));
                }
                return;
            }
        }
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }
}
