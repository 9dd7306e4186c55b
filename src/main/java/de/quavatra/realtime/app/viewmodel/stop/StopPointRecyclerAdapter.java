/*
 * Binds stop point departure rows in a RecyclerView. Each entry row is inflated from
 * list_item_stop_point into a StopViewHolder, then filled from the StopPointAttributes that the
 * view model returns for the adapter position. Whether the indicator, realtime icon and low-floor
 * icon are shown is decided at bind time, from the attributes together with the appearance
 * configuration. Taps are forwarded to the inherited listener with the holder's current adapter
 * position.
 */
package de.quavatra.realtime.app.viewmodel.stop;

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

public class StopPointRecyclerAdapter extends PredictionRecyclerAdapter {
    private static final String TAG = StopPointRecyclerAdapter.class.getName();

    public StopPointRecyclerAdapter(StopPointViewModel viewModel, Context context) {
        super(viewModel, context);
        if (Log.D) Log.d(TAG, "new StopPointRecyclerAdapter()");
    }

    @Override
    protected RecyclerView.ViewHolder createEntryViewHolder(ViewGroup parent) {
        if (Log.V) Log.v(TAG, "createEntryViewHolder");
        // The parent supplies layout params, but the view is not attached to it, because the
        // RecyclerView attaches rows itself.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_point, parent, false);
        return new StopViewHolder(rootView);
    }

    /**
     * Here each view is bound with data.
     *
     * @param position the position of the view.
     */
    @Override
    protected void onBindEntryViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (Log.V) Log.v(TAG, "onBindEntryViewHolder");

        final StopViewHolder viewHolder = (StopViewHolder) holder;
        // Outside a section, getItem subtracts the header, message and on-demand rows, so position
        // here is the adapter position, not the index into itemAttributes.
        final StopPointAttributes itemAttributes = (StopPointAttributes) viewModel.getItem(position);
        // A fresh click listener is set on every bind because holders are reused for other rows.
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The position is read at click time, not taken from the bound position,
                    // because inserts, removals and moves reported by the view model can shift the
                    // row after binding. NO_POSITION means the holder no longer maps to an item,
                    // and the tap is dropped.
                    final int adapterPosition = viewHolder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onItemClick(adapterPosition);
                    }
                }
            }
        });
        viewHolder.avatarImageView.setImageDrawable(itemAttributes.avatar);
        viewHolder.avatarImageView.setContentDescription(itemAttributes.title);
        viewHolder.destinationTextView.setText(itemAttributes.destinationText);
        viewHolder.destinationTextView.setContentDescription(itemAttributes.destinationContentDescriptionText);
        viewHolder.arrivalTimeTextView.setText(itemAttributes.predictionTimeText);
        // Every branch below sets visibility explicitly, because a recycled holder keeps whatever
        // the previous row set. The indicator is shown only if its text is non-void and the
        // configuration flag is on at bind time.
        if (StringUtils.isNonVoid(itemAttributes.stopPointIndicatorText) &&
                Configuration.getConfiguration().getAppearance().isStopPointIndicatorForStopPointDepartureEnabled()) {
            viewHolder.indicatorTextView.setText(itemAttributes.stopPointIndicatorText);
            viewHolder.indicatorTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.indicatorTextView.setVisibility(View.GONE);
        }

        // The realtime icon is removed entirely under the LEGACY time format, or when scheduled
        // and estimated departures are not distinguished. Otherwise a non-realtime row gets
        // INVISIBLE instead of GONE, which keeps the icon's space in the row.
        if (Configuration.getConfiguration().getAppearance().getTimeFormat().equals(AppearanceConfig.TimeFormat.LEGACY) ||
                !Configuration.getConfiguration().getAppearance().isDistinctionOfScheduledAndEstimatedDeparturesEnabled()) {
            viewHolder.departureIconImageView.setVisibility(View.GONE);
        } else {
            if (itemAttributes.isPredictionIconVisible) {
                viewHolder.departureIconImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.departureIconImageView.setVisibility(View.INVISIBLE);
            }
        }

        // if there is no information regarding if the vehicle is lowFloor, hide icon
        if (itemAttributes.isLowFloorVehicle != null) {
            // A true flag shows the accessible icon and a false flag shows the not-accessible
            // icon.
            viewHolder.lowFloorVehicleImageView.setVisibility(View.VISIBLE);
            if (itemAttributes.isLowFloorVehicle) {
                viewHolder.lowFloorVehicleImageView.setImageResource(R.drawable.ic_inline_accessible);
            } else {
                viewHolder.lowFloorVehicleImageView.setImageResource(R.drawable.ic_inline_notaccessible);
            }
        } else {
            viewHolder.lowFloorVehicleImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds a row's views, looked up once when the row is inflated, so each bind avoids repeated
     * findViewById calls.
     */
    public static class StopViewHolder extends RecyclerView.ViewHolder {

        final View root;
        final ImageView avatarImageView;
        final ImageView departureIconImageView;
        final TextView destinationTextView;
        final TextView indicatorTextView;
        final TextView arrivalTimeTextView;
        final ImageView lowFloorVehicleImageView;


        StopViewHolder(View root) {
            super(root);
            this.root = root;
            this.avatarImageView = root.findViewById(R.id.avatarImageView);
            // The departure icon field is bound to the view with id arrivalIconImageView.
            this.departureIconImageView = root.findViewById(R.id.arrivalIconImageView);
            this.destinationTextView = root.findViewById(R.id.destinationTextView);
            this.indicatorTextView = root.findViewById(R.id.indicatorTextView);
            this.arrivalTimeTextView = root.findViewById(R.id.arrivalTimeTextView);
            this.lowFloorVehicleImageView = root.findViewById(R.id.lowFloorImageView);
        }
    }
}
