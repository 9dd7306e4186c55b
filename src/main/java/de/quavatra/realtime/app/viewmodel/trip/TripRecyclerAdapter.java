/*
 * Binds the trip's stop rows to a RecyclerView, building on the prediction adapter for the list
 * machinery. The adapter creates a holder for each row from the trip item layout, then on each
 * bind reads the TripAttributes at that position from the view model and copies its text,
 * visibility flags, line colour and avatar onto the cached views. Clicks are forwarded to the
 * inherited listener with the row's current position. Visibility of the departure icon also
 * depends on two global appearance settings.
 */
package de.quavatra.realtime.app.viewmodel.trip;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.configuration.AppearanceConfig;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.prediction.PredictionRecyclerAdapter;

/**
 * Adapter of the RecyclerView which implements the trip content.
 */
public class TripRecyclerAdapter extends PredictionRecyclerAdapter {

    private static final String TAG = TripRecyclerAdapter.class.getName();

    public TripRecyclerAdapter(TripViewModel tripViewModel, Context context) {
        super(tripViewModel, context);
    }

    @Override
    protected RecyclerView.ViewHolder createEntryViewHolder(ViewGroup parentViewGroup) {
        if (Log.V) Log.v(TAG, "createEntryViewHolder()");

        LayoutInflater layoutInflater = LayoutInflater.from(parentViewGroup.getContext());
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so layout parameters are resolved.
        View view = layoutInflater.inflate(R.layout.list_item_trip, parentViewGroup, false);
        TripViewHolder viewHolder = new TripViewHolder(view);
        return viewHolder;
    }

    @Override
    protected void onBindEntryViewHolder(RecyclerView.ViewHolder passedViewHolder, int position) {
        if (Log.V) Log.v(TAG, "onBindEntryViewHolder()");

        final TripViewHolder viewHolder = (TripViewHolder) passedViewHolder;
        TripAttributes itemAttributes = (TripAttributes) viewModel.getItem(position);

        // The position is read from the holder at click time rather than captured here, so a row
        // that has moved since binding reports its current index.
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(viewHolder.getPosition());
                }
            }
        });

        // Every branch here sets visibility explicitly, because a recycled holder keeps whatever
        // state the previous item left on its views.
        if (StringUtils.isNonVoid(itemAttributes.towardsText)) {
            viewHolder.towardsTextView.setText(itemAttributes.towardsText);
            viewHolder.towardsTextView.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the line's space, so rows without a direction text collapse.
            viewHolder.towardsTextView.setVisibility(View.GONE);
        }

        viewHolder.stopPointNameTextView.setText(itemAttributes.title);
        viewHolder.arrivalTimeTextView.setText(itemAttributes.predictionTimeText);

        // The icon is meaningful only when the time format is not LEGACY and scheduled and
        // estimated departures are shown distinctly; otherwise it is removed from layout entirely.
        if (!Configuration.getConfiguration().getAppearance().getTimeFormat().equals(AppearanceConfig.TimeFormat.LEGACY) &&
                Configuration.getConfiguration().getAppearance().isDistinctionOfScheduledAndEstimatedDeparturesEnabled()) {
            if (itemAttributes.isPredictionIconVisible) {
                viewHolder.departureIconImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space so scheduled and realtime times stay aligned.
                viewHolder.departureIconImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.departureIconImageView.setVisibility(View.GONE);
        }

        // The top and bottom fillers draw the line joining neighbouring pearls; INVISIBLE hides a
        // segment at the ends of the trip while keeping the pearl in place.
        if (itemAttributes.isTopFillerVisible) {
            viewHolder.pearlTopFillerView.setVisibility(View.VISIBLE);
            viewHolder.pearlTopFillerView.setBackgroundColor(itemAttributes.fillerColor);
        } else {
            viewHolder.pearlTopFillerView.setVisibility(View.INVISIBLE);
        }

        if (itemAttributes.isBottomFillerVisible) {
            viewHolder.pearlBottomFillerView.setVisibility(View.VISIBLE);
            viewHolder.pearlBottomFillerView.setBackgroundColor(itemAttributes.fillerColor);
        } else {
            viewHolder.pearlBottomFillerView.setVisibility(View.INVISIBLE);
        }

        viewHolder.avatarImageView.setImageDrawable(itemAttributes.avatar);
    }

    /**
     * Caches the row's child views once, so binding does not search the layout again.
     */
    public static class TripViewHolder extends RecyclerView.ViewHolder {

        final View root;
        final ImageView avatarImageView;
        final ImageView departureIconImageView;
        final TextView stopPointNameTextView;
        final TextView towardsTextView;
        final TextView arrivalTimeTextView;
        final View pearlTopFillerView;
        final View pearlBottomFillerView;

        TripViewHolder(View view) {
            super(view);
            root = view;
            avatarImageView = (ImageView) view.findViewById(R.id.avatarImageView);
            // The departure icon field is bound to the arrival icon view of the layout.
            departureIconImageView = (ImageView) view.findViewById(R.id.arrivalIconImageView);
            stopPointNameTextView = (TextView) view.findViewById(R.id.stopPointNameTextView);
            towardsTextView = (TextView) view.findViewById(R.id.towardsTextView);
            arrivalTimeTextView = (TextView) view.findViewById(R.id.arrivalTimeTextView);
            pearlTopFillerView = view.findViewById(R.id.pearlTopLineFillerView);
            pearlBottomFillerView = view.findViewById(R.id.pearlBottomLineFillerView);
        }
    }
}
