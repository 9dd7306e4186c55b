/*
 * Shows live departures for one nearby stop as a section of a sectioned list, with a header naming
 * the stop, one row per prediction and a footer for status text. The constructor builds a
 * prediction provider and a stop point view model over it, then starts fetching at once. The
 * provider calls back into this section to build the query, sort and merge predictions, and report
 * add, move, remove and update events. Each event is passed to the view model with the provider's
 * current filtered list, and the view model notifies the adapter. Call stopFetchingData when the
 * section is discarded, because updates run from construction.
 */
package de.quavatra.realtime.app.model.nearme;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.StopPointActivity;
import de.quavatra.realtime.app.activity.TripActivity;
import de.quavatra.realtime.app.third_party.Section;
import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.UraPredictionsResponseProvider;
import de.quavatra.realtime.app.util.UraPredictionsResponseProviderListener;
import de.quavatra.realtime.app.util.configuration.AppearanceConfig;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.nearme.NearMeRecyclerAdapter;
import de.quavatra.realtime.app.viewmodel.prediction.PredictionViewModel;
import de.quavatra.realtime.app.viewmodel.stop.StopPointAttributes;
import de.quavatra.realtime.app.viewmodel.stop.StopPointViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NearMeStopPointSection extends Section implements UraPredictionsResponseProviderListener {

    private static final String TAG = NearMeStopPointSection.class.getSimpleName();

    /**
     * Used to build intents, start activities and read string resources.
     */
    private final Context context;

    private final NearMeStopInformation nearMeStopInformation;

    /**
     * Owns server updates and the list of filtered predictions; every view model update reads from
     * it.
     */
    private UraPredictionsResponseProvider provider = null;

    private PredictionViewModel predictionViewModel;

    /**
     * Receives only the no-server and no-internet failures, so it has to be set with setListener
     * before those callbacks can arrive.
     */
    private NearMeStopPointSectionListener listener;

    /**
     * While this is non-null the cyclic runnable keeps rescheduling itself; stopCyclicUpdater
     * removes the pending callback and clears it, which ends the loop.
     */
    private Handler cyclicUpdateHandler;

    /**
     * Text bound into the footer; it is set when the prediction list is empty and cleared after a
     * finished query.
     */
    private String footerText = "";

    /**
     * Update the view on a regular basis with new departure times.
     */
    private final Runnable cyclicUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (Log.D) Log.d(TAG, "cyclicUpdateRunnable - run()");
            provider.removeObsoletePredictions();
            onUpdateData();
            if (cyclicUpdateHandler != null) {
                final long dispatchDelay = getPollingIntervalInS() * 1000L;
                cyclicUpdateHandler.postDelayed(cyclicUpdateRunnable, dispatchDelay);
            }
        }
    };

    /**
     * Handed to the provider through willSortPredictions so predictions are ordered by estimated
     * time.
     */
    protected Comparator<UraPredictionResponse> comparator = new Comparator<UraPredictionResponse>() {
        @Override
        public int compare(final UraPredictionResponse row1, final UraPredictionResponse row2) {
            return compareForSorting(row1, row2);
        }
    };

    public NearMeStopPointSection(Context context, NearMeRecyclerAdapter adapter, NearMeStopInformation nearMeStopInformation) {
        super(R.layout.list_item_near_me_header, R.layout.list_item_footer, R.layout.list_item_stop_point,
                R.layout.list_item_loading, R.layout.list_item_failed, R.layout.list_item_message_recycler);
        this.nearMeStopInformation = nearMeStopInformation;
        this.context = context;
        // Create everything needed for this section to work properly.
        provider = new UraPredictionsResponseProvider(this.context);
        provider.setListener(this);
        // Tells the provider that it feeds one of several sections rather than a whole screen.
        provider.hasMultipleSections = true;
        predictionViewModel = new StopPointViewModel(this.context, provider, this.nearMeStopInformation.getStopId());
        // Marks the view model as rendering inside a section instead of a standalone list.
        predictionViewModel.isInsideSection = true;
        // Routes view model change events to the adapter so the list redraws when predictions
        // change.
        predictionViewModel.addOnViewModelChangedListener(adapter.getItemModelViewListener());
        // Fetching starts as soon as the section exists, before any listener has been set.
        startFetchingData();
    }

    public void setListener(NearMeStopPointSectionListener listener) {
        this.listener = listener;
    }

    /**
     * Caches the views of one departure row so binding avoids repeated lookups.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView avatarImageView;
        final ImageView departureIconImageView;
        final TextView destinationTextView;
        final TextView indicatorTextView;
        final TextView arrivalTimeTextView;
        final ImageView lowFloorImageView;
        ItemViewHolder(View root) {
            super(root);
            this.root = root;
            avatarImageView = root.findViewById(R.id.avatarImageView);
            departureIconImageView = root.findViewById(R.id.arrivalIconImageView);
            destinationTextView = root.findViewById(R.id.destinationTextView);
            indicatorTextView = root.findViewById(R.id.indicatorTextView);
            arrivalTimeTextView = root.findViewById(R.id.arrivalTimeTextView);
            lowFloorImageView = root.findViewById(R.id.lowFloorImageView);
        }
    }

    class NearMeStopPointHeaderViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final TextView stopPointNameTextView;
        final TextView towardsTextView;
        final TextView distanceTextView;
        final ImageView directionIcon;
        NearMeStopPointHeaderViewHolder(View root) {
            super(root);
            this.root = root;
            stopPointNameTextView = root.findViewById(R.id.nearMeStopPointNameTextView);
            towardsTextView = root.findViewById(R.id.nearMeTowardsTextView);
            distanceTextView = root.findViewById(R.id.nearMeDistanceTextView);
            directionIcon = root.findViewById(R.id.nearMeDirectionImageView);
        }
    }

    /**
     * The footer only ever shows text, so the progress bar and retry button are hidden once when
     * the holder is created.
     */
    class NearMeStopPointFooterViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final TextView statusTextView;
        final ProgressBar progressBar;
        final Button retryButton;
        NearMeStopPointFooterViewHolder(View root) {
            super(root);
            this.root = root;
            statusTextView = root.findViewById(R.id.statusTextView);
            progressBar = root.findViewById(R.id.statusProgressBar);
            progressBar.setVisibility(View.GONE);
            retryButton = root.findViewById(R.id.retryButton);
            retryButton.setVisibility(View.GONE);
        }
    }

    private int getPollingIntervalInS() {
        return Configuration.getConfiguration().getServer().getPolling().getIntervalInS();
    }

    /**
     * Sorts ascending by estimated time: a prediction at 1000 comes before one at 2000, and equal
     * times compare as 0.
     */
    private int compareForSorting(UraPredictionResponse row1, UraPredictionResponse row2) {
        return Long.valueOf(row1.getEstimatedTime()).compareTo(
                (Long.valueOf(row2.getEstimatedTime())));
    }

    /**
     * Starts expiry removal and server updates on the provider, then cancels any cyclic update
     * that is pending.
     */
    public void startFetchingData() {
        provider.startRemovingObsoletePredictions();
        provider.startServerUpdates();
        // We will not need the cyclic updater for now.
        stopCyclicUpdater();
    }

    private void stopCyclicUpdater() {
        if (cyclicUpdateHandler != null) {
            cyclicUpdateHandler.removeCallbacks(cyclicUpdateRunnable);
            cyclicUpdateHandler = null;
        }
    }

    /**
     * Undoes startFetchingData: it cancels the cyclic updater, then stops server updates and
     * expiry removal.
     */
    public void stopFetchingData() {
        stopCyclicUpdater();
        if (provider != null) {
            provider.stopServerUpdates();
            provider.stopRemovingObsoletePredictions();
        }
    }

    @Override
    public int getContentItemsTotal() {
        // The row count comes from the view model, not the provider, so it matches what the view
        // model has already been notified of.
        return predictionViewModel.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // The view model for this section is a StopPointViewModel, so its items are cast to
        // StopPointAttributes.
        final StopPointAttributes item = (StopPointAttributes) this.predictionViewModel.getItem(position);
        final UraPredictionResponse response = this.predictionViewModel.getResponse(position);

        // The response is stored on the row view and read back when clicked, so a recycled holder
        // always opens the trip that is bound to it now.
        itemHolder.root.setTag(R.id.near_me_item_root_tag, response);
        itemHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEntryItemClick((UraPredictionResponse) view.getTag(R.id.near_me_item_root_tag));
            }
        });

        itemHolder.avatarImageView.setImageDrawable(item.avatar);
        itemHolder.avatarImageView.setContentDescription(item.title);

        itemHolder.destinationTextView.setText(item.destinationText);
        itemHolder.destinationTextView.setContentDescription(item.destinationContentDescriptionText);
        itemHolder.arrivalTimeTextView.setText(item.predictionTimeText);

        // hide stop point indicator text if empty
        if (!StringUtils.isNonVoid(item.stopPointIndicatorText) || !Configuration.getConfiguration().getAppearance().isStopPointIndicatorForStopPointDepartureEnabled()) {
            itemHolder.indicatorTextView.setVisibility(View.GONE);
        } else {
            itemHolder.indicatorTextView.setText(item.stopPointIndicatorText);
            itemHolder.indicatorTextView.setVisibility(View.VISIBLE);
        }

        // set the visibility of the departure icon
        if (Configuration.getConfiguration().getAppearance().getTimeFormat().equals(AppearanceConfig.TimeFormat.LEGACY) || !Configuration.getConfiguration().getAppearance().isDistinctionOfScheduledAndEstimatedDeparturesEnabled()) {
            itemHolder.departureIconImageView.setVisibility(View.GONE);
        } else {
            if (item.isPredictionIconVisible) {
                itemHolder.departureIconImageView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.departureIconImageView.setVisibility(View.INVISIBLE);
            }
        }

        // A null low-floor value means the server gave no information, so the icon is hidden; true
        // and false pick the accessible or not accessible icon.
        if (item.isLowFloorVehicle != null) {
            itemHolder.lowFloorImageView.setVisibility(View.VISIBLE);
            if (item.isLowFloorVehicle) {
                itemHolder.lowFloorImageView.setImageResource(R.drawable.ic_inline_accessible);
            } else {
                itemHolder.lowFloorImageView.setImageResource(R.drawable.ic_inline_notaccessible);
            }
        } else {
            itemHolder.lowFloorImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the trip screen for the clicked prediction, passing its trip, line, stop type,
     * destination, visit number, this section's tag and low-floor value.
     */
    private void onEntryItemClick(UraPredictionResponse response) {
        Intent intent = new Intent(this.context, TripActivity.class);
        intent.putExtras(TripActivity.newIntentExtras(String.valueOf(response.getTripId()),
                response.getLineName(), response.getStopPointType(), response.getDestinationText(), response.getVisitNumber(), getTag(), response.getLowFloorVehicle()));
        this.context.startActivity(intent);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new NearMeStopPointHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        final NearMeStopPointHeaderViewHolder headerHolder = (NearMeStopPointHeaderViewHolder) holder;
        headerHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSectionHeaderClick();
            }
        });

        headerHolder.stopPointNameTextView.setText(nearMeStopInformation.getStopPointName());
        // The towards line is shown only when the stop has a non-void direction text.
        if (StringUtils.isNonVoid(nearMeStopInformation.getTowards())) {
            headerHolder.towardsTextView.setText(nearMeStopInformation.getTowards());
            headerHolder.towardsTextView.setVisibility(View.VISIBLE);
        } else {
            headerHolder.towardsTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new NearMeStopPointFooterViewHolder(view);
    }

    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
        final NearMeStopPointFooterViewHolder footerHolder = (NearMeStopPointFooterViewHolder) holder;
        footerHolder.statusTextView.setText(footerText);
    }

    /**
     * Opens the full stop point screen using this section's stop data rather than any single
     * prediction.
     */
    private void onSectionHeaderClick() {
        Intent intent = new Intent(this.context, StopPointActivity.class);
        intent.putExtras(StopPointActivity.newIntentExtras(
                nearMeStopInformation.getStopId(), nearMeStopInformation.getStopPointName(),
                nearMeStopInformation.getStopPointType(), nearMeStopInformation.getTowards(),
                nearMeStopInformation.getStopPointIndicator()));
        this.context.startActivity(intent);
    }

    @Override
    public void onReceiveEmptyPredictionList() {
        setHasFooter(true);
        footerText = this.context.getResources().getString(R.string.no_departures_in_preview_window,
                String.valueOf(Configuration.getConfiguration().getAppearance().getPreviewWindowInMin()));
    }

    @Override
    public void onUpdateData() {
        this.predictionViewModel.updateResponses(provider.getFilteredPredictions());
    }

    @Override
    public void addPrediction(int index) {
        this.predictionViewModel.newResponse(index, provider.getFilteredPredictions());
    }

    @Override
    public void movePrediction(int index, int newIndex) {
        this.predictionViewModel.moveResponse(index, newIndex, provider.getFilteredPredictions());
    }

    @Override
    public void removePrediction(int index) {
        this.predictionViewModel.removeResponse(index, provider.getFilteredPredictions());
    }

    @Override
    public void onUpdateItemWithDepartureTime(int index) {
        this.predictionViewModel.updateResponse(index, provider.getFilteredPredictions());
    }

    @Override
    public UraQuery willPerformQuery() {
        UraQuery query = new UraQuery();
        query.setStream(!Configuration.getConfiguration().getServer().getPolling().isEnabled());
        query.setReturnList(this.getNearMeReturnList());
        query.setStopId(new ArrayList<>(Collections.singletonList(this.nearMeStopInformation.getStopId())));
        return query;
    }

    /**
     * Returns the 11 base fields; protocol version 2 adds the planned departure time, plus the
     * low-floor flag when enabled, for 12 or 13 fields.
     */
    private List<String> getNearMeReturnList() {
        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(
                "stoppointindicator",
                "lineid",
                "linename",
                "stoppointtype",
                "directionid",
                "destinationtext",
                "vehicleid",
                "visitnumber",
                "tripid",
                "estimatedtime",
                "expiretime"));

        if (Configuration.getConfiguration().getServer().getProtocolVersion() == 2) {
            arrayList.add("planneddeparturetime");
            if (Configuration.getConfiguration().getAppearance().isShowUra2LowFloorEnabled()) {
                arrayList.add("lowfloorvehicle");
            }
        }

        return arrayList;
    }

    @Override
    public boolean overridePrediction(UraPredictionResponse left,
                                      UraPredictionResponse right) {
        return replacesOldResponse(right, left);
    }

    /**
     * A new response replaces an old one only when both trip id and visit number match: trip 42 at
     * visit 3 replaces trip 42 at visit 3, but not trip 42 at visit 4.
     */
    private boolean replacesOldResponse(UraPredictionResponse newResponse,
                                        UraPredictionResponse oldResponse) {
        return newResponse.getTripId().equals(oldResponse.getTripId()) && newResponse.getVisitNumber() == oldResponse.getVisitNumber();
    }

    @Override
    public Comparator<UraPredictionResponse> willSortPredictions() {
        return this.comparator;
    }

    @Override
    public void onFinishProcessingUraQuery() {
        setHasFooter(false);
        footerText = "";
        setState(State.LOADED);
    }

    @Override
    public void onFailGettingResponse() {
        setState(State.LOADED);
    }

    @Override
    public void onFailWithUnknownException(Exception e) {
        setState(State.LOADED);
    }

    @Override
    public void onFailWithoutUraServer() {
        setState(State.LOADED);
        this.listener.onFailWithoutUraServer();
    }

    @Override
    public void onFailWithoutInternetConnection() {
        setState(State.LOADED);
        this.listener.onFailWithoutInternetConnection();
    }
}
