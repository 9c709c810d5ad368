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
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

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

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private int mapType = MAP_TYPE_NORMAL;

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapLoadedCallback onMapLoadedCallback;

    private Marker infoWindowMarker;
    private View infoWindow;
    private int cameraMove;
    private CancelableCallback pendingCallback;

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

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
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
        if (window == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView text = new TextView(view.getContext());
            text.setBackgroundColor(0xffffffff);
            text.setTextColor(0xff000000);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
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
        return new Projection(camera.target, pixelsPerDegree(camera.zoom),
                paddingLeft + (width() - paddingLeft - paddingRight) / 2.0,
                paddingTop + (height() - paddingTop - paddingBottom) / 2.0);
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update.move.apply(this, camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update.move.apply(this, camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    /** Like moveCamera, except that the callback hears how the move ended; no animation is played. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update.move.apply(this, camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    /**
     * The camera takes the new position at once. On the main looper the move listeners are told,
     * then the callback and the idle listener, unless a newer move came first (the callback then
     * hears onCancel). A move to where the camera already is reports nothing but onFinish.
     */
    private void changeCamera(CameraPosition next, final int reason, final CancelableCallback callback) {
        if (next.equals(camera)) {
            if (callback != null) {
                post(callback::onFinish);
            }
            return;
        }
        cancelPendingCallback();
        final int move = ++cameraMove;
        camera = next;
        pendingCallback = callback;
        invalidate();
        post(() -> {
            if (move != cameraMove) {
                return;
            }
            if (onCameraMoveStartedListener != null) {
                onCameraMoveStartedListener.onCameraMoveStarted(reason);
            }
            if (onCameraMoveListener != null) {
                onCameraMoveListener.onCameraMove();
            }
            if (pendingCallback != null) {
                CancelableCallback finished = pendingCallback;
                pendingCallback = null;
                finished.onFinish();
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    private void cancelPendingCallback() {
        if (pendingCallback != null) {
            final CancelableCallback cancelled = pendingCallback;
            pendingCallback = null;
            post(cancelled::onCancel);
        }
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

    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        invalidate();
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

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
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
        canvas.drawColor(mapType == MAP_TYPE_NONE ? 0xffffffff : 0xffe8e6df);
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
                    cancelPendingCallback();
                    cameraMove++;
                    if (onCameraMoveStartedListener != null) {
                        onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                    }
                }
                double scale = pixelsPerDegree(camera.zoom);
                camera = new CameraPosition(new LatLng(camera.target.latitude + (event.getY() - lastY) / scale,
                        camera.target.longitude - (event.getX() - lastX) / scale), camera.zoom, camera.tilt, camera.bearing);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                if (onCameraMoveListener != null) {
                    onCameraMoveListener.onCameraMove();
                }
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
                    changeCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing),
                            OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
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
