/*
 * Shows every element of one journey in a RecyclerView, backed by a JourneyViewModel and a
 * FullDetailsJourneyRecyclerAdapter. onCreate loads the journey wrapper from the arguments, or
 * from saved state together with the expanded state of each element, before onCreateView builds
 * the view model from them. Item clicks are handled only between onResume and onPause: a plain
 * click toggles an element's expanded state, and a map item opens IndividualTripPathActivity.
 * setJourney pushes newer journeys into the view model, and onDestroyView detaches and disposes
 * the adapter.
 */
package de.quavatra.realtime.app.fragment;

import static de.quavatra.realtime.app.util.Log.D;
import static de.quavatra.realtime.app.util.Log.E;
import static de.quavatra.realtime.app.util.Log.V;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.m4b.maps.MapsInitializer;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.IndividualTripPathActivity;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.data.IndividualTrip;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.ura.response.data.JourneyElement;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.viewmodel.journey.FullDetailsJourneyRecyclerAdapter;
import de.quavatra.realtime.app.viewmodel.journey.JourneyViewModel;
import de.quavatra.realtime.app.viewmodel.journey.MapAttributes;

import java.util.List;

public class JourneyDetailsFragment extends Fragment {
    /**
     * getName gives the fully qualified class name, so every key below carries the package prefix.
     */
    private static final String TAG = JourneyDetailsFragment.class.getName();
    private static final String JOURNEY_ARGUMENT_KEY = TAG + ".JOURNEY_ARGUMENT_KEY";
    private static final String JOURNEY_STATE_KEY = TAG + ".JOURNEY_STATE_KEY";
    private static final String JOURNEY_ELEMENT_ATTRIBUTES_EXPANDED_STATES_STATE_KEY = 
            TAG + ".JOURNEY_ELEMENT_ATTRIBUTES_EXPANDED_STATES_STATE_KEY";
    
    private View root;
    private RecyclerView recyclerView;
    private FullDetailsJourneyRecyclerAdapter journeyViewAdapter;
    private JourneyWrapper journeyWrapper;
    /**
     * Null on first creation and passed to the view model as is; after a recreation it holds the
     * list saved from the view model.
     */
    private List<Boolean> journeyElementAttributesExpandedStates = null;
    private JourneyViewModel journeyViewModel;

    public static JourneyDetailsFragment newInstance(JourneyWrapper journeyWrapper) {
        if (D) Log.d(TAG, "newInstance()");
        JourneyDetailsFragment fragment = new JourneyDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(JOURNEY_ARGUMENT_KEY, journeyWrapper);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) Log.d(TAG, "onCreate()");
        // Runs before onCreateView, so journeyWrapper is set when setupViews and
        // initializeMapIfNecessary read it.
        if (savedInstanceState == null){
            readArguments();
        } else {
            restoreFromInstanceState(savedInstanceState);
        }
    }

    private void readArguments() {
        if (D) Log.d(TAG, "readArguments()");
        journeyWrapper = (JourneyWrapper) getArguments().getSerializable(JOURNEY_ARGUMENT_KEY);
    }
    
    private void restoreFromInstanceState(Bundle savedInstanceState) {
        if (D) Log.d(TAG, "restoreFromInstanceState()");
        journeyWrapper = (JourneyWrapper) savedInstanceState.getSerializable(JOURNEY_STATE_KEY);
        // Unchecked cast of whatever list getJourneyElementAttributesExpandedStates returned at
        // save time.
        journeyElementAttributesExpandedStates = 
                (List<Boolean>)savedInstanceState.getSerializable(JOURNEY_ELEMENT_ATTRIBUTES_EXPANDED_STATES_STATE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
        if (D) Log.d(TAG, "onCreateView()");

        root = inflater.inflate(R.layout.fragment_journey_details, container, false);

        findViews();
        setupViews();

        initializeMapIfNecessary();

        return root;
    }

    private void findViews() {
		if (V) Log.v(TAG, "findViews()");
        recyclerView = (RecyclerView)root.findViewById(R.id.recyclerView);

    }

    private void setupViews() {
		if (V) Log.v(TAG, "setupViews()");

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        journeyViewModel = new JourneyViewModel(getActivity(),
                journeyWrapper,
                journeyElementAttributesExpandedStates, 
                JourneyViewModel.PresentationMode.FULL_DETAILS);
        
        // The adapter gets its items from the view model, so view-model updates such as
        // toggleExpanded and updateJourney reach the list through it.
        journeyViewAdapter = new FullDetailsJourneyRecyclerAdapter(getActivity(), journeyViewModel);

        recyclerView.setAdapter(journeyViewAdapter);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }
    
    /**
     * Maps are initialized only if the journey contains at least one IndividualTrip element,
     * because only those elements have a map to open. A null journey or a null element list skips
     * initialization.
     */
    private void initializeMapIfNecessary(){
        if (D) Log.d(TAG, "initializeMapIfNecessary()");
        
        boolean foundIndividualTripElement = false;
        
        Journey journey = journeyWrapper.getJourney();
        if (journey != null){
            List<JourneyElement> journeyElements = journey.getElementList();
            if (journeyElements != null){
                for (JourneyElement journeyElement : journeyElements) {
                    if (journeyElement instanceof IndividualTrip) {
                        foundIndividualTripElement = true;
                    }
                }
            }
        }

        if (foundIndividualTripElement) {
            int errorCode = MapsInitializer.initialize(getActivity());
            if (errorCode != 0) {
                if (E) Log.e(TAG, "initializeMap() - Could not initialize Google Maps. ErrorCode: " + errorCode);
            }
        }
    }

    @Override
    public void onResume() {
		super.onResume();
        
        journeyViewAdapter.setOnItemClickedListener(new FullDetailsJourneyRecyclerAdapter.OnItemClickedListener() {
            @Override
			public void onItemClicked(View view) {
				if (V) Log.v(TAG, "onItemClicked()");

                // Converts the clicked child view into its adapter position, which indexes the
                // view model's items.
                int position = recyclerView.getChildPosition(view);
                journeyViewModel.toggleExpanded(position);
			}

            @Override
            public void onMapItemClicked(View view) {
                if (V) Log.v(TAG, "onMapItemClicked()");

                int position = recyclerView.getChildPosition(view);
                MapAttributes mapAttributes = journeyViewModel.getMapAttributesCastedItem(position);
                // Items without map attributes are ignored, so only map-capable elements open the
                // path activity.
                if (mapAttributes != null) {
                    Intent intent = new Intent(getActivity(), IndividualTripPathActivity.class);
                    intent.putExtras(IndividualTripPathActivity.newIntentExtras(mapAttributes));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onPause() {
		super.onPause();

        // Removing the listener while paused means clicks are not handled then, and the anonymous
        // listener no longer holds this fragment.
        journeyViewAdapter.setOnItemClickedListener(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (D) Log.d(TAG, "onSaveInstanceState()");
        
        outState.putSerializable(JOURNEY_STATE_KEY, journeyWrapper);
        // Needs journeyViewModel, which exists only after onCreateView has run; the list saved
        // here is what restoreFromInstanceState reads back.
        outState.putSerializable(JOURNEY_ELEMENT_ATTRIBUTES_EXPANDED_STATES_STATE_KEY, 
                journeyViewModel.getJourneyElementAttributesExpandedStates());
    }

    @Override
    public void onDestroyView() {
		super.onDestroyView();
        if (D) Log.d(TAG, "onDestroyView()");
        tearDownViews();
    }

    private void tearDownViews() {
		if (D) Log.d(TAG, "tearDownViews()");
        // The adapter is detached from the RecyclerView before it is disposed, so the view holds
        // no reference to it.
        recyclerView.setAdapter(null);
        journeyViewAdapter.dispose();
    }

    public String onReportError() {
		if (V) Log.v(TAG, "onReportError()");

        // The capacity is only a size estimate of 256 characters per item; for example, four items
        // start with room for 1024 characters, and the report gets one line per item.
        StringBuilder logStringBuilder = new StringBuilder(journeyViewModel.getItemCount() * 256);
        for (int i = 0;  i < journeyViewModel.getItemCount(); ++i) {
            logStringBuilder.append(journeyViewModel.getItemAttributes(i)).append("\n");
        }
        
        return logStringBuilder.toString();
    }

    /**
     * This method receives an updated {@link JourneyWrapper}.
     * 
     * @param journeyWrapper
     *          The updated {@link JourneyWrapper} object.
     */
    public void setJourney(JourneyWrapper journeyWrapper) {
		if (V) Log.v(TAG, "setJourney()");

        // The field is kept as well, so the next onSaveInstanceState stores the newest journey and
        // not the one from the arguments.
        this.journeyWrapper = journeyWrapper;
        journeyViewModel.updateJourney(this.journeyWrapper);
    }

	/**
	 * This and the next three callbacks only log at verbose level; the list keeps showing the last
	 * journey it was given.
	 */
	public void onUpdateFailedWithoutServer() {
		if (V) Log.v(TAG, "onUpdateFailedWithoutServer()");
	}

	public void onUpdateFailedWithoutInternetConnection() {
		if (V) Log.v(TAG, "onUpdateFailedWithoutInternetConnection()");
	}

	public void onUpdateFailedWithException() {
		if (V) Log.v(TAG, "onUpdateFailedWithException()");
	}

	public void onReceivedEmptyJourneyUpdate() {
		if (V) Log.v(TAG, "onReceivedEmptyJourneyUpdate()");
	}
}
