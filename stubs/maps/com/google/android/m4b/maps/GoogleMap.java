/*
 * Stand-in for Maps for Business (com.google.android.m4b.maps), which is served nowhere and would
 * need a map renderer on the device. This is a plain model without drawing, holding only what the
 * app calls, so that the map screens run.
 */
package com.google.android.m4b.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map as a model: its markers, polylines, camera, map type, my-location switch, UI settings and
 * listeners. Nothing is drawn. Callbacks (map ready, camera change, map loaded) are posted to the
 * main looper, so they come after the call that causes them and in the order of those calls. The
 * view size, for the projection and bounds fits, is that of the view showing the map, or the
 * display's while that view is not laid out.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private static final CameraPosition DEFAULT_CAMERA = new CameraPosition(new LatLng(0, 0), 0, 0, 0);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings;
    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private View view;

    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;

    GoogleMap(GoogleMapOptions options) {
        camera = (options != null && options.camera != null) ? options.camera : DEFAULT_CAMERA;
        uiSettings = new UiSettings();
    }

    /** The view that shows this map (null: none), whose size the projection uses. */
    void setView(View view) {
        this.view = view;
    }

    /** Hands this map to the callback, posted. */
    void deliverTo(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(GoogleMap.this);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes all markers and polylines. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /** Sets the camera at once; the camera-change listener hears of it (posted). */
    public void moveCamera(CameraUpdate update) {
        camera = update.move.apply(camera, widthPx(), heightPx(), displayMetrics().density);
        final CameraPosition moved = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    /** Nothing is drawn, so there are no steps in between: the same as moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, widthPx(), heightPx(), displayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The stand-in draws no location layer.
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        // The stand-in takes no touches, so there is no long click to pass on.
    }

    /**
     * The stand-in map is loaded as soon as it exists, so the callback is called once, posted,
     * unless another one replaces it before.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onMapLoadedCallback == callback) {
                    onMapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            }
        });
    }

    // Only in the stand-in, not in the library: what the map holds, and the listeners the app set,
    // so that a test can look at the map and tap it through the app's own listeners (there is no
    // screen to tap).

    /** The markers on the map, oldest first (read-only). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The polylines on the map, oldest first (read-only). */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    private boolean isLaidOut() {
        return view != null && view.getWidth() > 0 && view.getHeight() > 0;
    }

    private int widthPx() {
        return isLaidOut() ? view.getWidth() : displayMetrics().widthPixels;
    }

    private int heightPx() {
        return isLaidOut() ? view.getHeight() : displayMetrics().heightPixels;
    }

    private DisplayMetrics displayMetrics() {
        return view != null ? view.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }
}
