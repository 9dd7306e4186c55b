package de.quavatra.realtime.app.viewmodel.journey;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;

/**
 * This class will be used if the compact mode of the journey is active.
 * Loads only needed information and provide a minimal overview of the elements inside the journey.
 */
public class CompactJourneyRecyclerAdapter extends JourneyRecyclerAdapter {
    private static final String TAG = CompactJourneyRecyclerAdapter.class.getName();

    /**
     * Constructs a new CompactJourneyRecyclerAdapter with the given {@link JourneyViewModel}.
     *
     * @param viewModel the view model, retrieved for the specific journey
     * @see {@link de.quavatra.realtime.app.viewmodel.ListViewModel} for further informations.
     */
    public CompactJourneyRecyclerAdapter(JourneyViewModel viewModel) {
        super(viewModel);
    }

    @Override
    protected ViewHolder onCreateJourneyElementViewHolder(ViewGroup parent) {
        if (Log.V) {
            Log.v(TAG, "onCreateJourneyElementViewHolder()");
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_journey_element_compact,
                parent, false);
        // The compact layout is wrapped in the same holder type as the full-details layout.
        return new JourneyElementHeaderViewHolder(v);
    }

    @Override
    protected ViewHolder onCreateMapViewHolder(ViewGroup parent) {
        if (Log.V) {
            Log.v(TAG, "onCreateMapViewHolder()");
        }
        // Uses the same map layout as the full-details adapter; only the binding differs.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_journey_element_map,
                parent, false);
        return new MapViewHolder(v);
    }

    /**
     * Left empty: compact rows show only what the inflated layout provides, and no click listener
     * is attached.
     */
    @Override
    protected void onBindJourneyElementViewHolder(JourneyElementHeaderViewHolder viewHolder, int position) {
        if (Log.V) {
            Log.v(TAG, "onBindJourneyElementViewHolder()");
        }
        // The compact layout needs no binding.
    }


    /**
     * Left empty: the map view is never given a map, so no markers, route or camera position are
     * set.
     */
    @Override
    protected void onBindMapViewHolder(MapViewHolder viewHolder, int position) {
        if (Log.V) {
            Log.v(TAG, "onBindMapViewHolder()");
        }
        // The compact map item needs no binding.
    }
}
