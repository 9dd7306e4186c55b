/*
 * Stand-in for Maps for Business (com.google.android.m4b.maps), which is served nowhere and would
 * need a map renderer on the device. This is a plain model without drawing, holding only what the
 * app calls, so that the map screens run.
 */
package com.google.android.m4b.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.m4b.maps.model.CameraPosition;

/**
 * A fragment holding one map, made from the options in its arguments. The map lives as long as
 * the fragment; its camera is kept in the saved state, so a recreated fragment shows the same
 * place. The fragment's view is an empty FrameLayout that gives the map its size.
 */
public class SupportMapFragment extends Fragment {

    private static final String OPTIONS_KEY = "MapOptions";
    private static final String CAMERA_KEY = "camera";

    private GoogleMap map;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle args = new Bundle();
        args.putParcelable(OPTIONS_KEY, options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_KEY)) {
            CameraPosition camera = savedInstanceState.getParcelable(CAMERA_KEY);
            getMap().moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        getMap().setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMap().setView(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (map != null) {
            outState.putParcelable(CAMERA_KEY, map.getCameraPosition());
        }
    }

    /** Hands this fragment's map to the callback, posted to the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        getMap().deliverTo(callback);
    }

    private GoogleMap getMap() {
        if (map == null) {
            GoogleMapOptions options = getArguments() != null
                    ? (GoogleMapOptions) getArguments().getParcelable(OPTIONS_KEY) : null;
            map = new GoogleMap(options);
        }
        return map;
    }
}
