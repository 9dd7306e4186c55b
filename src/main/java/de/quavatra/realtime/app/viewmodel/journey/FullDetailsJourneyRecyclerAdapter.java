/*
 * Binds the rows of the detailed journey list: element rows and an embedded map row. Element rows
 * show a subtitle, a duration, an optional accessibility icon and an expand/collapse indicator,
 * and forward clicks to the one registered OnItemClickedListener. A map row fetches its GoogleMap
 * asynchronously on its first bind, and initializeMap stores it in the holder, adds four markers
 * and a polyline, and registers listeners. Later binds of the same holder go through updateMap,
 * which replaces only the markers whose positions changed and updates the polyline points. Both
 * paths move the camera to the attributes' bounds once the map has loaded.
 */
package de.quavatra.realtime.app.viewmodel.journey;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PermissionChecker;

/**
 * This class will be used if the compact mode of the journey is not active.
 */
public class FullDetailsJourneyRecyclerAdapter extends JourneyRecyclerAdapter {
    private static final String TAG = FullDetailsJourneyRecyclerAdapter.class.getName();

    /**
     * Used only for the location permission check when a map is first initialized.
     */
    private final Activity activity;

    /**
     * This interface is used to let someone implement this interface to react on
     * item click events on a list item.
     */
    public interface OnItemClickedListener {
        /**
         * The OnItemClicked callback is triggered when item inside the
         * recycler view is clicked.
         *
         * @param v The view that was clicked. Can be used to retrieve data from
         *          the view of the underling item
         */
        void onItemClicked(View v);

        /**
         * The OnMapItemClick callback is triggered when the map item
         * is clicked
         *
         * @param v The view that was clicked. Can be used to retrieve data from
         *          the view of the underling item
         */
        void onMapItemClicked(View v);
    }

    /**
     * May be null; every click path checks it before calling. It is read when the click happens,
     * so a listener registered after binding still receives clicks.
     */
    protected OnItemClickedListener listener = null;

    /**
     * Constructs a new FullDetailsJourneyRecyclerAdapter with the given {@link JourneyViewModel}.
     *
     * @param activity  the activity used for the location permission check
     * @param viewModel the view model, retrieved for the specific journey
     * @see {@link de.quavatra.realtime.app.viewmodel.ListViewModel} for further informations.
     */
    public FullDetailsJourneyRecyclerAdapter(Activity activity, JourneyViewModel viewModel) {
        super(viewModel);
        if (Log.D) {
            Log.d(TAG, "FullStopFirstJourneyRecyclerAdapter");
        }
        this.activity = activity;
    }

    @Override
    protected ViewHolder onCreateJourneyElementViewHolder(ViewGroup parent) {
        if (Log.V) {
            Log.v(TAG, "onCreateJourneyElementViewHolder()");
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_journey_element,
                parent, false);
        return new JourneyElementHeaderViewHolder(v);
    }


    @Override
    protected void onBindJourneyElementViewHolder(final JourneyElementHeaderViewHolder viewHolder, int position) {
        if (Log.V) {
            Log.v(TAG, "onBindJourneyElementViewHolder()");
        }
        final JourneyElementAttributes attributes = viewModel.getJourneyElementAttributesCastedItem(position);

        // A new click listener is set on each bind. It replaces the one left on a recycled holder
        // from a previous position.
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.V) {
                    Log.v(TAG, "onClick()");
                }
                if (listener != null) {
                    listener.onItemClicked(viewHolder.root);
                }
            }
        });
        viewHolder.subtitleTextView.setText(attributes.subtitle);
        viewHolder.durationTextView.setText(attributes.durationText);
        // The icon is shown only for public transport trips that carry one. Every other case sets
        // GONE, so a recycled holder does not keep another row's icon.
        if (attributes instanceof PublicTransportTripAttributes
                && ((PublicTransportTripAttributes) attributes).accessibleIcon != null) {
            viewHolder.isAccessibleImageView.setVisibility(View.VISIBLE);
            viewHolder.isAccessibleImageView.setImageDrawable(((PublicTransportTripAttributes) attributes).accessibleIcon);
        } else {
            viewHolder.isAccessibleImageView.setVisibility(View.GONE);
        }
        // The icon is picked from the expanded state, and the next block hides it entirely for
        // elements that cannot expand.
        if (attributes.isExpanded()) {
            viewHolder.expandCollapseImageView.setImageResource(R.drawable.ic_collapse);
        } else {
            viewHolder.expandCollapseImageView.setImageResource(R.drawable.ic_expand);
        }
        if (!attributes.isExpandable) {
            viewHolder.expandCollapseImageView.setVisibility(View.GONE);
        } else {
            viewHolder.expandCollapseImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Register an implementation of {@link OnItemClickedListener} to
     * receive click events from within this adapter instance.
     *
     * @param listener Implementation of {@link OnItemClickedListener}
     */
    public void setOnItemClickedListener(OnItemClickedListener listener) {
        if (Log.V) {
            Log.v(TAG, "setOnItemClickedListener()");
        }
        // Only one listener is held; each call replaces the previous one, and passing null stops
        // click forwarding.
        this.listener = listener;
    }

    @Override
    protected ViewHolder onCreateMapViewHolder(ViewGroup parent) {
        if (Log.V) {
            Log.v(TAG, "onCreateMapViewHolder()");
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_journey_element_map,
                parent, false);
        return new MapViewHolder(v);
    }

    @Override
    protected void onBindMapViewHolder(final MapViewHolder viewHolder, int position) {
        if (Log.D) {
            Log.d(TAG, "onBindStepViewHolder() " + position);
        }
        final MapAttributes attributes = viewModel.getMapAttributesCastedItem(position);

        // Without bounds nothing is bound, so the holder keeps whatever map content it already
        // shows.
        if (attributes.bounds != null) {
            // A non-null map means an earlier bind already ran initializeMap on this holder, so
            // only the content needs updating.
            if (viewHolder.map != null) {
                updateMap(attributes, viewHolder);
            } else {
                viewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // The check is repeated because two binds can each request the map before
                        // either callback runs. The first callback initializes the map, and the
                        // second finds it set and only updates.
                        if (viewHolder.map != null) {
                            updateMap(attributes, viewHolder);
                        } else {
                            initializeMap(googleMap, attributes, viewHolder);
                        }
                    }
                });
            }
        }
    }

    private void updateMap(final MapAttributes attributes, final MapViewHolder viewHolder) {
        if (Log.D) {
            Log.d(TAG, "updateMap()");
        }

        // The camera move waits for the map to load, because newLatLngBounds with only a padding
        // needs the map view to have a size. This replaces the callback set by the previous bind.
        viewHolder.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                viewHolder.map.moveCamera(CameraUpdateFactory.
                        newLatLngBounds(attributes.bounds, attributes.padding));
            }
        });

        // Each marker is removed and re-added only when its position differs. When positions are
        // equal, the existing marker is kept unchanged. These comparisons rely on initializeMap
        // having set all four marker fields and the polyline.
        if (!viewHolder.startLocationMarker.getPosition().equals(attributes.startLocationMarker.getPosition())) {
            viewHolder.startLocationMarker.remove();
            viewHolder.startLocationMarker = viewHolder.map.addMarker(attributes.startLocationMarker);
        }
        if (!viewHolder.endLocationMarker.getPosition().equals(attributes.endLocationMarker.getPosition())) {
            viewHolder.endLocationMarker.remove();
            viewHolder.endLocationMarker = viewHolder.map.addMarker(attributes.endLocationMarker);
        }
        if (!viewHolder.startDirectionMarker.getPosition().equals(attributes.startDirectionMarker.getPosition())) {
            viewHolder.startDirectionMarker.remove();
            viewHolder.startDirectionMarker = viewHolder.map.addMarker(attributes.startDirectionMarker);
        }
        if (!viewHolder.endDirectionMarker.getPosition().equals(attributes.endDirectionMarker.getPosition())) {
            viewHolder.endDirectionMarker.remove();
            viewHolder.endDirectionMarker = viewHolder.map.addMarker(attributes.endDirectionMarker);
        }

        // List.equals compares the points one by one, so the polyline is rewritten only when any
        // coordinate or the point count differs.
        if (!viewHolder.polyLine.getPoints().equals(attributes.polylineOptions.getPoints())) {
            viewHolder.polyLine.setPoints(attributes.polylineOptions.getPoints());
        }
    }

    private void initializeMap(final GoogleMap googleMap, final MapAttributes attributes,
                               final MapViewHolder viewHolder) {
        if (Log.D) {
            Log.d(TAG, "initializeMap()");
        }

        // The map is stored first: addMarkersToMap reads viewHolder.map, and later binds use it to
        // choose updateMap.
        viewHolder.map = googleMap;

        // The my-location layer is enabled only when the permission check passes. A
        // SecurityException that still occurs is logged and the map is set up without that layer.
        if (PermissionChecker.getInstance().hasLocationPermission(activity, false)) {
            try {
                googleMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                if (Log.D) {
                    Log.d(TAG, "initializeMap() with SecurityException: " + e );
                }
            }
        }
        // With gestures disabled the map stays fixed inside the list, and taps reach the listener
        // through the map click handler instead.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                googleMap.moveCamera(CameraUpdateFactory.
                        newLatLngBounds(attributes.bounds, attributes.padding));
            }
        });

        // This fills the four marker fields and the polyline field that updateMap later compares
        // against.
        addMarkersToMap(attributes, viewHolder);
        viewHolder.polyLine = googleMap.addPolyline(attributes.polylineOptions);
        registerListeners(googleMap, viewHolder);
        // MapView needs its lifecycle calls forwarded to it; calling onResume here lets the new
        // map start drawing.
        viewHolder.mapView.onResume();
    }

    private void addMarkersToMap(MapAttributes attributes, MapViewHolder viewHolder) {
        if (Log.D) {
            Log.d(TAG, "addMarkersToMap()");
        }
        viewHolder.startDirectionMarker = viewHolder.map.addMarker(attributes.startDirectionMarker);
        viewHolder.endDirectionMarker = viewHolder.map.addMarker(attributes.endDirectionMarker);
        viewHolder.startLocationMarker = viewHolder.map.addMarker(attributes.startLocationMarker);
        viewHolder.endLocationMarker = viewHolder.map.addMarker(attributes.endLocationMarker);
    }

    private void registerListeners(GoogleMap googleMap, final MapViewHolder viewHolder) {
        if (Log.V) {
            Log.v(TAG, "registerListeners()");
        }
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the tap, so the map's default marker handling is skipped
                // and only the info window is shown.
                marker.showInfoWindow();
                return true;
            }
        });

        // A tap anywhere on the map is reported as a click on the holder's root view, so the map
        // row behaves like a clickable list item.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (Log.V) {
                    Log.v(TAG, "onMapClick()");
                }
                if (listener != null) {
                    listener.onMapItemClicked(viewHolder.root);
                }
            }
        });
    }
}
