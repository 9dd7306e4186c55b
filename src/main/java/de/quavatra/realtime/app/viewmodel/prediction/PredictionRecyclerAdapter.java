/*
 * Binds a PredictionViewModel to a RecyclerView and keeps the two in step. The constructor
 * registers an inner listener on the view model. That listener turns each model change into the
 * matching RecyclerView notify call, so view-model positions must equal adapter positions. Item
 * count and item type are read from the view model on every call. onCreateViewHolder and
 * onBindViewHolder switch on the same four fixed row types (header, message, on-demand service,
 * footer); any other type goes to the subclass hooks for entry rows. Clicks go through
 * forwardClick to a single optional listener, and dispose() must be called to drop the
 * registration.
 */
package de.quavatra.realtime.app.viewmodel.prediction;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.viewmodel.FooterAttributes;
import de.quavatra.realtime.app.viewmodel.OnListViewModelChangedListener;

/**
 * Shows a {@link PredictionViewModel} outside a section: the header, message and on-demand
 * service rows, the entries and the footer. Subclasses create and bind the entry rows. Counts and
 * types are read from the view model on each call.
 */
public abstract class PredictionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = PredictionRecyclerAdapter.class.getName();

    /**
     * Receives clicks on entries, on the message row and on the footer's retry button, with the
     * adapter position of the row.
     */
    public interface OnListItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Holds all counts, types and row attributes; it is fixed at construction and is the only
     * object this adapter registers with.
     */
    protected final PredictionViewModel viewModel;

    protected final Context context;

    /**
     * May stay null; forwardClick checks it, so clicks before setListener are dropped rather than
     * failing.
     */
    protected OnListItemClickListener listener;

    /**
     * Passes each callback one-to-one to the RecyclerView notify method with unchanged positions;
     * sectionId is ignored because this adapter shows a single list outside any section.
     */
    private final OnListViewModelChangedListener viewModelListener = new OnListViewModelChangedListener() {
        @Override
        public void onViewModelChanged() {
            if (Log.V) Log.v(TAG, "onViewModelChanged()");
            // Rebinds every visible row and gives up per-item animations, so the finer callbacks
            // below are preferable when the model can report them.
            notifyDataSetChanged();
        }

        @Override
        public void onItemChanged(int position, String sectionId) {
            if (Log.V) Log.v(TAG, "onItemChanged()");
            notifyItemChanged(position);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount, String sectionId) {
            if (Log.V) Log.v(TAG, "onItemRangeInserted()");
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount, String sectionId) {
            if (Log.V) Log.v(TAG, "onItemRangeRemoved()");
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition, String sectionId) {
            if (Log.V) Log.v(TAG, "onItemMoved()");
            notifyItemMoved(fromPosition, toPosition);
        }
    };

    public PredictionRecyclerAdapter(PredictionViewModel viewModel, Context context) {
        if (Log.D) Log.d(TAG, "new PredictionRecyclerAdapter()");
        this.viewModel = viewModel;
        this.context = context;
        // dispose() removes this listener again.
        this.viewModel.addOnViewModelChangedListener(viewModelListener);
    }

    /**
     * Read again on each click, so replacing or clearing the listener affects the next click
     * without rebinding rows.
     */
    public void setListener(OnListItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Unregisters from the view model. Must be called when the adapter is no longer used.
     */
    public void dispose() {
        if (Log.D) Log.d(TAG, "dispose()");
        viewModel.removeOnModelChangedListener(viewModelListener);
    }

    @Override
    public int getItemCount() {
        // Hidden header, message or on-demand rows are still counted here, which is why they are
        // bound with zero height rather than left out.
        return viewModel.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns layout ids such as R.id.header_type for fixed rows; whatever other value the
        // model returns for entries falls to the default branches below.
        return viewModel.getItemType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (Log.V) Log.v(TAG, "onCreateViewHolder()");
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Example: viewType R.id.footer_type inflates list_item_footer; an entry type not listed
        // here goes to createEntryViewHolder, so subclasses can use only one entry layout per
        // adapter.
        switch (viewType) {
            case R.id.header_type:
                return new HeaderViewHolder(inflater.inflate(R.layout.list_item_prediction_header, parent, false));
            case R.id.message_type:
                return new MessageViewHolder(inflater.inflate(R.layout.list_item_prediction_message, parent, false));
            case R.id.on_demand_service_type:
                return new OnDemandServiceViewHolder(inflater.inflate(R.layout.list_item_on_demand_service, parent, false));
            case R.id.footer_type:
                return new FooterViewHolder(inflater.inflate(R.layout.list_item_footer, parent, false));
            default:
                return createEntryViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (Log.V) Log.v(TAG, "onBindViewHolder()");
        // The casts below rely on RecyclerView having created this holder through
        // onCreateViewHolder for the same type at this position.
        switch (getItemViewType(position)) {
            case R.id.header_type:
                // The fixed-row binders take no position; each reads the single attributes object
                // the view model holds for that row kind.
                onBindHeaderViewHolder((HeaderViewHolder) holder);
                break;
            case R.id.message_type:
                onBindMessageViewHolder((MessageViewHolder) holder);
                break;
            case R.id.on_demand_service_type:
                onBindOnDemandServiceViewHolder((OnDemandServiceViewHolder) holder);
                break;
            case R.id.footer_type:
                onBindFooterViewHolder((FooterViewHolder) holder);
                break;
            default:
                // Only entry rows receive the position, because only they need it to find their
                // data.
                onBindEntryViewHolder(holder, position);
                break;
        }
    }

    /**
     * Creates the view holder of an entry row.
     */
    protected abstract RecyclerView.ViewHolder createEntryViewHolder(ViewGroup parent);

    /**
     * Binds an entry row. The position is the adapter position; viewModel.getItem(position) maps
     * it to the entry.
     */
    protected abstract void onBindEntryViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * Every view is set on each bind because holders are recycled; leaving out a branch would keep
     * the subtitle or icon of an earlier stop or trip.
     */
    private void onBindHeaderViewHolder(HeaderViewHolder viewHolder) {
        final HeaderAttributes attributes = viewModel.getHeaderAttributesItem();

        viewHolder.titleTextView.setText(attributes.title);
        // Without a subtitle the view is GONE rather than blank, so the title does not keep an
        // empty line below it.
        if (StringUtils.isNonVoid(attributes.subtitle)) {
            viewHolder.subtitleTextView.setText(attributes.subtitle);
            viewHolder.subtitleTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subtitleTextView.setVisibility(View.GONE);
        }
        viewHolder.avatarImageView.setImageDrawable(attributes.avatar);
        // Using the title as content description lets screen readers announce the avatar, which
        // has no text of its own.
        viewHolder.avatarImageView.setContentDescription(attributes.title);

        // null means the low-floor state is unknown and hides the icon.
        if (attributes.isLowFloorVehicle != null) {
            viewHolder.lowFloorImageView.setVisibility(View.VISIBLE);
            // Unboxing is reached only after the null check. Example: Boolean.FALSE shows the
            // not-accessible icon, while null hides the icon.
            if (attributes.isLowFloorVehicle) {
                viewHolder.lowFloorImageView.setImageResource(R.drawable.ic_inline_accessible);
            } else {
                viewHolder.lowFloorImageView.setImageResource(R.drawable.ic_inline_notaccessible);
            }
        } else {
            viewHolder.lowFloorImageView.setVisibility(View.GONE);
        }
    }

    private void onBindMessageViewHolder(final MessageViewHolder viewHolder) {
        final MessageAttributes attributes = viewModel.getMessageAttributesItem();

        // Without a message the row keeps its position but takes no space.
        if (StringUtils.isNonVoid(attributes.messageText)) {
            viewHolder.messageTextView.setText(attributes.messageText);
            setRowVisible(viewHolder.itemView, true);
        } else {
            // Clears the text so a recycled row carries no old message while it is hidden.
            viewHolder.messageTextView.setText(null);
            setRowVisible(viewHolder.itemView, false);
        }

        // A new listener on every bind replaces the old one; a hidden row has zero height, so it
        // cannot be clicked.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forwardClick(viewHolder);
            }
        });
    }

    /**
     * Visibility depends only on the title; when a title is present, the link text is shown as
     * given, even if empty.
     */
    private void onBindOnDemandServiceViewHolder(OnDemandServiceViewHolder viewHolder) {
        final OnDemandServiceAttributes attributes = viewModel.getOnDemandServiceAttributesItem();

        // The row forwards no click: it is no entry, and the listener would take it for one.
        if (StringUtils.isNonVoid(attributes.title)) {
            viewHolder.onDemandServiceTextView.setText(attributes.title);
            viewHolder.onDemandServiceLinkTextView.setText(attributes.text);
            setRowVisible(viewHolder.itemView, true);
        } else {
            // Clearing both texts keeps a recycled holder from showing the notice of a previous
            // stop.
            viewHolder.onDemandServiceTextView.setText(null);
            viewHolder.onDemandServiceLinkTextView.setText(null);
            setRowVisible(viewHolder.itemView, false);
        }
    }

    /**
     * The status text is always set, while the progress bar and the retry button are toggled
     * independently from their own flags.
     */
    private void onBindFooterViewHolder(final FooterViewHolder viewHolder) {
        final FooterAttributes attributes = viewModel.getFooterAttributes();

        viewHolder.statusTextView.setText(attributes.statusText);
        viewHolder.statusProgressBar.setVisibility(attributes.isProgressBarVisible ? View.VISIBLE : View.GONE);
        viewHolder.retryButton.setVisibility(attributes.isRetryButtonVisible ? View.VISIBLE : View.GONE);
        // The retry click reaches the same listener as entry clicks, with the footer's adapter
        // position, so the listener tells them apart by position or type.
        viewHolder.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forwardClick(viewHolder);
            }
        });
    }

    /**
     * Passes a click on to the listener with the row's current adapter position, which inserts
     * and removals may have changed since the row was bound.
     */
    private void forwardClick(RecyclerView.ViewHolder viewHolder) {
        if (listener != null) {
            final int adapterPosition = viewHolder.getAdapterPosition();
            // NO_POSITION comes while the row is being removed or a data change is still waiting
            // for layout; such clicks are dropped rather than sent with a wrong index.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.onItemClick(adapterPosition);
            }
        }
    }

    /**
     * A hidden row is still counted by the view model, so it is bound with no height instead of
     * being dropped.
     */
    private static void setRowVisible(View root, boolean isVisible) {
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        // WRAP_CONTENT is restored on the visible branch because a recycled holder may still have
        // height 0 from an earlier hidden bind.
        layoutParams.height = isVisible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        root.setLayoutParams(layoutParams);
        // Changing the height alone would still leave content drawn; GONE alone would still leave
        // the row's slot. Setting both collapses the row completely.
        root.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each holder looks up its views once at creation, so binds only set values and never search
     * the view tree.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarImageView;
        final TextView titleTextView;
        final TextView subtitleTextView;
        final ImageView lowFloorImageView;

        HeaderViewHolder(View root) {
            super(root);
            avatarImageView = (ImageView) root.findViewById(R.id.avatarImageView);
            titleTextView = (TextView) root.findViewById(R.id.titleTextView);
            subtitleTextView = (TextView) root.findViewById(R.id.subtitleTextView);
            lowFloorImageView = (ImageView) root.findViewById(R.id.lowFloorImageView);
        }
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView messageTextView;

        MessageViewHolder(View root) {
            super(root);
            messageTextView = (TextView) root.findViewById(R.id.messageTextView);
        }
    }

    static class OnDemandServiceViewHolder extends RecyclerView.ViewHolder {
        final TextView onDemandServiceTextView;
        final TextView onDemandServiceLinkTextView;

        OnDemandServiceViewHolder(View root) {
            super(root);
            onDemandServiceTextView = (TextView) root.findViewById(R.id.onDemandServiceTextView);
            onDemandServiceLinkTextView = (TextView) root.findViewById(R.id.onDemandServiceLinkTextView);
        }
    }

    /**
     * The retry button's click listener is set in onBindFooterViewHolder, not here, because it
     * must call forwardClick with the current holder.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {
        final TextView statusTextView;
        final ProgressBar statusProgressBar;
        final Button retryButton;

        FooterViewHolder(View root) {
            super(root);
            statusTextView = (TextView) root.findViewById(R.id.statusTextView);
            statusProgressBar = (ProgressBar) root.findViewById(R.id.statusProgressBar);
            retryButton = (Button) root.findViewById(R.id.retryButton);
        }
    }
}
