/*
 * Shows transit stop points from StaticMapDataFacadeSync as markers on a Google map, adding and
 * removing them for the visible region in two background tasks that rerun whenever the camera
 * moves. Tapping a stop or long-pressing the map selects it, slides up a marker info panel and,
 * outside the base flavor, offers routing from or to the selection. While a stop is selected, a
 * toggle can poll a UraVehicleLocationResponseProvider and draw live vehicle markers. Shared state
 * is the selection fields plus paired stop/vehicle-to-marker maps, touched on the UI thread, and
 * concurrent sets that the tasks copy off it. The map arrives through getMapAsync in each
 * onResume, and the Play services client lives from onStart to onStop.
 */
package de.quavatra.realtime.app.fragment;

import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.GoogleMapOptions;
import com.google.android.m4b.maps.MapsInitializer;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.VisibleRegion;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import de.quavatra.realtime.app.BuildConfig;
import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.activity.StopPointActivity;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.drawable.MarkerIconFactory;
import de.quavatra.realtime.app.service.FetchAddressIntentService;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraResponse;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.ura.response.UraVehicleLocationResponse;
import de.quavatra.realtime.app.ura.response.data.Address;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.Position;
import de.quavatra.realtime.app.ura.response.data.Stop;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.OperationAreaProvider;
import de.quavatra.realtime.app.util.PermissionChecker;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.UraVehicleLocationResponseProvider;
import de.quavatra.realtime.app.util.UraVehicleLocationResponseProviderListener;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.util.configuration.Modalities;
import de.quavatra.realtime.app.view.FabView;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Gets info-panel clicks through onInfoWindowClick, and vehicle updates, removals and failures
 * from the provider through onUpdateData, removeEntry and the four onFail callbacks.
 */
public class StopPointsMapFragment extends SwipeNavigationFragment
    implements MarkerInfoFragment.OnMarkerInfoClickListener,
        UraVehicleLocationResponseProviderListener {

    /**
     * Besides logging, TAG prefixes every state and argument key and names the SharedPreferences
     * file that stores the chosen map type.
     */
    private static final String TAG = StopPointsMapFragment.class.getName();

    /**
     * Tag under which the SupportMapFragment sits in the child fragment manager, so
     * insertGoogleMapsFragment can find and reuse it after the view is recreated.
     */
    private static final String GOOGLE_MAP_TAG = TAG + ".GOOGLE_MAP_TAG";
    private static final String MARKER_INFO_FRAGMENT_TAG = TAG + ".MARKER_INFO_FRAGMENT_TAG";
    private static final String SELECTED_STOP_ID_STATE_KEY =
            TAG + ".SELECTED_STOP_ID_STATE_KEY";
    private static final String SELECTED_LOCATION_STATE_KEY =
            TAG + ".SELECTED_LOCATION_STATE_KEY";
    private static final String SELECTED_VEHICLE_ID_STATE_KEY =
            TAG + ".SELECTED_VEHICLE_ID_STATE_KEY";
    private static final String ZOOM_HINT_ALPHA_STATE_KEY =
            TAG + ".ZOOM_HINT_ALPHA_STATE_KEY";
    private static final String ZOOM_HINT_VISIBILITY_STATE_KEY =
            TAG + ".ZOOM_HINT_VISIBILITY_STATE_KEY";
    private static final String MAP_TYPE_PREFERENCE_STATE_KEY =
            TAG + ".MAP_TYPE_PREFERENCE_STATE_KEY";
    private static final String IS_FAB_EXPANDED_STATE_KEY =
            TAG + ".IS_FAB_EXPANDED_STATE_KEY";
    private static final String IS_VEHICLE_TRACKING_KEY =
            TAG + ".IS_VEHICLE_TRACKING_KEY";
    /**
     * The string equals the value of INIT_MAP_WITH_DEVICE_LOCATION_ARGUMENT_KEY, so
     * restoreInstanceState(getArguments()) in onCreateView also reads the device-location argument
     * under this key.
     */
    private static final String INIT_MAP_WITH_DEVICE_LOCATION_STATE_KEY =
            TAG + ".INIT_MAP_WITH_DEVICE_LOCATION_ARGUMENT_KEY";

    /**
     * The two highlight keys are read only by readArguments. restoreInstanceState never looks at
     * them, so a highlight acts only on a fresh start from arguments.
     */
    private static final String HIGHLIGHTED_STOP_ID_ARGUMENT_KEY = TAG + ".HIGHLIGHTED_STOP_ID_ARGUMENT_KEY";
    private static final String HIGHLIGHTED_LOCATION_ARGUMENT_KEY = TAG + ".HIGHLIGHTED_LOCATION_ARGUMENT_KEY";
    private static final String INIT_MAP_WITH_DEVICE_LOCATION_ARGUMENT_KEY =
            TAG + ".INIT_MAP_WITH_DEVICE_LOCATION_ARGUMENT_KEY";

    /**
     * Request code handed to GooglePlayServicesUtil.getErrorDialog in servicesConnected, so a
     * resolution started from that dialog reports back with it.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * DEFAULT_ZOOM sets the first camera position and the first lastZoom. CLOSE_UP_ZOOM is used
     * each time the camera centers on a stop, a location or the device.
     */
    private static final int DEFAULT_ZOOM = 12;
    private static final int CLOSE_UP_ZOOM = 16;

    /**
     * The three arrays are indexed by the same mapViewIndicator, so they must keep equal lengths.
     * onToggleViewButtonClicked cycles through MAP_VIEW_TYPES.length entries.
     */
    private static final int[] MAP_VIEW_BUTTON_RESOURCES = {
            R.drawable.ic_satellite,
            R.drawable.ic_satellite_active,
            R.drawable.ic_satellite_hybrid
    };
    /**
     * Each description names the type the next press switches to. At index 0 the map is normal and
     * the text is the satellite one; at index 2 the map is hybrid and the text is the plain map
     * one.
     */
    private static final int[] MAP_CONTENT_DESCRIPTION_RESOURCES = {
            R.string.description_satellite,
            R.string.description_hybrid,
            R.string.description_map,
    };
    private static final int[] MAP_VIEW_TYPES = {
            GoogleMap.MAP_TYPE_NORMAL,
            GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_HYBRID
    };
    /**
     * Duration of an animated panel slide. The other duration,
     * fab_instantaneous_animation_in_millis, is compared by value in showStopMarkerInfo and
     * hideMarkerInfo to force the animation to replay.
     */
    private static final long MARKER_INFO_ANIMATION_DURATION_IN_MILLIS = 500;

    /**
     * Built in initializeAnimations from onCreateView. The expand and collapse sets are made only
     * by createAnimationsForRoutingFlavor, so in the base flavor they stay null.
     */
    private AnimatorSet showMarkerInfoAnimation;
    private AnimatorSet hideMarkerInfoAnimation;
    private AnimatorSet expandRoutingOptionsAnimation;
    private AnimatorSet collapseRoutingOptionsAnimation;

    /**
     * Set by configureMap once getMapAsync delivers it and null before that. initializeMap and the
     * marker methods check it before use.
     */
    private GoogleMap map;
    private View root;
    private FrameLayout markerInfoFrameLayout;

    private View zoomHintView = null;

    private FabView goToLocationFabView;
    private FabView toggleRoutingOptionsFabView;
    private FabView selectStartFabView;
    private FabView selectDestinationFabView;
    private FabView toggleViewButtonFab = null;

    private SupportMapFragment supportMapFragment = null;
    /**
     * Zoom seen at the previous camera change. updateZoomHintAlpha compares it with the new zoom
     * to detect a threshold crossing, and RemoveOutsideMarkersTask reads it on its background
     * thread.
     */
    private float lastZoom = DEFAULT_ZOOM;
    /**
     * Stops that AddInsideMarkersTask has already handled, including those whose bitmap failed, so
     * they are not added twice. It is a concurrent set because the removal task copies it off the
     * UI thread.
     */
    private final ConcurrentSkipListSet<UraStopInformationResponse> filteredResultsForRegion =
            new ConcurrentSkipListSet<>();
    /**
     * At most one of each task runs: every new start first cancels the running one through
     * stopAddingMarkers or stopRemovingMarkers, and onPostExecute nulls the field.
     */
    private AsyncTask<VisibleRegion, UraResponse, Void> removeMarkersFromMapTask = null;
    private AsyncTask<VisibleRegion, UraResponse, Void> addMarkersToMapTask = null;
    /**
     * The two stop maps are filled and emptied together, so each stop marker can be found from its
     * stop id and each stop id from its marker, as onMarkerClick does.
     */
    private final HashMap<String, Marker> stopIdToMarkerMap = new HashMap<>();
    private final HashMap<Marker, String> markerToStopIdMap = new HashMap<>();
    /**
     * Latest vehicle list copied from provider.predictions in onUpdateData and emptied by
     * removeVehicleMarkers and removeAllMarkers. Background tasks copy it before iterating.
     */
    private final ConcurrentSkipListSet<UraVehicleLocationResponse> filteredVehicleResultsForRegion =
            new ConcurrentSkipListSet<>();
    /**
     * Vehicle id to prediction, used by getVehicleTitle for line and destination. It is refilled
     * from the provider only while vehicles are shown, so titles are empty otherwise.
     */
    public HashMap<String, UraPredictionResponse> vehicleIdToPredictionMapping = new HashMap<>();
    /**
     * The two vehicle maps are kept paired like the stop maps. Entries are added in a getMapAsync
     * callback and removed by removeEntry, RemoveOutsideMarkersTask and removeVehicleMarkers.
     */
    private final HashMap<String, Marker> vehicleIdToMarkerMap = new HashMap<>();
    private final HashMap<Marker, String> markerToVehicleIdMap = new HashMap<>();

    private StaticMapDataFacadeSync staticMapDataFacade = null;

    /**
     * A stop selection and a location selection replace each other: selectLocationMarker deselects
     * the stop, and a click on a stop marker removes the location.
     */
    private String selectedStopId = null;
    private String selectedVehicleId = null;
    private Location selectedLocation;
    /**
     * Pin drawn for selectedLocation. removeSelectedLocation and onMapClick take it off the map.
     */
    private Marker selectedLocationMarker;

    private GoogleApiClient googleApiClient = null;

    /**
     * One-shot highlights from the arguments. configureMap applies them and the setupMapAt methods
     * null them, so later map-ready callbacks do not jump back.
     */
    private String highlightedStopId = null;
    private Location highlightedLocation;
    /**
     * Index into the three map-type arrays. It is loaded from and written to SharedPreferences,
     * and the toggle keeps it in 0..2 by modulo.
     */
    private int mapViewIndicator = 0;
    /**
     * While true, the provider is polled for selectedStopId and vehicle markers are drawn. It is
     * saved in the instance state and restarts polling in onResume.
     */
    private boolean isShowVehiclesForStopPoint = false;
    /**
     * One-shot request to center on the device once the location client connects. It is cleared
     * when consumed or when the user selects a stop or location, and always saved as false.
     */
    private boolean initMapWithDeviceLocation = false;
    /**
     * Whether the last device fix lay inside the operation area. Set in onConnected and
     * onLocateButtonClicked, and read by setMapToDeviceLocationInCatchmentArea.
     */
    private boolean isLocationInOperationArea;

    private UraVehicleLocationResponseProvider provider;

    /**
     * Set only when the parent fragment is a MapWrapperFragment. It is then told in every
     * onResume.
     */
    private OnStopPointsMapFragmentResumeListener onResumeListener;

    /**
     * Whether the marker info panel is shown. showStopMarkerInfo and hideMarkerInfo use it to skip
     * replaying a slide that already happened.
     */
    private boolean isMarkerInfoVisible = true;
    private boolean isFabExpanded = false;

    /**
     * State saved by onStop when the framework did not call onSaveInstanceState first. It is
     * restored and nulled in onCreateView or onResume, whichever comes first.
     */
    private Bundle mySavedInstanceStateBundle;
    /**
     * True after onSaveInstanceState and reset in onCreateView and onResume. onStop reads it to
     * decide whether to save a manual bundle.
     */
    private boolean savedInstancesState;
    private MarkerInfoFragment markerInfoFragment;

    /**
     * Gets reverse-geocoded addresses from FetchAddressIntentService. Its Handler is created in
     * onCreateView, so results arrive on the main thread.
     */
    private AddressResultReceiver resultReceiver;

    /**
     * Creates a new instance of this fragment.
     *
     * @return the newly created fragment.
     */
    public static StopPointsMapFragment newInstance(boolean initMapWithDeviceLocation) {
        if (Log.D)
            Log.d(TAG, "newInstance()");

        // This overload stores only the device-location flag. readArguments and
        // restoreInstanceState both read it back on first creation.
        StopPointsMapFragment fragment = new StopPointsMapFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean(INIT_MAP_WITH_DEVICE_LOCATION_ARGUMENT_KEY,
                initMapWithDeviceLocation);
        fragment.setArguments(arguments);

        return fragment;
    }

    public static StopPointsMapFragment newInstance(String highlightedStopId) {
        if (Log.D)
            Log.d(TAG, "newInstance()");

        StopPointsMapFragment fragment = new StopPointsMapFragment();

        Bundle arguments = new Bundle();
        // readArguments copies this into highlightedStopId, and configureMap selects that stop
        // without animation once the map is ready.
        arguments.putString(HIGHLIGHTED_STOP_ID_ARGUMENT_KEY, highlightedStopId);
        fragment.setArguments(arguments);

        return fragment;
    }

    public static StopPointsMapFragment newInstance(Location highlightedLocation) {
        if (Log.D)
            Log.d(TAG, "newInstance() - " + highlightedLocation.toString());

        StopPointsMapFragment fragment = new StopPointsMapFragment();

        Bundle arguments = new Bundle();
        // Stored as Serializable and read back by readArguments with a cast to Location.
        arguments.putSerializable(HIGHLIGHTED_LOCATION_ARGUMENT_KEY, highlightedLocation);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Log.I)
            Log.i(TAG, "onAttach()");

        // A provider is made per attach with this activity. Its listener is attached in
        // registerEventListeners and onResume and detached in onPause.
        provider = new UraVehicleLocationResponseProvider(getActivity());
    }

    /*
     * Called when the Fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.D)
            Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Starts hidden, so the first showStopMarkerInfo plays the slide-in.
        isMarkerInfoVisible = false;

        // Determine whether the map wrapper fragment is in the view, and if so, get the listener
        // from it.
        if (getParentFragment() instanceof MapWrapperFragment)
            onResumeListener = (OnStopPointsMapFragmentResumeListener)getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (Log.D)
            Log.d(TAG, "onCreateView()");

        // The order below matters: findViews must come before restoreInstanceState, which sets
        // alpha and visibility on zoomHintView, and the views must exist before
        // initializeAnimations captures them.
        root = inflater.inflate(R.layout.fragment_stop_point_map, container, false);

        // Created once per view and passed inside each address lookup intent in
        // startReceiveAddressIntentService.
        resultReceiver = new AddressResultReceiver(new Handler());

        // Assign views to fragment members.
        findViews(root);

        insertGoogleMapsFragment();
        createMarkerInfoFragment();

        // Must be assigned before initializeAnimations, because each ObjectAnimator captures its
        // target view when built.
        markerInfoFrameLayout = (FrameLayout) root.findViewById(R.id.fragment_marker_info_background);

        initializeAnimations();

        // A new view means no save is pending yet; onSaveInstanceState sets this back to true.
        savedInstancesState = false;

        // Restore from instance state or from arguments. Instance state has priority.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        } else if (mySavedInstanceStateBundle != null) {
            // The state saved manually in onStop() has to be restored manually.
            restoreInstanceState(mySavedInstanceStateBundle);
            mySavedInstanceStateBundle = null;
        } else if (getArguments() != null) {
            // readArguments takes the highlight values. restoreInstanceState then finds only the
            // device-location flag, whose state key has the same string as the argument key.
            readArguments();
            restoreInstanceState(getArguments());
        }

        return root;
    }

    private void insertGoogleMapsFragment() {
        if (Log.D)
            Log.d(TAG, "createGoogleMapsFragment()");

        FragmentManager childFragmentManager = getChildFragmentManager();
        // The field survives view recreation while the fragment instance lives, and the tag lookup
        // covers a recreated instance, so a map fragment is built only when both come up empty.
        if (supportMapFragment == null) {
            supportMapFragment = (SupportMapFragment)childFragmentManager.findFragmentByTag(GOOGLE_MAP_TAG);
        }
        // We have to create a new fragment object or reuse the old one, but to insert the fragment, we have to use the
        // transaction later on.
        if (supportMapFragment == null) {
            // These options take effect only for a newly built map fragment. The camera starts at
            // the configured default position and zoom, and the built-in zoom buttons stay off.
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.camera(getDefaultCameraPosition());
            mapOptions.zoomControlsEnabled(false);
            mapOptions.tiltGesturesEnabled(true);
            supportMapFragment = SupportMapFragment.newInstance(mapOptions);
        }

        // replace() also takes out any other fragment in the R.id.map container. commit() runs the
        // transaction later, not at once.
        childFragmentManager
                .beginTransaction()
                .replace(R.id.map, supportMapFragment, GOOGLE_MAP_TAG)
                .commit();
    }

    private void findViews(View root) {
        if (Log.D)
            Log.d(TAG, "findViews()");

        zoomHintView = root.findViewById(R.id.zoomHintTextView);

        goToLocationFabView = (FabView) root.findViewById(R.id.goToLocationFab);
        // These three lookups go through the field this.root, not the parameter. That works
        // because onCreateView assigns root before it calls findViews.
        toggleRoutingOptionsFabView = (FabView) this.root.findViewById(R.id.toggleRoutingOptionsFab);
        selectStartFabView = (FabView) this.root.findViewById(R.id.selectStartFab);
        selectDestinationFabView = (FabView) this.root.findViewById(R.id.selectDestinationFab);
        toggleViewButtonFab = (FabView) root.findViewById(R.id.toggleMapViewFab);
    }

    private void createMarkerInfoFragment() {
        if (Log.D)
            Log.d(TAG, "createMarkerInfoFragment()");

        // The panel fragment is made only when the layout has its container. A new instance
        // replaces any older one each time the view is created, and setInfo and
        // setInfoFromLocation use this field later.
        if (root.findViewById(R.id.fragmentMarkerInfo) != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            markerInfoFragment = MarkerInfoFragment.newInstance();

            FragmentTransaction thisTransaction = fragmentManager.beginTransaction();
            thisTransaction.replace(R.id.fragmentMarkerInfo, markerInfoFragment, MARKER_INFO_FRAGMENT_TAG);
            thisTransaction.commit();
        }
    }

    private void readArguments() {
        if (Log.D)
            Log.d(TAG, "readArguments()");

        // Each key is checked on its own, so a bundle from any one newInstance overload sets only
        // its own field and leaves the others at their defaults.
        if (getArguments() != null) {
            if (getArguments().containsKey(HIGHLIGHTED_STOP_ID_ARGUMENT_KEY)) {
                highlightedStopId = getArguments().getString(HIGHLIGHTED_STOP_ID_ARGUMENT_KEY);
            }
            if (getArguments().containsKey(HIGHLIGHTED_LOCATION_ARGUMENT_KEY)) {
                highlightedLocation = (Location) getArguments().get(HIGHLIGHTED_LOCATION_ARGUMENT_KEY);
            }
            if (getArguments().containsKey(INIT_MAP_WITH_DEVICE_LOCATION_ARGUMENT_KEY)) {
                initMapWithDeviceLocation = getArguments()
                        .getBoolean(INIT_MAP_WITH_DEVICE_LOCATION_ARGUMENT_KEY);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (Log.D)
            Log.d(TAG, "onSaveInstanceState()");

        // zoomHintView can be null here if the view is gone, and then the hint state is left out
        // of the bundle.
        if (zoomHintView != null) {
            outState.putFloat(ZOOM_HINT_ALPHA_STATE_KEY, zoomHintView.getAlpha());
            outState.putInt(ZOOM_HINT_VISIBILITY_STATE_KEY, zoomHintView.getVisibility());
        } else if (Log.W)
            Log.w(TAG, "onSaveInstanceState() - Cannot save zoomHintView state, because it has been destroyed.");

        outState.putString(SELECTED_STOP_ID_STATE_KEY, selectedStopId);
        outState.putSerializable(SELECTED_LOCATION_STATE_KEY, selectedLocation);
        // Stored as false so a recreated fragment does not center on the device again.
        outState.putBoolean(INIT_MAP_WITH_DEVICE_LOCATION_STATE_KEY, false);
        outState.putBoolean(IS_FAB_EXPANDED_STATE_KEY, isFabExpanded);
        outState.putBoolean(IS_VEHICLE_TRACKING_KEY, isShowVehiclesForStopPoint);
        outState.putString(SELECTED_VEHICLE_ID_STATE_KEY, selectedVehicleId);

        // Tells onStop that the framework has already saved state, so no manual bundle is made.
        savedInstancesState = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (Log.D)
            Log.d(TAG, "onActivityCreated()");

        // Built here and not in onStart, so the stop lookups used by selection, routing and the
        // marker tasks have a facade from the first onStart on.
        staticMapDataFacade = new StaticMapDataFacadeSync(getActivity());
    }

    /*
     * Called when the Fragment becomes visible to the user. This is generally
     * "after" onCreate(Bundle) and before onResume().
     */
    @Override
    public void onStart() {
        super.onStart();

        if (Log.D)
            Log.d(TAG, "onStart()");

        // Create a new GoogleApiClient instance.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        if (Log.D)
                            Log.d(TAG, "GoogleApiClient.onConnected()");

                        android.location.Location deviceLocation = null;
                        // Location is read only with permission. Without a fix,
                        // isLocationInOperationArea keeps its old value, and the locate button is
                        // enabled all the same.
                        if (PermissionChecker.getInstance().hasLocationPermission(getActivity(), false)) {
                            deviceLocation = getLastLocation();
                        }
                        if (deviceLocation != null) {
                            isLocationInOperationArea = OperationAreaProvider
                                    .getInstance().isLocationInsideOperationArea(deviceLocation);
                        }

                        // The locate button works only while connected: it is enabled here and
                        // disabled on suspension or failure.
                        goToLocationFabView.setEnabled(true);

                        // Cleared before use so a later reconnection does not move the camera
                        // again.
                        if (initMapWithDeviceLocation) {
                            initMapWithDeviceLocation = false;
                            setMapToDeviceLocationInCatchmentArea();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        if (Log.D)
                            Log.d(TAG, "LocationClient.onConnectionSuspended()");

                        goToLocationFabView.setEnabled(false);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        goToLocationFabView.setEnabled(false);
                    }
                })
                .build();

        // ... and finally, connect to the Google's play services.
        googleApiClient.connect();

        // The client and the button listeners are set up again on every start, after onStop
        // disconnected the previous client.
        registerEventListeners();
    }

    private android.location.Location getLastLocation() {
        android.location.Location location = null;

        // Get location from Google Play services.
        try {
            // Returns null on a SecurityException or when the fused provider has no last fix.
            // Callers treat null as no position.
            location = LocationServices.FusedLocationApi
                    .getLastLocation(googleApiClient);
        } catch (SecurityException se) {
            if (Log.D)
                Log.d(TAG, "getCurrentPosition() with SecurityException: " + se);
        }
        return location;
    }

    protected void setMapToDeviceLocationInCatchmentArea() {
        if (Log.D) Log.d(TAG, "setMapToDeviceLocationInCatchmentArea()");

        android.location.Location deviceLocation = null;
        // Only the fix is read here. The operation-area flag comes from the last onConnected or
        // locate click, so the camera moves only when both allow it.
        if (PermissionChecker.getInstance().hasLocationPermission(getActivity(), false)) {
            deviceLocation = getLastLocation();
        }

        if (isLocationInOperationArea && deviceLocation != null) {
            LatLng latLng = new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude());
            // moveCamera jumps without animation, through setMapCamera, which does nothing until
            // the map is ready.
            setMapCamera(new CameraPosition(latLng, CLOSE_UP_ZOOM, 0, 0));
        }
    }

    private void registerEventListeners() {
        if (Log.D)
            Log.d(TAG, "registerEventListeners()");

        goToLocationFabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocateButtonClicked();
            }
        });

        // Default action of this FAB is cycling the map type. showStopMarkerInfo,
        // removeShowVehicles and the hide-animation listener replace it with the vehicle toggle or
        // set it back.
        toggleViewButtonFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleViewButtonClicked();
            }
        });

        // Provider callbacks arrive through this fragment from now on; onPause sets the listener
        // to null again.
        provider.setListener(this);
    }

    private void setupMapAtHighlightedLocation() {
        if (Log.D)
            Log.d(TAG, "setupMapAtHighlightedLocation()");

        // Shown without moving the camera or animating the panel. Clearing the field keeps later
        // map-ready callbacks from placing it again.
        selectLocationMarker(highlightedLocation, false, false);
        highlightedLocation = null;
    }

    private void configureMap(GoogleMap map) {
        if (Log.D)
            Log.d(TAG, "configureMap()");

        // Runs on every onResume, so the map field, the listeners and the marker tasks are
        // refreshed each time the fragment returns.
        this.map = map;

        // The blue my-location dot follows the current permission state each time the map is
        // configured.
        if (PermissionChecker.getInstance().hasLocationPermission(getActivity(), false)) {
            this.map.setMyLocationEnabled(true);
        } else {
            this.map.setMyLocationEnabled(false);
        }

        // The map's own locate button is off because goToLocationFabView does that job with the
        // operation-area check.
        this.map.getUiSettings().setMyLocationButtonEnabled(false);

        // Listeners come first and map type second; restoreMapTypeFromPreferences needs this.map,
        // which was just assigned.
        registerMapEventListeners();
        restoreMapTypeFromPreferences();

        if (highlightedStopId != null) {
            setupMapAtHighlightedStopId();
        }
        if (highlightedLocation != null) {
            setupMapAtHighlightedLocation();
        }
        // A restored location selection is placed again, because onStop cleared the map and its
        // pin.
        if (selectedLocation != null) {
            selectLocationMarker(selectedLocation, false, false);
        }
        // The remove task is started before the add task, and both use the current visible region,
        // so stops lost in onStop come back for the region now shown.
        removeOutsideMarkers();
        addInsideMarkers();
    }

    private void registerMapEventListeners() {
        if (Log.D)
            Log.d(TAG, "registerMapEventListeners()");

        // Each callback forwards to a private method, so the map's callbacks all land in this
        // fragment's own state.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                StopPointsMapFragment.this.onCameraChange(cameraPosition);
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return StopPointsMapFragment.this.onMarkerClick(marker);
            }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                StopPointsMapFragment.this.onMapClick();
            }
        });

        // Long press places a location pin only when door-to-door routing is enabled in the
        // configuration; otherwise no long-click listener is set.
        if (Configuration.getConfiguration().getRouting().isDoorToDoorQueriesEnabled()) {
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    StopPointsMapFragment.this.onMapLongClick(latLng);
                }
            });
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (Log.D)
            Log.d(TAG, "restoreInstanceState()");

        // Every key is checked, so partial bundles such as the arguments change only what they
        // hold. zoomHintView must already be found, since its alpha and visibility are set here.
        if (savedInstanceState.containsKey(ZOOM_HINT_ALPHA_STATE_KEY)) {
            float zoomHintViewAlpha = savedInstanceState.getFloat(ZOOM_HINT_ALPHA_STATE_KEY);
            zoomHintView.setAlpha(zoomHintViewAlpha);
        }
        if (savedInstanceState.containsKey(ZOOM_HINT_VISIBILITY_STATE_KEY)) {
            int zoomHintVisibility = savedInstanceState.getInt(ZOOM_HINT_VISIBILITY_STATE_KEY);
            zoomHintView.setVisibility(zoomHintVisibility);
        }
        if (savedInstanceState.containsKey(SELECTED_STOP_ID_STATE_KEY)) {
            selectedStopId = savedInstanceState.getString(SELECTED_STOP_ID_STATE_KEY);
        }
        if (savedInstanceState.containsKey(SELECTED_LOCATION_STATE_KEY)) {
            selectedLocation = (Location)savedInstanceState.getSerializable(SELECTED_LOCATION_STATE_KEY);
        }
        if (savedInstanceState.containsKey(INIT_MAP_WITH_DEVICE_LOCATION_STATE_KEY)) {
            initMapWithDeviceLocation = savedInstanceState.getBoolean(INIT_MAP_WITH_DEVICE_LOCATION_STATE_KEY);
        }
        if (savedInstanceState.containsKey(IS_FAB_EXPANDED_STATE_KEY)) {
            isFabExpanded = savedInstanceState.getBoolean(IS_FAB_EXPANDED_STATE_KEY);
        }
        if (savedInstanceState.containsKey(IS_VEHICLE_TRACKING_KEY)) {
            isShowVehiclesForStopPoint = savedInstanceState.getBoolean(IS_VEHICLE_TRACKING_KEY);
        }
        if (savedInstanceState.containsKey(SELECTED_VEHICLE_ID_STATE_KEY)) {
            selectedVehicleId = savedInstanceState.getString(SELECTED_VEHICLE_ID_STATE_KEY);
        }
    }

    /*
     * Called when the fragment is visible to the user and actively running. This is
     * generally tied to Activity.onResume() of the containing Activity's lifecycle.
     *
     * - Called after onStart().
     * - Called after onCreateView(LayoutInflater, ViewGroup, Bundle) if fragment is new.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Log.D)
            Log.d(TAG, "onResume()");

        // The map is asked for on every resume, and configureMap then runs with the delivered
        // instance.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                configureMap(googleMap);
            }
        });

        savedInstancesState = false;
        // Covers the case where the view was kept and onCreateView did not run, so the bundle
        // saved manually in onStop is applied here.
        if (mySavedInstanceStateBundle != null) {
            restoreInstanceState(mySavedInstanceStateBundle);
            mySavedInstanceStateBundle = null;
        }

        if (onResumeListener != null)
            onResumeListener.onStopPointsMapFragmentResume(this);

        // Only non-base flavors wire up the routing FABs; the base flavor hides them.
        if (!BuildConfig.FLAVOR.equals("base")) {
            registerListeners();
        } else {
            hideRoutingOptionsFab();
        }

        // A selected stop gets its panel back at once. A selected location keeps its panel,
        // because configureMap selects it again, and with neither the panel is hidden instantly.
        if (selectedStopId != null) {
            showStopMarkerInfo(getResources().getInteger(R.integer.fab_instantaneous_animation_in_millis));
        } else if (selectedLocation == null) {
            hideMarkerInfo(getResources().getInteger(R.integer.fab_instantaneous_animation_in_millis));
        }

        // Called after the panel state so the FABs expand from their restored positions.
        if (!BuildConfig.FLAVOR.equals("base")) {
            setupExpandedFab();
        }

        provider.setListener(this);

        // Vehicle polling paused in onPause restarts here for the same stop, with the
        // visible-vehicles icon.
        if (isShowVehiclesForStopPoint) {
            toggleViewButtonFab.setImageResource(R.drawable.ic_busses_visible);
            provider.startServerUpdates(selectedStopId);
        }
    }

    private void registerListeners() {
        if (Log.D)
            Log.d(TAG, "registerListeners()");

        toggleRoutingOptionsFabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.V) Log.v(TAG, "toggleRoutingOptionsFabView.onClick()");
                onToggleRoutingOptionsFabClicked();
            }
        });

        selectStartFabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.V) Log.v(TAG, "onClick()");
                startRouting(/*isStart=*/ true);
            }
        });

        selectDestinationFabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.V) Log.v(TAG, "onClick()");
                startRouting(/*isStart=*/ false);
            }
        });

        // All listeners are removed first, because onResume calls this each time and listeners
        // would pile up on the reused AnimatorSet.
        hideMarkerInfoAnimation.removeAllListeners();
        hideMarkerInfoAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the panel hides, the toggle FAB picks its action on each click: vehicle
                // tracking when a stop is selected and vehicles are enabled, map type otherwise.
                toggleViewButtonFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedStopId != null && Configuration.getConfiguration().getAppearance().isShowVehiclesOnMapEnabled()) {
                            onToggleShowVehiclesButtonClicked();
                        } else {
                            onToggleViewButtonClicked();
                        }
                    }
                });
            }
        });

        collapseRoutingOptionsAnimation.removeAllListeners();
        collapseRoutingOptionsAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The start and destination FABs are set to GONE only after their fade-out ends,
                // so the collapse can still be seen.
                setExpandedRoutingOptionsVisibility(View.GONE);
            }
        });
    }

    private void onToggleRoutingOptionsFabClicked() {
        if (Log.D) Log.d(TAG, "onToggleRoutingOptionsFabClicked()");

        // The same resource duration is used both ways, so expand and collapse mirror each other.
        if (isFabExpanded) {
            collapseRoutingOptionsFab(getResources().getInteger(R.integer.fab_expand_collapse_animation_in_millis));
        } else {
            expandRoutingOptionsFab(getResources().getInteger(R.integer.fab_expand_collapse_animation_in_millis));
        }
    }

    private void startRouting(boolean isStart) {
        if (Log.V) Log.v(TAG, "startRouting()");

        Location location = null;

        // A selected stop wins over a selected location. If the stop is missing from the facade,
        // no intent is sent and an error is logged.
        if (selectedStopId != null) {
            UraStopInformationResponse stopInfo = this.staticMapDataFacade.getStopInfo(selectedStopId);
            if (stopInfo != null) {
                // Individual-modality stops are passed as a bare Position with coordinates only;
                // others become a Stop built from the stop info.
                if (Modalities.isIndividual(stopInfo.getStopPointType())) {
                    // Use a position if the selected stop is of an individual type.
                    location = new Position();
                    location.setLatitude(stopInfo.getLatitude());
                    location.setLongitude(stopInfo.getLongitude());
                } else {
                    location = Stop.fromStopInfo(stopInfo);
                }
            } else if (Log.E) {
                Log.e(TAG, "Can't find stopInfo for stopId " + selectedStopId + " in StaticMapDataFacadeSync.");
            }
        } else if (selectedLocation != null) {
            location = selectedLocation;
        }

        if (location != null) {
            // HomeActivity gets the location and whether it is the start or the destination of the
            // route.
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // Transits the location data for route planning.
            intent.putExtras(HomeActivity.newLocationSelectionExtras(location, isStart));
            startActivity(intent);
        } else {
            if (Log.E) Log.e(TAG, "Can't find location information for selected marker.");
        }
    }

    private void hideRoutingOptionsFab() {
        if (Log.D) Log.d(TAG, "hideRoutingOptionsFab()");

        // Used by the base flavor, which has no routing, so the routing FAB and both option FABs
        // are hidden.
        toggleRoutingOptionsFabView.setVisibility(View.GONE);

        setExpandedRoutingOptionsVisibility(View.GONE);
    }

    private void setExpandedRoutingOptionsVisibility(int visibility) {
        if (Log.D) Log.d(TAG, "setExpandedRoutingOptionsVisibility");
        selectStartFabView.setVisibility(visibility);
        selectDestinationFabView.setVisibility(visibility);
    }

    private void setupMapAtHighlightedStopId() {
        if (Log.D)
            Log.d(TAG, "setupMapAtHighlightedStopId()");

        // Camera jumps without animation and clearing the field makes the highlight one-shot.
        selectStopPointMarker(highlightedStopId, false);
        highlightedStopId = null;
    }

    private void initializeAnimations() {
        if (Log.D)
            Log.d(TAG, "initializeAnimations()");

        // The flavors move different views: the routing flavor shifts the routing FAB by half the
        // panel height, the base flavor shifts the locate FAB by the full height.
        if (!BuildConfig.FLAVOR.equals("base")) {
            createAnimationsForRoutingFlavor();
        } else {
            createAnimationsForBaseFlavor();
        }
    }

    private void createAnimationsForRoutingFlavor() {
        if (Log.D) Log.d(TAG, "createAnimationsForRoutingFlavor()");

        // Example with a 120 px panel and a 16 px margin: panel slides 120→0, routing FAB 0→-60,
        // toggle FAB -16→-76. On expand the start FAB goes -60→-92 with a 32 px offset and the
        // destination FAB goes -60→-76.
        final float markerInfoHeight = getResources().getDimension(R.dimen.marker_info_height);
        final float fabMargin = getResources().getDimension(R.dimen.routing_options_animation_offset);
        final float animationOffset = 2 * fabMargin;
        final float markerInfoMidHeight = markerInfoHeight / 2;

        showMarkerInfoAnimation = new AnimatorSet();
        hideMarkerInfoAnimation = new AnimatorSet();

        showMarkerInfoAnimation.playTogether(
                ObjectAnimator.ofFloat(markerInfoFrameLayout, "translationY", markerInfoHeight, 0),
                ObjectAnimator.ofFloat(toggleRoutingOptionsFabView, "translationY", 0, -markerInfoMidHeight),
                ObjectAnimator.ofFloat(toggleViewButtonFab, "translationY", -fabMargin, -markerInfoMidHeight - fabMargin)
        );

        // Unlike the show set, the hide set also moves goToLocationFabView from -half height to 0.
        // The show path sets that FAB to GONE instead of moving it.
        hideMarkerInfoAnimation.playTogether(
                ObjectAnimator.ofFloat(markerInfoFrameLayout, "translationY", 0, markerInfoHeight),
                ObjectAnimator.ofFloat(toggleRoutingOptionsFabView, "translationY", -markerInfoMidHeight, 0),
                ObjectAnimator.ofFloat(toggleViewButtonFab, "translationY", -markerInfoMidHeight - fabMargin, -fabMargin),
                ObjectAnimator.ofFloat(goToLocationFabView, "translationY", -markerInfoMidHeight, 0)
        );

        expandRoutingOptionsAnimation = new AnimatorSet();
        // Start and destination FABs fade in while stacking upward above the routing FAB, starting
        // from its raised position -markerInfoMidHeight.
        expandRoutingOptionsAnimation.playTogether(
                ObjectAnimator.ofFloat(selectStartFabView, "alpha", 0, 1),
                ObjectAnimator.ofFloat(selectStartFabView, "translationY", -markerInfoMidHeight, -animationOffset - markerInfoMidHeight),
                ObjectAnimator.ofFloat(selectDestinationFabView, "alpha", 0, 1),
                ObjectAnimator.ofFloat(selectDestinationFabView, "translationY", -markerInfoMidHeight, -fabMargin - markerInfoMidHeight)
        );

        collapseRoutingOptionsAnimation = new AnimatorSet();
        // Exact reverse of the expand set. The listener added in registerListeners sets both FABs
        // to GONE when it ends.
        collapseRoutingOptionsAnimation.playTogether(
                ObjectAnimator.ofFloat(selectStartFabView, "alpha", 1, 0),
                ObjectAnimator.ofFloat(selectStartFabView, "translationY", -animationOffset - markerInfoMidHeight, -markerInfoMidHeight),
                ObjectAnimator.ofFloat(selectDestinationFabView, "alpha", 1, 0),
                ObjectAnimator.ofFloat(selectDestinationFabView, "translationY", -fabMargin - markerInfoMidHeight, -markerInfoMidHeight)
        );
    }

    private void createAnimationsForBaseFlavor() {
        if (Log.D) Log.d(TAG, "createAnimationsForBaseFlavor()");

        // Example with a 120 px panel and a 16 px margin: panel 120→0, locate FAB 0→-120, toggle
        // FAB -16→-136. No expand or collapse sets are made here.
        final float markerInfoHeight = getResources().getDimension(R.dimen.marker_info_height);
        final float fabMargin = getResources().getDimension(R.dimen.routing_options_animation_offset);

        showMarkerInfoAnimation = new AnimatorSet();
        hideMarkerInfoAnimation = new AnimatorSet();

        showMarkerInfoAnimation.playTogether(
                ObjectAnimator.ofFloat(markerInfoFrameLayout, "translationY", markerInfoHeight, 0),
                ObjectAnimator.ofFloat(goToLocationFabView, "translationY", 0, -markerInfoHeight),
                ObjectAnimator.ofFloat(toggleViewButtonFab, "translationY", -fabMargin, -markerInfoHeight - fabMargin)
        );

        hideMarkerInfoAnimation.playTogether(
                ObjectAnimator.ofFloat(markerInfoFrameLayout, "translationY", 0, markerInfoHeight),
                ObjectAnimator.ofFloat(goToLocationFabView, "translationY", -markerInfoHeight, 0),
                ObjectAnimator.ofFloat(toggleViewButtonFab, "translationY", -markerInfoHeight - fabMargin, -fabMargin)
        );
    }

    private void restoreMapTypeFromPreferences() {
        if (Log.D)
            Log.d(TAG, "restoreMapTypeFromPreferences()");

        try {
            // Reads the index saved by saveMapTypeToPreferences from the private file named TAG,
            // defaulting to 0 (normal map).
            SharedPreferences preferences = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            mapViewIndicator = preferences.getInt(MAP_TYPE_PREFERENCE_STATE_KEY, 0);
            updateMapType();
        } catch (Exception e) {
            if (Log.E)
                Log.e(TAG, "restoreMapTypeFromPreferences() - Cannot read map type from preferences.", e);
        }
    }

    private void setupExpandedFab() {
        if (Log.D) Log.d(TAG, "setupExpandedFab()");

        // Replays a restored expanded state with the instantaneous duration, so the FABs show as
        // already open.
        if (isFabExpanded) {
            expandRoutingOptionsFab(getResources().getInteger(R.integer.fab_instantaneous_animation_in_millis));
        }
    }

    /**
     * Called when the Fragment is no longer resumed. This is generally
     * tied to Activity.onPause() of the containing Activity's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (Log.D) {
            Log.d(TAG, "onPause()");
        }

        // Running marker tasks are cancelled so they do not publish onto the map while paused.
        stopAddingMarkers();
        stopRemovingMarkers();

        // The icon shows vehicles as hidden while paused, but isShowVehiclesForStopPoint stays
        // set, so onResume restarts polling.
        if (isShowVehiclesForStopPoint) {
            toggleViewButtonFab.setImageResource(R.drawable.ic_busses_not_visible);
        }
        // Polling stops and callbacks are detached until onResume sets the listener again.
        provider.stopServerUpdates();
        provider.setListener(null);
    }

    /*
     * Called when the Fragment is no longer started. This is generally
     * tied to Activity.onStop of the containing Activity's lifecycle.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (Log.D)
            Log.d(TAG, "onStop()");

        // map.clear() removes every marker, and the stop bookkeeping is emptied with it, so
        // configureMap rebuilds from scratch after a restart.
        removeAllMarkers();

        // Disconnect if connected.
        if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
            googleApiClient.disconnect();
        }

        // Saved before removeVehicleMarkers, which sets selectedVehicleId to null, so the bundle
        // still holds the selected vehicle.
        if (!savedInstancesState) {
            mySavedInstanceStateBundle = new Bundle();
            onSaveInstanceState(mySavedInstanceStateBundle);
        }

        removeVehicleMarkers();
    }

    public void selectStopPointMarker(String stopId, boolean animateCameraMove) {
        if (Log.D)
            Log.d(TAG, "selectStopPointMarker(" + stopId + ")");

        // Set before showInfoFragmentForStopId, which reads selectedStopId rather than its
        // argument.
        selectedStopId = stopId;
        showInfoFragmentForStopId(stopId);
        UraStopInformationResponse stopInfo = staticMapDataFacade.getStopInfo(stopId);
        if (stopInfo != null) {
            // Camera centers on the stop at CLOSE_UP_ZOOM. If the stop is unknown, the panel is
            // still shown but the camera stays put.
            moveCameraToPosition(Stop.fromStopInfo(stopInfo), animateCameraMove);
        } else if (Log.E)
            Log.e(TAG, "selectStopPointMarker() - " +
                    "Can't find stopId " + stopId + " in " + staticMapDataFacade.getClass().getName() + ".");

        // An explicit selection cancels any pending jump to the device location.
        initMapWithDeviceLocation = false;

        // Starts an add pass so the selected stop's marker gets its selected icon if it was not on
        // the map yet.
        addInsideMarkers();
    }

    private void moveCameraToPosition(Location position, boolean animateCameraMove) {
        // Animated moves go through animateMapCamera and instant ones through setMapCamera; both
        // do nothing until the map is ready.
        if (animateCameraMove) {
            animateMapCamera(position.getLatitude(), position.getLongitude(), CLOSE_UP_ZOOM);
        } else {
            LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
            setMapCamera(new CameraPosition(latLng, CLOSE_UP_ZOOM, 0, 0));
        }
    }

    public void selectLocationMarker(final Location location, final boolean animateCameraMove,
                                     final boolean animatedMarkerInfo) {
        if (Log.D) Log.d(TAG, "selectLocationMarker()");

        // Both previous selections are dropped without hiding the panel, so it swaps content
        // instead of sliding out and back in.
        removeSelectedLocation();
        deselectStopPointMapMarker(/*hideMarkerInfo=*/false);

        this.selectedLocation = location;
        initMapWithDeviceLocation = false;

        // When not resumed only selectedLocation is stored. configureMap in the next onResume
        // places the pin then.
        if (isResumed()) {
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    selectedLocationMarker = googleMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map_pin))
                                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    );

                    // The pin is added to the callback's map, while the camera goes through the
                    // map field set by configureMap.
                    map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));

                    // Example: with animatedMarkerInfo true and the panel hidden, the slide takes
                    // 500 ms. If the panel is already visible, or animation is off, the
                    // instantaneous resource duration is used.
                    long duration = getResources().getInteger(R.integer.fab_instantaneous_animation_in_millis);
                    if (animatedMarkerInfo) {
                        if (!isMarkerInfoVisible) {
                            duration = MARKER_INFO_ANIMATION_DURATION_IN_MILLIS;
                        }
                    }

                    showLocationMarkerInfo(duration, location);
                    addInsideMarkers();
                }
            });
        }
    }

    private void showLocationMarkerInfo(long duration, Location location) {
        if (Log.D) Log.d(TAG, "showLocationMarkerInfo");

        // Unlike showStopMarkerInfo, the show animation always starts here, even when the panel is
        // already visible.
        markerInfoFragment.setInfoFromLocation(location);

        if (!BuildConfig.FLAVOR.equals("base")) {
            goToLocationFabView.setVisibility(View.GONE);

            toggleRoutingOptionsFabView.setVisibility(View.VISIBLE);
        }

        // The routing FAB icon follows isFabExpanded: close icon while expanded, start-routing
        // icon otherwise.
        if (isFabExpanded) {
            toggleRoutingOptionsFabView.setImageResource(R.drawable.ic_close_fab);
        } else {
            toggleRoutingOptionsFabView.setImageResource(R.drawable.ic_start_routing_fab);
        }

        showMarkerInfoAnimation.setDuration(duration);
        showMarkerInfoAnimation.start();

        isMarkerInfoVisible = true;
    }

    private void removeSelectedLocation() {
        if (Log.V)
            Log.v(TAG, "removeSelectedLocation()");

        if (selectedLocationMarker != null) {
            selectedLocationMarker.remove();
        }
        this.selectedLocation = null;
    }

    private void deselectStopPointMapMarker(boolean hideMarkerInfo) {
        if (Log.D)
            Log.d(TAG, "deselectStopPointMapMarker()");

        // Deselecting a stop also ends vehicle tracking, since vehicles are only shown for a
        // selected stop.
        if (selectedStopId != null && Configuration.getConfiguration().getAppearance().isShowVehiclesOnMapEnabled()) {
            removeShowVehicles();
        }

        // Redraws the old stop marker unselected before the id is cleared. The call does nothing
        // when no marker is mapped for the id.
        setMarkerPinIcon(selectedStopId, false);
        selectedStopId = null;

        if (hideMarkerInfo) {
            hideMarkerInfo(MARKER_INFO_ANIMATION_DURATION_IN_MILLIS);
        }
    }

    public boolean getIsMarkerInfoVisible() {
        return isMarkerInfoVisible;
    }

    private void removeShowVehicles() {
        if (Log.D) Log.d(TAG, "removeShowVehicles()");

        // Restores the map-type icon for the current index and gives the FAB back its map-type
        // action.
        toggleViewButtonFab.setImageResource(MAP_VIEW_BUTTON_RESOURCES[mapViewIndicator]);
        toggleViewButtonFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleViewButtonClicked();
            }
        });
        // Tracking is turned off and the provider stopped before the vehicle markers are removed.
        isShowVehiclesForStopPoint = false;
        provider.stopServerUpdates();

        removeVehicleMarkers();

        Marker marker = vehicleIdToMarkerMap.get(selectedVehicleId);
        if (marker != null)
            marker.hideInfoWindow();
        selectedVehicleId = null;
    }

    private void showInfoFragmentForStopId(String stopId) {
        if (Log.D)
            Log.d(TAG, "showInfoFragmentForStopId(" + stopId + ")");

        // The argument is only logged; the panel content comes from selectedStopId.
        showStopMarkerInfo(MARKER_INFO_ANIMATION_DURATION_IN_MILLIS);
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean servicesConnected() {

        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        // If Google Play services is available...
        boolean result;
        // On success, true is returned without any UI. Otherwise Play services supplies an error
        // dialog, shown through ErrorDialogFragment when available, and false is returned.
        if (ConnectionResult.SUCCESS == resultCode) {
            if (Log.D)
                Log.d(TAG, "Google play services available");
            result = true;
        } else {
            if (Log.D)
                Log.d(TAG, "Google play services not available. Error code: " + resultCode);

            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                    getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);

            // If Google Play services can provide an error dialog
            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getActivity().getSupportFragmentManager(), TAG);
            }

            result = false;
        }

        return result;
    }

    private void onLocateButtonClicked() {
        if (Log.D)
            Log.d(TAG, "onLocateButtonClicked()");

        // Nothing happens while the client is not connected. The permission check here is called
        // with true, unlike the calls in onConnected and configureMap.
        if (googleApiClient.isConnected()) {
            if (PermissionChecker.getInstance().hasLocationPermission(getActivity(), true)) {
                android.location.Location deviceLocation = getLastLocation();

                if (deviceLocation != null) {
                    // The operation-area flag is refreshed on each press: inside, the camera
                    // animates to the fix; outside, the user is asked first; with no fix, the
                    // no-GPS dialog is shown.
                    isLocationInOperationArea = OperationAreaProvider
                            .getInstance().isLocationInsideOperationArea(deviceLocation);
                    if (isLocationInOperationArea) {
                        animateMapCamera(deviceLocation.getLatitude(), deviceLocation.getLongitude(), CLOSE_UP_ZOOM);
                    } else {
                        showMoveToLocationOutsideCatchmentAreaDialog(deviceLocation);
                    }
                } else {
                    showNoGpsAvailableDialog();
                }
            }
        }
    }

    private void onToggleViewButtonClicked() {
        if (Log.D)
            Log.d(TAG, "onToggleViewButtonClicked()");

        // Example: index 2 (hybrid) becomes (2 + 1) % 3 = 0 (normal), so repeated presses cycle
        // normal, satellite, hybrid.
        mapViewIndicator = (mapViewIndicator + 1) % MAP_VIEW_TYPES.length;

        // Saved before applying, so the choice persists across restarts through
        // restoreMapTypeFromPreferences.
        saveMapTypeToPreferences();
        updateMapType();
    }

    private void onToggleShowVehiclesButtonClicked() {
        if (Log.D) Log.d(TAG, "onToggleShowVehiclesButtonClicked()");

        // Turning on starts polling for the selected stop, and markers arrive through
        // onUpdateData. Turning off first cancels any add task so it cannot redraw vehicles after
        // they are removed.
        isShowVehiclesForStopPoint = !isShowVehiclesForStopPoint;

        if (isShowVehiclesForStopPoint) {
            toggleViewButtonFab.setImageResource(R.drawable.ic_busses_visible);
            provider.startServerUpdates(selectedStopId);
        } else {
            stopAddingMarkers();
            toggleViewButtonFab.setImageResource(R.drawable.ic_busses_not_visible);
            provider.stopServerUpdates();

            removeVehicleMarkers();
        }
    }

    private void removeVehicleMarkers() {
        if (Log.D) Log.d(TAG, "removeVehicleMarkers()");

        // Markers are looked up through the vehicles in the filtered set, then both vehicle maps
        // and the set are emptied and the selected vehicle cleared.
        for (UraVehicleLocationResponse vehicle: filteredVehicleResultsForRegion) {
            Marker marker = vehicleIdToMarkerMap.get(vehicle.getVehicleId());
            if (marker != null) {
                marker.remove();
            }
        }
        vehicleIdToMarkerMap.clear();
        markerToVehicleIdMap.clear();
        filteredVehicleResultsForRegion.clear();
        selectedVehicleId = null;
    }

    private void saveMapTypeToPreferences() {
        if (Log.D)
            Log.d(TAG, "saveMapTypeToPreferences()");

        try {
            SharedPreferences preferences = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(MAP_TYPE_PREFERENCE_STATE_KEY, mapViewIndicator);
            // apply() writes in the background, so the call returns without waiting for the disk.
            editor.apply();
        } catch (Exception e) {
            if (Log.E)
                Log.e(TAG, "onToggleViewButtonClicked() - Cannot write map type to preference file.", e);
        }
    }

    private void updateMapType() {
        if (Log.D)
            Log.d(TAG, "updateMapType()");

        // While a stop is selected and vehicles are enabled, this FAB shows vehicle icons, so only
        // the map type itself changes then. map must be non-null here.
        if (selectedStopId == null || !Configuration.getConfiguration().getAppearance().isShowVehiclesOnMapEnabled()) {
            toggleViewButtonFab.setImageResource(MAP_VIEW_BUTTON_RESOURCES[mapViewIndicator]);
            toggleViewButtonFab.setContentDescription(getResources().getString(
                    MAP_CONTENT_DESCRIPTION_RESOURCES[mapViewIndicator]));
        }
        map.setMapType(MAP_VIEW_TYPES[mapViewIndicator]);
    }

    private void onCameraChange(CameraPosition cameraPosition) {
        if (Log.D)
            Log.d(TAG, "onCameraChange()");

        // The hint update runs before lastZoom is overwritten, because it compares the old zoom
        // with the new one.
        updateZoomHintAlpha(cameraPosition.zoom);
        lastZoom = cameraPosition.zoom;
        updateMarkers();
    }

    private boolean onMarkerClick(Marker marker) {
        if (Log.D)
            Log.d(TAG, "onMarkerClick()");

        // A marker is in at most one of the two maps. The location pin is in neither and takes the
        // last branch.
        String stopId = markerToStopIdMap.get(marker);
        String vehicleId = markerToVehicleIdMap.get(marker);

        // Switch between all possible markers to find out which got selected.
        if (stopId != null) {
            // The highlighted marker is a stop.
            removeSelectedLocation();

            // First click on a stop selects and centers it. A click on the already selected stop
            // opens its StopPointActivity.
            if (!stopId.equals(selectedStopId)) {
                updateSelection(stopId);
                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                showStopMarkerInfo(MARKER_INFO_ANIMATION_DURATION_IN_MILLIS);
            } else {
                startStopPointActivity();
            }
        } else if (vehicleId != null) {
            // The highlighted marker is a vehicle.
            removeSelectedLocation();
            showInfoWindowForVehicleId(vehicleId);
        } else {
            // For unmapped markers such as the location pin the camera centers, the panel is
            // shown, and both ids are cleared.
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            showStopMarkerInfo(MARKER_INFO_ANIMATION_DURATION_IN_MILLIS);
            selectedStopId = null;
            selectedVehicleId = null;
        }

        // Return true to indicate that we have consumed the event and that we do not wish the default behavior to occur.
        return true;
    }

    private void updateSelection(String newStopId) {
        if (Log.D)
            Log.d(TAG, "updateSelection()");

        // The new marker is highlighted before the old one is reset. When the ids are equal the
        // reset wins, but onMarkerClick only calls this for a different stop.
        setMarkerPinIcon(newStopId, true);
        setMarkerPinIcon(selectedStopId, false);

        selectedStopId = newStopId;

        // Vehicle tracking follows the selection: polling restarts for the new stop after the old
        // vehicles are cleared.
        if (isShowVehiclesForStopPoint) {
            provider.stopServerUpdates();
            removeVehicleMarkers();
            provider.startServerUpdates(selectedStopId);
        }
    }

    private void setMarkerPinIcon(String stopId, boolean isSelected) {
        if (Log.D)
            Log.d(TAG, "setMarkerPinIcon()");

        UraStopInformationResponse stopInfo = staticMapDataFacade.getStopInfo(stopId);
        String stopPointIndicator = null;
        String stopPointType = null;

        // A stop missing from the facade passes null type and indicator to the icon factory. If no
        // marker is mapped for the id, nothing is redrawn.
        if (stopInfo != null) {
            stopPointIndicator = stopInfo.getStopPointIndicator();
            stopPointType = stopInfo.getStopPointType();
        }

        Marker stopMarker = stopIdToMarkerMap.get(stopId);
        if (stopMarker != null) {
            Bitmap bitmap = MarkerIconFactory.stopPointMarkerIcon(
                    getActivity(), stopPointType, stopPointIndicator, isSelected);
            stopMarker.setIcon(BitmapDescriptorFactory.fromBitmap(
                    bitmap));
        }
    }

    private void startStopPointActivity() {
        if (Log.D)
            Log.d(TAG, "startStopPointActivity()");

        UraStopInformationResponse stopInfo = this.staticMapDataFacade.getStopInfo(selectedStopId);
        // Only non-individual stops open StopPointActivity. A missing or individual stop only logs
        // an error.
        if ((stopInfo != null) && !Modalities.isIndividual(stopInfo.getStopPointType())) {
            Intent intent = new Intent(getActivity(), StopPointActivity.class);
            intent.putExtras(StopPointActivity.newIntentExtras(stopInfo.getStopId(),
                    stopInfo.getStopPointName(),
                    stopInfo.getStopPointType(),
                    stopInfo.getTowards(),
                    stopInfo.getStopPointIndicator()));
            startActivity(intent);
        } else if (Log.E) {
            Log.e(TAG, "Can't find stopInfo for stopId " + selectedStopId + " in StaticMapDataFacadeSync.");
        }
    }

    private void showInfoWindowForVehicleId(String vehicleId) {
        if (Log.D)
            Log.d(TAG, "showInfoWindowForVehicleId()");

        // Only one vehicle info window is open at a time: the old one closes before the new one
        // opens.
        Marker oldMarker = vehicleIdToMarkerMap.get(selectedVehicleId);
        if (oldMarker != null)
            oldMarker.hideInfoWindow();
        selectedVehicleId = vehicleId;
        Marker newMarker = vehicleIdToMarkerMap.get(selectedVehicleId);
        if (newMarker != null)
            newMarker.showInfoWindow();
    }

    public void onMapClick() {
        if (Log.D) Log.d(TAG, "onMapClick()");

        // Clearing the pin and the stop selection together hides the panel with the animated
        // duration.
        if (selectedLocationMarker != null) { // Remove the location dummy marker.
            selectedLocationMarker.remove();
            this.selectedLocation = null;
        }

        deselectStopPointMapMarker(/*hideMarkerInfo=*/true);
    }

    @Override
    public void onInfoWindowClick() {
        if (Log.D)
            Log.d(TAG, "onInfoWindowClick()");

        // A click on the panel opens the selected stop, as a second click on its marker does.
        startStopPointActivity();
    }

    private void onMapLongClick(LatLng latLngPosition) {
        if (Log.D) Log.d(TAG, "onMapLongClick() + latLngPosition: " + latLngPosition);

        // The address lookup runs in the service while a pin goes up at once.
        // AddressResultReceiver later selects the returned Address, replacing this plain Position.
        startReceiveAddressIntentService(latLngPosition);

        // Create a dummy stop (which is actually no stop) and use it to display the marker.
        Position markerPosition = new Position();
        markerPosition.setLatitude(latLngPosition.latitude);
        markerPosition.setLongitude(latLngPosition.longitude);

        selectLocationMarker(markerPosition, true, true);
    }

    protected void startReceiveAddressIntentService(LatLng latLngPosition) {
        // The receiver travels inside the intent, and the service reports back through it on the
        // handler made in onCreateView.
        Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
        // Pass the result receiver as an extra to the service.
        intent.putExtra(FetchAddressIntentService.RECEIVER, resultReceiver);
        // Pass the location data as an extra to the service.
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, latLngPosition);
        // Start the service. If the service isn't already running, it is instantiated and started
        // (creating a process for it if needed); if it is running then it remains running. The
        // service kills itself automatically once all intents are processed.
        getActivity().startService(intent);
    }

    /**
     * Shows a dialog that tells the user that the location is outside of the catchment area.
     * Also, asks whether he wants to jump to the device's position.
     *
     * @param location the location the user was at when clicking the dialog button.
     */
    private void showMoveToLocationOutsideCatchmentAreaDialog(final android.location.Location
            location) {
        // Choosing yes moves the camera to the fix anyway. No simply closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.location_outside_title);
        builder.setMessage(R.string.location_outside_message);
        builder.setPositiveButton(android.R.string.yes, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        animateMapCamera(location.getLatitude(), location.getLongitude(), CLOSE_UP_ZOOM);
                    }
                }
        );
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * Checks GPS connection and shows a dialog that tells the user that the location cannot be
     * found.
     */
    private void showNoGpsAvailableDialog() {
        // The Play services check may show its own error dialog in addition to the no-GPS dialog
        // that follows.
        servicesConnected();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.no_gps_title);
        builder.setMessage(R.string.no_gps_message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Lets the activity create a valid configured map if the underlying Google Maps fragment is not destroyed.
     *
     * @return <code>true</code> if the map can be initialized; <code>false</code> otherwise.
     */
    private boolean initializeMap() {
        if (Log.D)
            Log.d(TAG, "initializeMap()");

        boolean result = false;

        // MapsInitializer runs only when both the map fragment and the map exist. A non-success
        // code is only logged, and the method still returns true.
        if ((supportMapFragment != null) && (map != null)) {
            // Without an activity the method returns false early, and camera moves are skipped.
            if (getActivity() == null) {
                if (Log.E)
                    Log.e(TAG, "initializeMap() - Parent Activity is null. Something must have corrupted the life-cycle.");
                return result;
            }

            int errorCode = MapsInitializer.initialize(getActivity());
            if (errorCode != ConnectionResult.SUCCESS) {
                if (Log.E)
                    Log.e(TAG, "initializeMap() - Could not initialize Google Maps. ErrorCode: " + errorCode);
            }
        }

        // If the googleMap object is available, the map has been initialized.
        if ((supportMapFragment != null) && (map != null)) {
            result = true;
        }

        return result;
    }

    private CameraPosition getDefaultCameraPosition() {
        if (Log.D)
            Log.d(TAG, "getDefaultCameraPosition()");

        // The start point and DEFAULT_ZOOM come from the map configuration and are used only for a
        // newly built map fragment.
        final LatLng GERMAN_SUNFLOWER =
                new LatLng(Configuration.getConfiguration().getMap().getDefaultLatitude(),
                        Configuration.getConfiguration().getMap().getDefaultLongitude());

        return new CameraPosition(GERMAN_SUNFLOWER, DEFAULT_ZOOM, 0, 0);
    }

    private void setMapCamera(CameraPosition newPosition) {
        if (Log.D)
            Log.d(TAG, "setMapCamera(" + newPosition + ")");

        // The map has to be initialized before the camera can be moved.
        if (initializeMap() == false) {
            if (Log.E)
                Log.e(TAG, "setMapCamera() - Map cannot be initialized. Aborting movement.");
            return;
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(newPosition);
        map.moveCamera(cameraUpdate);
    }

    private void animateMapCamera(double latitude, double longitude, float zoom) {
        if (Log.D)
            Log.d(TAG, "animateMapCamera(" + latitude + ", " + longitude + ", " + zoom + ")");

        // The map has to be initialized before the camera can be animated.
        if (initializeMap() == false) {
            if (Log.E)
                Log.e(TAG, "setMapCamera() - Map cannot be initialized. Aborting animation.");

            return;
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(latitude, longitude), zoom);
        map.animateCamera(cameraUpdate);
    }

    private void updateZoomHintAlpha(float cameraZoom) {
        if (Log.D)
            Log.d(TAG, "updateZoomHintAlpha(" + cameraZoom + ")");

        // Called from camera callbacks that can arrive after detach. The animator needs an
        // activity, so the update is skipped.
        if (getActivity() == null) {
            if (Log.W)
                Log.w(TAG, "updateZoomHintAlpha() - Fragment was detached from Activity. Skipping zoom hint onJourneyUpdate.");
            return;
        }

        // The hint shows when markers are hidden. Example with threshold 14: a zoom from 15 to 13
        // flips hidden from false to true and fades the hint in; from 13 to 12 nothing changes.
        boolean lastVisibility = !areMarkersVisibleAtZoom(lastZoom);
        boolean currentVisibility = !areMarkersVisibleAtZoom(cameraZoom);
        if (lastVisibility != currentVisibility) {
            android.animation.AnimatorSet fadeAnimation = null;
            if (currentVisibility) {
                fadeAnimation = (android.animation.AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
                        R.animator.alpha_fade_in);
                if (fadeAnimation != null) {
                    // The view becomes VISIBLE when the fade-in starts and GONE only when the
                    // fade-out ends, so both fades can be seen.
                    fadeAnimation.addListener(new android.animation.AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(android.animation.Animator animation) {
                            zoomHintView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else {
                fadeAnimation = (android.animation.AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
                        R.animator.alpha_fade_out);
                if (fadeAnimation != null) {
                    fadeAnimation.addListener(new android.animation.AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(android.animation.Animator animation) {
                            zoomHintView.setVisibility(View.GONE);
                        }
                    });
                }
            }
            if (fadeAnimation != null) {
                fadeAnimation.setTarget(zoomHintView);
                fadeAnimation.start();
            }
        }
    }

    /**
     * Return the zoom threshold at which the markers on the map will be displayed.
     *
     * @return The threshold zoom.
     */
    private float getMarkerVisibilityZoomThreshold() {
        if (Log.D)
            Log.d(TAG, "getZoomThreshold()");

        // Zoom threshold taken from the Android map configuration and cast to float for comparison
        // with camera zoom.
        return (float)Configuration.getConfiguration().getMap().getAndroid().getMarkerThresholdZoom();
    }

    private boolean areMarkersVisibleAtZoom(float zoom) {
        if (Log.D)
            Log.d(TAG, "areMarkersVisibleAtZoom(" + zoom + ")");

        // Inclusive: at a zoom exactly equal to the threshold, markers are shown and the hint is
        // hidden.
        return zoom >= getMarkerVisibilityZoomThreshold();
    }

    private void updateMarkers() {
        if (Log.D)
            Log.d(TAG, "updateMarkers()");

        // Both running tasks are cancelled first. AsyncTask.execute uses a serial executor, so the
        // new add task runs before the new remove task.
        stopAddingMarkers();
        stopRemovingMarkers();

        addInsideMarkers();
        removeOutsideMarkers();
    }

    private void stopAddingMarkers() {
        if (addMarkersToMapTask != null) {
            addMarkersToMapTask.cancel(true);
            addMarkersToMapTask = null;
        }
    }

    private void stopRemovingMarkers() {
        if (removeMarkersFromMapTask != null) {
            removeMarkersFromMapTask.cancel(true);
            removeMarkersFromMapTask = null;
        }
    }

    private void addInsideMarkers() {
        // Only add new markers if the new zoom would display the markers in principle:
        if (areMarkersVisibleAtZoom(lastZoom)
                && (supportMapFragment != null && map != null
                && map.getProjection().getVisibleRegion() != null)) {
            VisibleRegion region = map.getProjection().getVisibleRegion();
            // Cancels any add still running, so only the latest region is used.
            stopAddingMarkers();
            addMarkersToMapTask = new AddInsideMarkersTask().execute(region);
        }
    }

    private void removeOutsideMarkers() {
        // Clear markers, no matter what the new zoom level will be:
        if (supportMapFragment != null && map != null && map.getProjection().getVisibleRegion() != null) {
            VisibleRegion region = map.getProjection().getVisibleRegion();
            stopRemovingMarkers();
            removeMarkersFromMapTask = new RemoveOutsideMarkersTask().execute(region);
        }
    }

    private void removeAllMarkers() {
        if (map != null) {
            // map.clear() also removes vehicle markers and the location pin. The vehicle id maps
            // are emptied separately by removeVehicleMarkers in onStop.
            map.clear();
        }
        filteredResultsForRegion.clear();
        markerToStopIdMap.clear();
        stopIdToMarkerMap.clear();
        filteredVehicleResultsForRegion.clear();
    }

    private void hideMarkerInfo(long duration) {
        if (Log.D) Log.d(TAG, "hideMarkerInfo");

        // Open routing options are collapsed with the same duration as the panel.
        if (isFabExpanded) {
            collapseRoutingOptionsFab(duration);
        }

        // Without a context the resources cannot be read, so the method skips everything,
        // including the visibility flag.
        if (getContext() != null) {
            // Plays only when the panel is showing, or with the instantaneous duration so a
            // restore can force the hidden layout.
            if (isMarkerInfoVisible
                    || duration == getResources().getInteger(R.integer.fab_instantaneous_animation_in_millis)) {
                goToLocationFabView.setVisibility(View.VISIBLE);
                toggleRoutingOptionsFabView.setVisibility(View.GONE);

                hideMarkerInfoAnimation.setDuration(duration);
                hideMarkerInfoAnimation.start();
            }

            isMarkerInfoVisible = false;
        }
    }

    private void showStopMarkerInfo(long duration) {
        if (Log.D) Log.d(TAG, "showStopMarkerInfo");

        // Panel text is filled only for a known selected stop. Otherwise the panel keeps its
        // previous text and an error is logged.
        if (selectedStopId != null) {
            UraStopInformationResponse stopInfo = staticMapDataFacade.getStopInfo(selectedStopId);
            if (stopInfo != null) {
                markerInfoFragment.setInfo(getFullStopPointName(stopInfo),
                        stopInfo.getStopPointType(),
                        stopInfo.getTowards());
            } else if (Log.E) {
                Log.e(TAG, "Can't find stopInfo for stopId " + selectedStopId + " in StaticMapDataFacadeSync.");
            }
        }

        // Refresh the vehicle view button to react on selectedStopId has been updated.
        if (Configuration.getConfiguration().getAppearance().isShowVehiclesOnMapEnabled()) {
            if (isShowVehiclesForStopPoint) {
                toggleViewButtonFab.setImageResource(R.drawable.ic_busses_visible);
            } else
                toggleViewButtonFab.setImageResource(R.drawable.ic_busses_not_visible);
            toggleViewButtonFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToggleShowVehiclesButtonClicked();
                }
            });
        }

        // Show only if not yet visible or if the animation is instantaneous.
        if (!isMarkerInfoVisible
                || duration == getResources().getInteger(R.integer.fab_instantaneous_animation_in_millis)) {
            if (!BuildConfig.FLAVOR.equals("base")) {
                goToLocationFabView.setVisibility(View.GONE);

                toggleRoutingOptionsFabView.setVisibility(View.VISIBLE);
            }

            if (!isFabExpanded) {
                toggleRoutingOptionsFabView.setImageResource(R.drawable.ic_start_routing_fab);
            }

            showMarkerInfoAnimation.setDuration(duration);
            showMarkerInfoAnimation.start();
        }

        // Set even when no animation played.
        isMarkerInfoVisible = true;
    }

    private String getFullStopPointName(UraStopInformationResponse stopInfo) {
        if (Log.D) Log.d(TAG, "getFullStopPointName");

        // Example: name "Market" with indicator "B" and indicators enabled gives "Market (B)". A
        // void indicator or the setting off leaves the bare name.
        boolean stopPointIsNonVoid =
                Configuration.getConfiguration().getAppearance().isStopPointIndicatorsEnabled()
                        && StringUtils.isNonVoid(stopInfo.getStopPointIndicator());
        String result = stopInfo.getStopPointName();
        if (stopPointIsNonVoid) {
            result += " (" + stopInfo.getStopPointIndicator() + ")";
        }
        return result;
    }

    private void expandRoutingOptionsFab(long duration) {
        if (Log.D) Log.d(TAG, "expandRoutingOptionsFab");

        // The FABs become visible before the fade-in starts. collapseRoutingOptionsFab hides them
        // only after its animation ends.
        setExpandedRoutingOptionsVisibility(View.VISIBLE);

        expandRoutingOptionsAnimation.setDuration(duration);
        expandRoutingOptionsAnimation.start();

        isFabExpanded = true;

        toggleRoutingOptionsFabView.setImageResource(R.drawable.ic_close_fab);
    }

    private void collapseRoutingOptionsFab(long duration) {
        if (Log.D) Log.d(TAG, "collapseRoutingOptionsFab");

        collapseRoutingOptionsAnimation.setDuration(duration);
        collapseRoutingOptionsAnimation.start();

        // The flag flips at once, while the FABs go to GONE later in the animation listener.
        isFabExpanded = false;

        toggleRoutingOptionsFabView.setImageResource(R.drawable.ic_start_routing_fab);
    }

    @Override
    public void onUpdateData() {
        if (Log.D)
            Log.d(TAG, "onUpdateData()");

        // The vehicle set is replaced on every update. The prediction mapping is refilled and
        // markers added only while tracking, and addInsideMarkers also needs the marker zoom.
        filteredVehicleResultsForRegion.clear();
        filteredVehicleResultsForRegion.addAll(provider.predictions);
        vehicleIdToPredictionMapping.clear();
        if (isShowVehiclesForStopPoint) {
            vehicleIdToPredictionMapping.putAll(provider.vehicleIdToPredictionMapping);
            addInsideMarkers();
        }
    }

    @Override
    public void removeEntry(final UraVehicleLocationResponse response) {
        if (Log.D) Log.d(TAG, "removeEntry()");

        // Marker, both map entries, the selection and the set entry are removed together for a
        // vehicle the provider dropped.
        if (vehicleIdToMarkerMap.containsKey(response.getVehicleId())) {
            Marker removedMarker = vehicleIdToMarkerMap.remove(response.getVehicleId());
            removedMarker.remove();
            markerToVehicleIdMap.remove(removedMarker);
            if (selectedVehicleId != null && selectedVehicleId.equals(response.getVehicleId())) {
                selectedVehicleId = null;
            }
            filteredVehicleResultsForRegion.remove(response);
        }
    }

    @Override
    public void onFailGettingResponse() {
        // Each failure callback maps to a short message. No URA server and no internet connection
        // share the same text.
        String failMessage = getResources().getString(R.string.data_transmission_failed_message_short);
        handleFail(failMessage);
    }

    @Override
    public void onFailWithUnknownException(Exception e) {
        String failMessage = getResources().getString(R.string.unknown_connection_error_message_short);
        handleFail(failMessage);
    }

    @Override
    public void onFailWithoutUraServer() {
        String failMessage = getResources().getString(R.string.no_ura_data_available_message_short);
        handleFail(failMessage);
    }

    @Override
    public void onFailWithoutInternetConnection() {
        String failMessage = getResources().getString(R.string.no_ura_data_available_message_short);
        handleFail(failMessage);
    }

    private void handleFail(String failMessage) {
        if (Log.V)
            Log.v(TAG, "doShowOutdatedNotice()");

        // The snackbar stays until dismissed. Retry restarts polling for the current stop and sets
        // the visible-vehicles icon, while isShowVehiclesForStopPoint stays as it is.
        Snackbar snackbar = Snackbar.with(getActivity())
                .text(failMessage)
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .actionLabel("Retry")
                .actionColorResource(R.color.primary_branding_color)
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        if (Log.V) Log.v(TAG, "onActionClicked()");
                        toggleViewButtonFab.setImageResource(R.drawable.ic_busses_visible);
                        provider.startServerUpdates(selectedStopId);
                    }
                });
        snackbar.type(SnackbarType.MULTI_LINE);

        SnackbarManager.show(snackbar);
    }

    /**
     * Fragment to display an error dialog
     */
    @SuppressLint("ValidFragment")
    public class ErrorDialogFragment extends DialogFragment {
        // Global field to contain the error dialog
        private Dialog dialog = null;

        /**
         * Set the dialog to display
         *
         * @param dialog An error dialog
         */
        public void setDialog(Dialog dialog) {
            // Must be called before show(), since onCreateDialog hands back this instance
            // unchanged.
            this.dialog = dialog;
        }

        /*
         * This method must return a Dialog to the DialogFragment.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Returns the dialog that setDialog stored, rather than building a new one.
            return this.dialog;
        }
    }

    /**
     * To receive result from fetch intent service.
     */
    class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The result code is not checked. The Address is read from the result bundle and
            // selected like a long-press location, with camera move and animated panel.
            Address address = (Address)resultData.getSerializable(FetchAddressIntentService.RESULT_DATA_KEY);
            selectLocationMarker(address, true, true);
        }
    }

    class AddInsideMarkersTask extends AsyncTask<VisibleRegion, UraResponse, Void> {
        private final String TAG = AddInsideMarkersTask.class.getName();

        private VisibleRegion region = null;

        private AddInsideMarkersTask() {}

        @Override
        protected Void doInBackground(VisibleRegion... params) {
            if (Log.D)
                Log.d(TAG, "doInBackground() - Entering doInBackground");

            // Guards against a missing or null region and then does nothing.
            if ((params.length < 1) || (params[0] == null)) {
                if (Log.E)
                    Log.e(TAG, "doInBackground() - No parameters passed to raise().");

                return null;
            }

            this.region = params[0];

            // Clip all markers outside bounding region:
            double minLatitude = Math.min(Math.min(Math.min(region.farLeft.latitude,
                            region.farRight.latitude),
                            region.nearLeft.latitude),
                    region.nearRight.latitude);
            double maxLatitude = Math.max(Math.max(Math.max(region.farLeft.latitude,
                            region.farRight.latitude),
                            region.nearLeft.latitude),
                    region.nearRight.latitude);
            double minLongitude = Math.min(Math.min(Math.min(region.farLeft.longitude,
                            region.farRight.longitude),
                            region.nearLeft.longitude),
                    region.nearRight.longitude);
            double maxLongitude = Math.max(Math.max(Math.max(region.farLeft.longitude,
                            region.farRight.longitude),
                            region.nearLeft.longitude),
                    region.nearRight.longitude);

            // Fetch all stops without markers inside current map-shown bounds:
            Collection<UraStopInformationResponse> resultList =
                    staticMapDataFacade.queryRegion(minLatitude, maxLatitude, minLongitude, maxLongitude);

            // The facade query is coarse. Each stop is checked again against latLngBounds before
            // it is published to the UI thread.
            if (resultList != null) {

                // Add all fetched items that are inside the convex bounding region to the map:
                for (UraStopInformationResponse stop : resultList) {
                    // Cancellation is checked per item, so a superseded task stops quickly.
                    if (isCancelled())
                        return null;
                    LatLng stopLatLng = new LatLng(stop.getLatitude(), stop.getLongitude());
                    if (this.region.latLngBounds.contains(stopLatLng)) {
                        publishProgress(stop);
                    }
                }
            }

            // filteredVehicles is thread-safe according to ConcurrentSkipListSet
            LinkedBlockingQueue<UraVehicleLocationResponse> filteredVehiclesCopyForIteration
                    = new LinkedBlockingQueue<>(filteredVehicleResultsForRegion);
            // Add all fetched items that are inside the convex bounding region to the map:
            for (UraVehicleLocationResponse vehicle : filteredVehiclesCopyForIteration) {
                if (isCancelled())
                    return null;
                LatLng vehicleLatLng = new LatLng(vehicle.getVehicleLatitude(), vehicle.getVehicleLongitude());
                if (this.region.latLngBounds.contains(vehicleLatLng)) {
                    publishProgress(vehicle); // Updates markers depending on the vehicle location.
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(UraResponse... stops) {
            if (map != null) {
                if (stops[0] instanceof UraStopInformationResponse) {
                    UraStopInformationResponse stop = (UraStopInformationResponse)stops[0];

                    // Stops already handled are skipped, so repeated passes over the same region
                    // add no duplicate markers. A stop counts as handled even when its bitmap
                    // fails.
                    if (!filteredResultsForRegion.contains(stop)) {
                        filteredResultsForRegion.add(stop);
                        Bitmap markerBitmap = getStopPointMarkerBitmap(stop);
                        if (markerBitmap != null) { // Only if a stop point has a valid marker, it gets added to the map:
                            Configuration c = Configuration.getConfiguration();
                            String stopName = getFullStopPointName(stop);
                            MarkerOptions markerOptions = new MarkerOptions()
                                    .position(new LatLng(stop.getLatitude(), stop.getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                                    .title(stopName)
                                    .anchor((float)c.getAppearance().getMapPin().getHotspotX()
                                                    / (float)c.getAppearance().getMapPin().getWidth(),
                                            (float)c.getAppearance().getMapPin().getHotspotY()
                                                    / (float)c.getAppearance().getMapPin().getHeight()
                                    );

                            Marker stopMarker = map.addMarker(markerOptions);
                            stopIdToMarkerMap.put(stop.getStopId(), stopMarker);
                            // The marker and both map entries are recorded together, so clicks and
                            // removals can find the stop.
                            stopMarker.hideInfoWindow();
                            markerToStopIdMap.put(stopMarker, stop.getStopId());
                        } else if (Log.W) {
                            Log.w(TAG, "onProgressUpdate() - markerBitmap could not be created. Skipping marker for stopId " +
                                    stop.getStopId());
                        }
                    }
                } else if (stops[0] instanceof UraVehicleLocationResponse) {
                    if (!isCancelled()) {
                        final UraVehicleLocationResponse vehiclePrediction = (UraVehicleLocationResponse)stops[0];

                        final String vehicleTitle = getVehicleTitle(vehiclePrediction);
                        String vehicleSubtitle = null;

                        // The subtitle names the next stop when the facade knows its code.
                        // Otherwise the snippet stays null.
                        UraStopInformationResponse nextStop = staticMapDataFacade.getStopInfo(vehiclePrediction.getVehicleNextStopCode());
                        if (nextStop != null) {
                            String nextStopString = getResources().getString(R.string.next_stop);
                            vehicleSubtitle = getResources().getString(R.string.map_vehicle_next_stop,
                                    nextStopString, nextStop.getStopPointName());
                        }

                        // Unknown vehicles get a new marker. Known ones are moved in place and
                        // their title and snippet updated.
                        if (!vehicleIdToMarkerMap.containsKey(vehiclePrediction.getVehicleId())) {
                            // Show the new vehicles.
                            if (Log.D) Log.d(TAG, "addVehicleMarker");
                            final Bitmap markerBitmap = getVehicleMarkerBitmap(vehiclePrediction);

                            if (markerBitmap != null) {
                                final String finalVehicleSubtitle = vehicleSubtitle;
                                // The marker and both map entries are created only when this
                                // callback runs, not during this progress update.
                                supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {

                                        MarkerOptions vehicleMarkerOptions = new MarkerOptions()
                                                .position(new LatLng(vehiclePrediction.getVehicleLatitude(),
                                                        vehiclePrediction.getVehicleLongitude()))
                                                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                                                .snippet(finalVehicleSubtitle)
                                                .title(vehicleTitle)
                                                .anchor(0.5f, 0.5f);

                                        Marker vehicleMarker = googleMap.addMarker(vehicleMarkerOptions);
                                        vehicleMarker.hideInfoWindow();
                                        vehicleIdToMarkerMap.put(vehiclePrediction.getVehicleId(), vehicleMarker);
                                        markerToVehicleIdMap.put(vehicleMarker, vehiclePrediction.getVehicleId());
                                    }
                                });
                            } else if (Log.W) {
                                Log.w(TAG, "onProgressUpdate() - markerBitmap could not be created. Skipping marker for vehicleId " +
                                        vehiclePrediction.getVehicleId());
                            }
                        } else {
                            // Update existing vehicles.
                            if (Log.D) Log.d(TAG, "updateVehicleMarker");
                            Marker vehicleMarker = vehicleIdToMarkerMap.get(vehiclePrediction.getVehicleId());
                            vehicleMarker.setPosition(new LatLng(vehiclePrediction.getVehicleLatitude(),
                                    vehiclePrediction.getVehicleLongitude()));
                            vehicleMarker.setSnippet(vehicleSubtitle);
                            vehicleMarker.setTitle(vehicleTitle);
                        }

                        // An open info window for the selected vehicle is shown again after the
                        // update, so it follows the vehicle.
                        if (selectedVehicleId != null && selectedVehicleId.equals(vehiclePrediction.getVehicleId())) {
                            Marker selectedVehicle = vehicleIdToMarkerMap.get(vehiclePrediction.getVehicleId());
                            if (selectedVehicle != null)
                                selectedVehicle.showInfoWindow();
                        }
                    }
                }
            }
        }

        private String getVehicleTitle(UraVehicleLocationResponse vehicle) {
            String result = "";
            if (vehicle != null) {
                // Title is "line destination" from the prediction mapping, for example "7
                // Harbour". With no prediction for the vehicle it stays an empty string.
                final UraPredictionResponse prediction =
                        vehicleIdToPredictionMapping.get(vehicle.getVehicleId());
                if (prediction != null) {
                    result = vehicle.getVehicleLineName() + " "
                            + vehicleIdToPredictionMapping.get(vehicle.getVehicleId()).getDestinationText();
                }
            }

            return result;
        }

        private Bitmap getStopPointMarkerBitmap(UraStopInformationResponse stop) {
            if (Log.V) Log.v(TAG, "getStopPointMarkerBitmap()");

            // The marker for the selected stop gets the selected icon, as setMarkerPinIcon would
            // draw it.
            boolean stopPointIsSelected = selectedStopId != null
                    && selectedStopId.equals(stop.getStopId());

            Bitmap bitmap = MarkerIconFactory.stopPointMarkerIcon(
                    getActivity(), stop.getStopPointType(), stop.getStopPointIndicator(), stopPointIsSelected);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (Log.D)
                Log.d(TAG, "onPostExecute()");

            // Runs only after a normal finish. On cancellation stopAddingMarkers has already
            // nulled the field.
            addMarkersToMapTask = null;
        }

    }

    class RemoveOutsideMarkersTask extends AsyncTask<VisibleRegion, UraResponse, Void> {
        /**
         * Composes the outer TAG with the nested class name.
         */
        private final String TAG = StopPointsMapFragment.TAG + '.' + RemoveOutsideMarkersTask.class.getName();

        VisibleRegion region = null;

        private RemoveOutsideMarkersTask() {}

        @Override
        protected Void doInBackground(VisibleRegion... params) {
            if (Log.D)
                Log.d(TAG, "doInBackground()");

            if ((params.length < 1) || (params[0] == null)) {
                if (Log.E)
                    Log.e(TAG, "doInBackground() - No parameters passed to raise().");

                return null;
            }

            this.region = params[0];

            // Unregister all markers that are not within the convex bounding region and clear them
            // from the map if they are currently visible. Iterate over a copy of the set:
            LinkedBlockingQueue<UraStopInformationResponse> filteredResultsForRegionCopyForIteration
                    = new LinkedBlockingQueue<>(filteredResultsForRegion);
            for (UraStopInformationResponse stop : filteredResultsForRegionCopyForIteration) {
                if (isCancelled())
                    return null;
                LatLng stopLatLng = new LatLng(stop.getLatitude(), stop.getLongitude());
                // If the position is not within the bounds or out of sight, remove the marker from
                // the list of unfiltered markers and subsequently remove it from the map:
                if (!this.region.latLngBounds.contains(stopLatLng) || (lastZoom < getMarkerVisibilityZoomThreshold())) {
                    publishProgress(stop);
                }
            }

            // filteredVehicles is thread-safe according to ConcurrentSkipListSet
            LinkedBlockingQueue<UraVehicleLocationResponse> filteredVehiclesCopyForIteration
                    = new LinkedBlockingQueue<>(filteredVehicleResultsForRegion);
            // Remove all fetched items that are not inside the convex bounding region from the map:
            for (UraVehicleLocationResponse vehicle: filteredVehiclesCopyForIteration) {
                // Vehicles outside the region or below the threshold lose their marker. They stay
                // in the vehicle set, so a later add pass can draw them again.
                if (!isCancelled()) {
                    LatLng vehicleLatLng = new LatLng(vehicle.getVehicleLatitude(), vehicle.getVehicleLongitude());
                    if (!this.region.latLngBounds.contains(vehicleLatLng) || (lastZoom < getMarkerVisibilityZoomThreshold())) {
                        publishProgress(vehicle);
                    }
                } else {
                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(UraResponse... stopPoints) {
            if (Log.D)
                Log.d(TAG, "onProgressUpdate()");

            if (stopPoints[0] instanceof UraStopInformationResponse) {
                UraStopInformationResponse stop = (UraStopInformationResponse) stopPoints[0];

                // Taken out of the handled set so a later add pass can place the stop again when
                // it comes back into view.
                filteredResultsForRegion.remove(stop);

                Marker oldStopMarker = stopIdToMarkerMap.get(stop.getStopId());
                if (oldStopMarker != null) {
                    // The marker comes off the map and out of both maps together, keeping the pair
                    // in step.
                    oldStopMarker.remove();

                    markerToStopIdMap.remove(oldStopMarker);
                    stopIdToMarkerMap.remove(stop.getStopId());
                }
            } else if (stopPoints[0] instanceof UraVehicleLocationResponse) {
                UraVehicleLocationResponse vehicle = (UraVehicleLocationResponse) stopPoints[0];

                Marker oldVehicleMarker = vehicleIdToMarkerMap.get(vehicle.getVehicleId());
                if (oldVehicleMarker != null) {
                    oldVehicleMarker.remove();

                    markerToVehicleIdMap.remove(oldVehicleMarker);
                    vehicleIdToMarkerMap.remove(vehicle.getVehicleId());
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (Log.D)
                Log.d(TAG, "onPostExecute()");

            // Cleared only after a normal finish. stopRemovingMarkers nulls the field when it
            // cancels the task.
            removeMarkersFromMapTask = null;
        }
    }

    private Bitmap getVehicleMarkerBitmap(UraVehicleLocationResponse prediction) {
        if (Log.V) Log.v(TAG, "getStopPointMarkerBitmap()");

        // Icon comes from MarkerIconFactory for this vehicle. A null result makes the add task
        // skip the marker and log a warning.
        Bitmap bitmap = MarkerIconFactory.getVehicleMarkerIcon(
                getActivity(), prediction);

        return bitmap;
    }

    /**
     * Classes receiving notifications when this fragment has been resumed.
     */
    public interface OnStopPointsMapFragmentResumeListener {
        /**
         * Called when this fragment has been resumed. GUI manipulations to the layout, that is applied on a
         * stop points map for instance, should not have been done when <code>onCreateView</code> or
         * <code>onActivityCreated</code> had been executed and before this callback's <code>onResume</code>.
         *
         * @param caller The stop points map fragment that raised this event.
         */
        void onStopPointsMapFragmentResume(StopPointsMapFragment caller);
    }
}
