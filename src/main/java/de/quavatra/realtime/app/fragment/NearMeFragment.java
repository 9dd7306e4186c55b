/*
 * Runs the provider and section fetching only while the page is both resumed and swiped in:
 * onResume and onSwipeIn each check the other condition before start, and onPause and onSwipeOut
 * both stop. isRunning makes start and stop idempotent, so the overlapping callbacks never start
 * or stop twice. The provider's status callbacks either show a message in place of the list or
 * hide it, and its index steps are mirrored in shownStops before a copy goes to the view model.
 */
package de.quavatra.realtime.app.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.nearme.NearMeStopInformation;
import de.quavatra.realtime.app.model.nearme.NearMeStopPointSectionListener;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.NearMeStopPointsProvider;
import de.quavatra.realtime.app.util.NearMeStopPointsProviderListener;
import de.quavatra.realtime.app.util.PermissionChecker;
import de.quavatra.realtime.app.viewmodel.nearme.NearMeRecyclerAdapter;
import de.quavatra.realtime.app.viewmodel.nearme.NearMeViewModel;

/**
 * The near-me page: the stops nearest to the device, each with its live departures. The provider
 * finds and orders the stops; each of its add, move and remove steps is passed on to the view
 * model, whose sections fetch their departures themselves.
 */
public class NearMeFragment extends SwipeNavigationFragment implements NearMeStopPointsProviderListener,
        NearMeStopPointSectionListener {

    private static final String TAG = NearMeFragment.class.getName();

    private NearMeStopPointsProvider provider;
    private NearMeViewModel viewModel;
    private NearMeRecyclerAdapter adapter;
    private TextView messageTextView;

    /**
     * The stops as the list shows them, changed step by step as the provider reports.
     */
    private final List<NearMeStopInformation> shownStops = new ArrayList<>();

    /**
     * True between start and stop; guards against a second start while tracking runs.
     */
    private boolean isRunning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.V) Log.v(TAG, "onCreateView()");
        View root = inflater.inflate(R.layout.fragment_near_me, container, false);
        messageTextView = (TextView) root.findViewById(R.id.nearMeMessageTextView);

        provider = new NearMeStopPointsProvider(getActivity());
        provider.setListener(this);
        // A recreated view gets a new provider and an empty view model, so the mirror list starts
        // empty too and the indexes match again.
        shownStops.clear();
        viewModel = new NearMeViewModel(this, new ArrayList<NearMeStopInformation>());
        adapter = new NearMeRecyclerAdapter(viewModel, this);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.nearMeRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager keeps offscreen pages resumed, so a resume alone must not start tracking on a
        // hidden page.
        if (isSwipedIn()) {
            start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is disposed with its view; the next onCreateView builds a new one.
        adapter.dispose();
    }

    @Override
    public void onSwipeIn() {
        super.onSwipeIn();
        // Swiping in before the fragment has resumed leaves the start to onResume.
        if (isResumed()) {
            start();
        }
    }

    @Override
    public void onSwipeOut() {
        super.onSwipeOut();
        stop();
    }

    private void start() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        // Location permission is checked each time tracking starts.
        PermissionChecker.getInstance().hasLocationPermission(getActivity(), true);
        adapter.startFetchingDataForAllSections();
        provider.manageNearMeStopPoints();
    }

    private void stop() {
        if (!isRunning) {
            return;
        }
        isRunning = false;
        provider.stopTrackingLocation();
        adapter.stopFetchingDataForAllSections();
    }

    private void showMessage(int messageId) {
        messageTextView.setText(messageId);
        messageTextView.setVisibility(View.VISIBLE);
    }

    /*
     * NearMeStopPointsProviderListener
     */

    @Override
    public void onReceiveStopPoint() {
        messageTextView.setVisibility(View.GONE);
    }

    @Override
    public void onNoStopPointsFound() {
        showMessage(R.string.near_me_no_stops);
    }

    @Override
    public void onLocationOutsideArea() {
        showMessage(R.string.location_outside_message);
    }

    @Override
    public void onFailWithNoLocationPermission() {
        showMessage(R.string.near_me_no_permission);
    }

    @Override
    public void onLocationPermissionAvailable() {
        messageTextView.setVisibility(View.GONE);
    }

    @Override
    public void onFailWithNoLocation() {
        showMessage(R.string.no_gps_message);
    }

    @Override
    public void locationChanged(int index) {
        // The sections show no distance or heading, so a changed one leaves the list as it is.
    }

    @Override
    public void addStopPoint(int index) {
        // Reads the stop from the provider at the same index, so the provider's list must already
        // hold it there; the view model gets a copy, so later changes here do not alter its list.
        shownStops.add(index, provider.getNearMeStopPoints().get(index));
        viewModel.newResponse(index, new ArrayList<>(shownStops));
    }

    @Override
    public void moveStopPoint(int fromIndex, int toIndex) {
        // Exchanges the two entries: [A, B, C] with move(0, 2) becomes [C, B, A].
        Collections.swap(shownStops, fromIndex, toIndex);
        viewModel.moveResponse(fromIndex, toIndex, new ArrayList<>(shownStops));
    }

    @Override
    public void removeStopPoint(int index) {
        // Removes by position: [A, B, C] with remove(1) becomes [A, C].
        shownStops.remove(index);
        viewModel.removeResponse(index, new ArrayList<>(shownStops));
    }

    /*
     * NearMeStopPointSectionListener
     */

    @Override
    public void onFailWithoutUraServer() {
        // Section failures show the message but leave the list and tracking running.
        showMessage(R.string.no_ura_data_available_message);
    }

    @Override
    public void onFailWithoutInternetConnection() {
        showMessage(R.string.no_network_available_message);
    }
}
