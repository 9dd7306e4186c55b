/*
 * Shows one walking path on a map view: a polyline, start and end location markers, two direction
 * markers, and a camera fitted to given bounds. All of these values come once from the
 * MapAttributes argument in readArguments. The fragment forwards its lifecycle to the MapView
 * (onCreate inside onCreateView, then onResume, onPause and onDestroy). On every resume it asks
 * for the map asynchronously, and initializeMap redraws the overlays on it.
 */
package de.quavatra.realtime.app.fragment;

import static de.quavatra.realtime.app.util.Log.D;
import static de.quavatra.realtime.app.util.Log.E;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.MapsInitializer;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.UiSettings;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.PolylineOptions;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PermissionChecker;
import de.quavatra.realtime.app.viewmodel.journey.MapAttributes;

public class IndividualPathMapFragment extends Fragment {
    public static final String TAG = IndividualPathMapFragment.class.getSimpleName();
    /**
     * Argument key for the parcelable MapAttributes written by newInstance and read in
     * readArguments.
     */
    public static final String ARGUMENT_KEY_MAP_ATTRIBUTES_ID = TAG + "ARGUMENT_KEY_MAP_ATTRIBUTES_ID";
    
    private MapView mapView;
    private PolylineOptions pathToDraw;
    private MarkerOptions startLocation;
    private MarkerOptions endLocation;
    private MarkerOptions startDirection;
    private MarkerOptions endDirection;
    private LatLngBounds mapBounds;
    /**
     * Padding in pixels applied around mapBounds when the camera is fitted.
     */
    private int padding;
 
    public static IndividualPathMapFragment newInstance(MapAttributes mapAttributes) {
        if(D) Log.d(TAG, "newInstance()");
        IndividualPathMapFragment fragment = new IndividualPathMapFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_KEY_MAP_ATTRIBUTES_ID, mapAttributes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(D) Log.d(TAG, "onCreateView()");

        View root = inflater.inflate(R.layout.fragment_footpath_map, container, false);
        
        mapView = (MapView) root.findViewById(R.id.mapview);
        // MapView needs its own onCreate before it is resumed or asked for a map, so it gets the
        // same saved state the fragment received.
        mapView.onCreate(savedInstanceState);
        
        
        if (getArguments() != null){
            readArguments();
        }
        
        return root;
    }
    
    private void readArguments() {
        if(D) Log.d(TAG, "readArguments()");
        // If the key is absent, every overlay field stays null, and initializeMap then draws
        // nothing and leaves the camera where it is.
        if((getArguments() != null) && getArguments().containsKey(ARGUMENT_KEY_MAP_ATTRIBUTES_ID)) {
            MapAttributes mapAttributes = getArguments().getParcelable(ARGUMENT_KEY_MAP_ATTRIBUTES_ID);
            pathToDraw = mapAttributes.polylineOptions;
            startLocation = mapAttributes.startLocationMarker;
            endLocation = mapAttributes.endLocationMarker;
            startDirection = mapAttributes.startDirectionMarker;
            endDirection = mapAttributes.endDirectionMarker;
            mapBounds = mapAttributes.bounds;
            padding = mapAttributes.padding;
        }
    }

    @Override
    public void onResume() {
    if (D) Log.d(TAG, "onResume()");
        // The map view is resumed before initialization and getMapAsync, and the fragment's own
        // onResume is called last.
        mapView.onResume();    
        
        int errorCode = MapsInitializer.initialize(getActivity());
        // A non-zero code is only logged; the map is still requested.
        if (errorCode != 0) {
            if (E) Log.e(TAG, "initializeMap() - Could not initialize Google Maps. ErrorCode: " + errorCode);
        }
        
        mapView.getMapAsync(new OnMapReadyCallback(){
            @Override
            public void onMapReady(GoogleMap map) {
                initializeMap(map);
            }});

        super.onResume();
    }
    
    /**
     * Runs each time the map becomes ready after a resume. It sets up the location layer and
     * marker handling, then draws the path when one was passed.
     */
    private void initializeMap(GoogleMap map) {
        if (D) Log.d(TAG, "initializeMap()");
        if (PermissionChecker.getInstance().hasLocationPermission(getActivity(), false)) {
            // The blue location dot is enabled only with location permission; the false argument
            // is passed on to the checker as is.
            map.setMyLocationEnabled(true);
        }
        
        UiSettings uiSettings = map.getUiSettings();
        // The my-location button is always hidden, even when the location dot is shown.
        uiSettings.setMyLocationButtonEnabled(false);

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Do nothing and return true to disable the default functionality.
                return true;
            }});
        
        
        if (pathToDraw != null) {
            // Clearing first matters because this runs on every resume; without it, the polyline
            // and markers would be added again each time.
            map.clear();
            map.addPolyline(pathToDraw);
            map.addMarker(startDirection);
            map.addMarker(endDirection);
            map.addMarker(startLocation);
            map.addMarker(endLocation);
            
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // Uses the full display size, so the fit works before the map view has been laid out.
            // Example: on a 1080 by 1920 display with padding 50, the bounds are fitted into a 980
            // by 1820 pixel area.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, width, height, padding));
        }
    }
    

    @Override
    public void onPause() {
        if (D) Log.d(TAG, "onPause()");
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (D) Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // The map view is destroyed after the fragment's own onDestroy, mirroring the forwarding
        // order used in onPause.
        mapView.onDestroy();
    }
 
  
}
