/*
 * Shows journey search results as a RecyclerView list with mixed rows: spacers, date subheaders,
 * journey cards, "search earlier" and "search later" rows, a footer and a progress row. The view
 * model supplies the item count, the row type at each position and that row's attributes. This
 * adapter inflates a layout per type, fills a holder from the attributes and turns the view
 * model's change events into RecyclerView notify calls. Clicks go out to one OnItemActionListener,
 * except the expand and collapse arrows, which call the view model's toggleExpanded. The
 * constructor registers on the view model, so dispose() must be called when the adapter is
 * dropped.
 */
package de.quavatra.realtime.app.viewmodel.journeysearchresults;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.view.TimelineView;
import de.quavatra.realtime.app.viewmodel.FooterAttributes;
import de.quavatra.realtime.app.viewmodel.OnListViewModelChangedListener;
import de.quavatra.realtime.app.viewmodel.journey.CompactJourneyRecyclerAdapter;
import de.quavatra.realtime.app.viewmodel.journey.JourneyRecyclerAdapter;
import de.quavatra.realtime.app.viewmodel.journey.JourneyViewModel;

public class JourneySearchResultsRecyclerAdapter extends RecyclerView.Adapter<JourneySearchResultsRecyclerAdapter.ViewHolder> {
	private final static String TAG = JourneySearchResultsRecyclerAdapter.class.getName();

	/**
	 * Source of every count, type and attribute read here; the listener registered on it stays
	 * attached until dispose() removes it.
	 */
	private final JourneySearchResultsViewModel viewModel;

	// at the moment only one listener is allowed
	private OnItemActionListener listener = null;

	/**
	 * Maps each view model event to the matching RecyclerView notify call with the same positions;
	 * the message strings are ignored. Only the whole-list change also informs the item action
	 * listener.
	 */
	private final OnListViewModelChangedListener viewModelListener = new OnListViewModelChangedListener() {
		@Override
		public void onViewModelChanged() {
			if (Log.V) Log.v(TAG, "onViewModelChanged()");
			// A full refresh rebinds every visible row; the item action listener is told
			// afterwards, and only in this case.
			notifyDataSetChanged();
			if (listener != null) listener.onItemsChanged();
		}

		@Override
		public void onItemChanged(int position, String message) {
			if (Log.V) Log.v(TAG, "onItemChanged()");
			notifyItemChanged(position);
			// TODO: call listeners?
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount, String message) {
			if (Log.V) Log.v(TAG, "onItemRangeInserted()");
			notifyItemRangeInserted(positionStart, itemCount);
			// TODO: call listeners?
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount, String message) {
			if (Log.V) Log.v(TAG, "onItemRangeRemoved()");
			notifyItemRangeRemoved(positionStart, itemCount);
			// TODO: call listeners?
		}

		@Override
		public void onItemMoved(int fromPosition, int toPosition, String message) {
			if (Log.V) Log.v(TAG, "onItemMoved()");
			notifyItemMoved(fromPosition, toPosition);
			// TODO: call listeners?
		}
	};
	
	// Provide a suitable constructor (depends on the kind of dataset)
	public JourneySearchResultsRecyclerAdapter(final JourneySearchResultsViewModel viewModel) {
		// The same final listener instance is added here and removed in dispose(), so the removal
		// matches the registration.
		if (Log.D) Log.d(TAG, "new JourneySearchResultsRecyclerAdapter()");

		// assign view model
		this.viewModel = viewModel;

		// listen to changes in the view model
		this.viewModel.addOnViewModelChangedListener(viewModelListener);
	}

	/**
	 * cleanup this adapter. Needs to be called when adapter is not used anymore.
	 */
	public void dispose() {
		if (Log.D) Log.d(TAG, "dispose()");
		// Without this call the view model keeps calling notify methods on an adapter that is no
		// longer shown.
		viewModel.removeOnViewModelChangedListener(viewModelListener);
	}

	public void setOnItemActionListener(final OnItemActionListener listener) {
		if (Log.V) Log.v(TAG, "setOnItemActionListener()");
		// Replaces any earlier listener; passing null is allowed, because every forwarding method
		// checks for null first.
		this.listener = listener;
	}
	
	@Override
	public int getItemCount() {
		if (Log.V) Log.v(TAG, "getItemCount()");
		return viewModel.getItemCount();
	}

	@Override
	public int getItemViewType(final int position) {
		if (Log.V) Log.v(TAG, "getItemViewType()");
		// View types are R.id resource values handed out by the view model, so the same constants
		// drive both switch statements below.
		return viewModel.getItemType(position);
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		if (Log.V) Log.v(TAG, "onCreateViewHolder()");
		final View view;
		// Each layout is inflated with attachToRoot false because RecyclerView attaches the row
		// itself. Earlier and later rows share one holder class but use different layouts.
		switch (viewType) {
			case R.id.spacer_type:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_spacer, parent, false);
				return new SpacerViewHolder(view);
			case R.id.subheader_type:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_subheader, parent, false);
				return new SubheaderViewHolder(view);
			case R.id.journey_type:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_journey, parent, false);
				return new JourneyViewHolder(view);
			case R.id.search_earlier_type:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_earlier_connections, parent, false);
				return new SearchEarlierOrLaterViewHolder(view);
			case R.id.search_later_type:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_later_connections, parent, false);
				return new SearchEarlierOrLaterViewHolder(view);
			case R.id.footer_type:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_footer, parent, false);
				return new FooterViewHolder(view);
			case R.id.progress_type:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_progress, parent, false);
				return new ProgressViewHolder(view);
			default:
				return null;
		}
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		if (Log.V) Log.v(TAG, "onBindViewHolder()");
		// The type is read again for this position so that each cast matches the holder class
		// created for that type in onCreateViewHolder.
		int itemViewType = getItemViewType(position);
		switch (itemViewType) {
			case R.id.spacer_type: {
				onBindSpacerViewHolder((SpacerViewHolder) holder, position);
				break;
			}
			case R.id.subheader_type: {
				onBindSubheaderViewHolder((SubheaderViewHolder) holder, position);
				break;
			}
			case R.id.journey_type: {
				onBindJourneyViewHolder((JourneyViewHolder) holder, position);
				break;
			}
			case R.id.search_earlier_type: {
				// The view type is passed on so the shared binder can choose between the earlier
				// and the later click action.
				onBindSearchEarlierOrLaterViewHolder((SearchEarlierOrLaterViewHolder) holder, itemViewType, position);
				break;
			}
			case R.id.search_later_type: {
				onBindSearchEarlierOrLaterViewHolder((SearchEarlierOrLaterViewHolder) holder, itemViewType, position);
				break;
			}
			case R.id.footer_type: {
				onBindFooterViewHolder((FooterViewHolder) holder, position);
				break;
			}
			case R.id.progress_type: {
				// Progress rows take no data from the view model; their layout is shown as
				// inflated.
				break;
			}
		}
	}

	// Rows with different viewTypes have their own view holders with defined fields which are 
	// assigned to the inflated view, while inner view components that need to get listeners attached to them
	// are filled with onBindViewHolder()
	// -> viewHolder - handling of a view - provides fast access to the fields
	// -> viewInflating - expanding a layout/item
	// -> onBind.. - information coming from the viewModel and events need to be bound to the corresponding view

	// + It does also save an if-clause when onClicks are bound.
	// map: view holder / view  - view model / data

	private void onBindSpacerViewHolder(final SpacerViewHolder viewHolder, final int position) {
		if (Log.V) Log.v(TAG, "onBindSpacerViewHolder()");
		// The height is set on every bind because a recycled spacer keeps the height from its last
		// position.
		final SpacerAttributes spacerAttributes = viewModel.getSpacerCastedItem(position);

		// Reuses the RecyclerView layout params already on the row, changes only the height, then
		// sets them back so a new layout is requested.
		RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.root.getLayoutParams();
		layoutParams.height = spacerAttributes.sizeInPx;
		viewHolder.root.setLayoutParams(layoutParams);
	}

	private void onBindSearchEarlierOrLaterViewHolder(final SearchEarlierOrLaterViewHolder viewHolder, final int viewType, final int position) {
		if (Log.V) Log.v(TAG, "onBindSearchEarlierOrLaterViewHolder()");
		// These attributes come from the untyped getter and are cast here; the earlier and later
		// rows use the same attribute class.
		final SearchEarlierOrLaterAttributes searchEarlierOrLaterAttributes = (SearchEarlierOrLaterAttributes)viewModel.getItemAttributes(position);

		RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.root.getLayoutParams();

		// Both branches use the same height; the only difference is whether the message text is
		// shown.
		if (searchEarlierOrLaterAttributes.isMessageVisible) {
			viewHolder.errorTextView.setText(searchEarlierOrLaterAttributes.message);
			viewHolder.errorTextView.setVisibility(View.VISIBLE);
			layoutParams.height = searchEarlierOrLaterAttributes.heightInPx;
		} else {
			viewHolder.errorTextView.setVisibility(View.GONE);
			layoutParams.height = searchEarlierOrLaterAttributes.heightInPx;
		}

		viewHolder.root.setLayoutParams(layoutParams);

		// A new click listener replaces the one from the previous bind, so a recycled row always
		// acts for its current type.
		switch (viewType) {
			case R.id.search_earlier_type: {
				viewHolder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						onSearchEarlierClick();
					}
				});
				break;
			}
			case R.id.search_later_type: {
				viewHolder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						onSearchLaterClick();
					}
				});
				break;
			}
		}
	}

	private void onBindSubheaderViewHolder(final SubheaderViewHolder viewHolder, final int position) {
		if (Log.V) Log.v(TAG, "onBindSubheaderViewHolder()");
		// Subheaders only show the title text from the view model.
		final DateSubheaderAttributes headerAttributes = viewModel.getSubheaderCastedItem(position);

		viewHolder.headerTextView.setText(headerAttributes.title);
	}

	private void onBindJourneyViewHolder(final JourneyViewHolder viewHolder, final int position) {
		if (Log.V) Log.v(TAG, "onBindJourneyViewHolder()");
		// The attributes are captured by the click listeners below, so a tap acts on the journey
		// wrapper from the latest bind of this holder.
		final JourneyAttributes attributes = viewModel.getJourneyCastedItem(position);

		viewHolder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onJourneyClick(attributes.journeyWrapper);
			}
		});

		// times
		viewHolder.timesTextView.setText(attributes.timesText);
		
		// realtime indicator
		if (Configuration.getConfiguration().getAppearance().isDistinctionOfScheduledAndEstimatedDeparturesEnabled()) {
			// When the app configuration separates scheduled from estimated departures, the
			// indicator shows the drawable from the attributes; otherwise it is hidden.
			viewHolder.realtimeIndicatorImageView.setVisibility(View.VISIBLE);
			viewHolder.realtimeIndicatorImageView.setImageDrawable(attributes.realtimeIndicatorDrawable);
		} else {
			viewHolder.realtimeIndicatorImageView.setVisibility(View.GONE);
		}

		// accessible
		if (attributes.accessibleDrawable == null) {
			// A null accessible drawable means no icon, so the view is hidden instead of keeping a
			// drawable from a recycled row.
			viewHolder.accessibleImageView.setVisibility(View.GONE);
		} else {
			viewHolder.accessibleImageView.setVisibility(View.VISIBLE);
			viewHolder.accessibleImageView.setImageDrawable(attributes.accessibleDrawable);
		}

		// select... / stop tracking button
		viewHolder.selectJourneyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The tapped button view is passed along with the journey wrapper.
				onSelectJourneyClick(v, attributes.journeyWrapper);
			}
		});

		// timeline
		viewHolder.timeLineView.setModel(attributes.journeyWrapper, viewModel.getMaxJourneyDurationInS());

		// duration
		viewHolder.durationTextView.setText(attributes.durationText);
		
		// walk text
		viewHolder.walkTextView.setText(attributes.walkText);

		// changes text
		viewHolder.changesTextView.setText(attributes.changesText);
		
		// clear items
		viewHolder.journeyDetailsView.removeAllViews();

		// select button, selection visibility
		viewHolder.selectJourneyButton.setText(createSelectJourneyButtonText(attributes.journeyWrapper));
		// The details container was cleared above so that rows from an earlier bind don't pile up.
		// Selection visibility is set before expansion because an expanded card makes the divider
		// visible again: with the select button hidden and isExpanded true, the divider ends up
		// shown.
		setJourneyViewSelectionVisibility(viewHolder, attributes.isSelectionButtonVisible);

		// remove & add expanded row
		setJourneyViewExpansion(viewHolder, attributes, position);
	}

	/**
	 * Returns a string resource id, not text. A journey whose uuid is bookmarked gets "stop
	 * tracking"; any other journey gets "select".
	 */
	private int createSelectJourneyButtonText(final JourneyWrapper journeyWrapper) {
		if (BookmarksManager.getManager().isJourneyBookmarked(journeyWrapper.getUuid())) {
			return R.string.stop_tracking;
		} else {
			return R.string.select;
		}
	}

	/**
	 * The divider follows the select button here, but setJourneyViewExpansion may show it again
	 * afterwards.
	 */
	private void setJourneyViewSelectionVisibility(final JourneyViewHolder viewHolder, final boolean isSelectionButtonVisible) {
		if (Log.V) Log.v(TAG, "setJourneyViewSelectionVisibility()");
		if (isSelectionButtonVisible) {
			viewHolder.selectJourneyButton.setVisibility(View.VISIBLE);
			viewHolder.dividerView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.selectJourneyButton.setVisibility(View.GONE);
			viewHolder.dividerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Only one arrow is visible at a time, and it gets a fresh click listener on each bind.
	 */
	private void setJourneyViewExpansion(final JourneyViewHolder viewHolder, final JourneyAttributes attributes, final int position) {
		if (Log.V) Log.v(TAG, "setJourneyViewExpansion()");
		if (attributes.isExpanded) {
			viewHolder.dividerView.setVisibility(View.VISIBLE);
			// The detail rows are rebuilt on every bind of an expanded card, since the container
			// was emptied beforehand.
			createJourneyDetailsView(viewHolder, attributes);
			viewHolder.expandArrowImageView.setVisibility(View.GONE);

			viewHolder.collapseArrowImageView.setVisibility(View.VISIBLE);
			viewHolder.collapseArrowImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The position is read when the arrow is tapped, so inserts or moves since
					// the last bind do not shift the collapse to another item.
					final int adapterPosition = viewHolder.getAdapterPosition();
					if (adapterPosition != RecyclerView.NO_POSITION) onCollapse(adapterPosition);
				}
			});
		} else {
			// A collapsed card keeps its details container empty, and the divider keeps whatever
			// setJourneyViewSelectionVisibility set.
			viewHolder.collapseArrowImageView.setVisibility(View.GONE);

			viewHolder.expandArrowImageView.setVisibility(View.VISIBLE);
			viewHolder.expandArrowImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final int adapterPosition = viewHolder.getAdapterPosition();
					if (adapterPosition != RecyclerView.NO_POSITION) onExpand(adapterPosition);
				}
			});
		}
	}

	// TODO: do life-cycle right to this adapter

	private void createJourneyDetailsView(final JourneyViewHolder viewHolder, final JourneyAttributes attributes) {
		// TODO: there should be some smarter way to reuse the JourneyRecyclerAdapter
		if (Log.V) Log.v(TAG, "createJourneyDetailsView()");
		// by now we create other JourneyRecyclerAdapter only because ...
		// - to show all allowed views of any journey in view
		// - to reuse view models for simplicity, that makes thinks but not at least it 
		//   avoids code duplication
		final JourneyViewModel viewModel = new JourneyViewModel(viewHolder.root.getContext(), attributes.journeyWrapper, null, JourneyViewModel.PresentationMode.COMPACT);
		// The local viewModel hides the field. A compact journey view model is built for the
		// card's journey, and the nested adapter is driven by hand: each row is created, bound and
		// added to the LinearLayout, so nothing is recycled and no notify events reach these rows.
		final JourneyRecyclerAdapter adapter = new CompactJourneyRecyclerAdapter(viewModel);
		for (int i = 0; i < adapter.getItemCount(); ++i) {
			final int itemViewType = adapter.getItemViewType(i);
			// Rows are inflated into the details container as their parent, so the layout params
			// fit a LinearLayout child.
			final JourneyRecyclerAdapter.ViewHolder itemViewHolder = adapter.onCreateViewHolder(viewHolder.journeyDetailsView, itemViewType);
			adapter.onBindViewHolder(itemViewHolder, i);
			viewHolder.journeyDetailsView.addView(itemViewHolder.root);
		}
	}

	private void onBindFooterViewHolder(final FooterViewHolder viewHolder, final int position) {
		if (Log.V) Log.v(TAG, "onBindFooterViewHolder()");
		// The progress bar and the retry button are switched on their own, so the attributes
		// decide whether none, one or both are shown.
		final FooterAttributes attributes = viewModel.getFooterCastedItem(position);
		if (attributes.isProgressBarVisible) {
			viewHolder.statusProgressBar.setVisibility(View.VISIBLE);
		} else {
			viewHolder.statusProgressBar.setVisibility(View.GONE);
		}
		if (attributes.isRetryButtonVisible) {
			viewHolder.retryButton.setVisibility(View.VISIBLE);
		} else {
			viewHolder.retryButton.setVisibility(View.GONE);
		}
		viewHolder.statusTextView.setText(attributes.statusText);
	}

	//
	// view holders
	//

	// complex view holders contain a reference to all their children views (which are retrieved via findViewById)

	static public class ViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Each holder keeps its root so binders can change the row's height and attach click
		 * listeners to the whole row.
		 */
		final View root;

		ViewHolder(final View root) {
			super(root);
			this.root = root;
		}
	}

	/**
	 * Spacers have no child views; only the root's height changes when bound.
	 */
	static public class SpacerViewHolder extends ViewHolder {
		SpacerViewHolder(final View root) {
			super(root);
		}
	}

	static public class SubheaderViewHolder extends ViewHolder {
		final TextView headerTextView;

		SubheaderViewHolder(final View root) {
			super(root);
			headerTextView = (TextView) root.findViewById(R.id.headerTextView);
		}
	}

	/**
	 * Every child view is looked up once here, so binding only sets values and never searches the
	 * layout again.
	 */
	static public class JourneyViewHolder extends ViewHolder {
		// header
		final TextView timesTextView;
		final ImageView realtimeIndicatorImageView;
		final Button selectJourneyButton;

		// details
		final TimelineView timeLineView;
		final TextView durationTextView;
		final TextView walkTextView;
		final TextView changesTextView;
		final ImageView accessibleImageView;

		final View dividerView;
		final LinearLayout journeyDetailsView;

		// footer
		final ImageButton expandArrowImageView;
		final ImageButton collapseArrowImageView;

		JourneyViewHolder(final View root) {
			super(root);

			// header
			this.timesTextView = (TextView) root.findViewById(R.id.timesTextView);
			this.realtimeIndicatorImageView = (ImageView) root.findViewById(R.id.realtimeIndicatorView);
			this.selectJourneyButton = (Button) root.findViewById(R.id.selectJourneyButton);

			// details
			this.timeLineView = (TimelineView) root.findViewById(R.id.timeLineView);
			this.durationTextView = (TextView) root.findViewById(R.id.durationTextView);
			this.walkTextView = (TextView) root.findViewById(R.id.walkTextView);
			// The door-to-door setting is checked when the holder is created, so the walk text
			// stays hidden for the holder's whole life even though binding still sets its text.
			if (!Configuration.getConfiguration().getRouting().isDoorToDoorQueriesEnabled()) {
				walkTextView.setVisibility(View.GONE);
			}
			this.changesTextView = (TextView) root.findViewById(R.id.changesTextView);
			this.accessibleImageView = (ImageView) root.findViewById(R.id.accessibleImageView);

			// journey details (which list items)
			this.dividerView = root.findViewById(R.id.dividerView);
			this.journeyDetailsView = (LinearLayout) root.findViewById(R.id.journeyDetailsView);

			// footer
			this.expandArrowImageView = (ImageButton) root.findViewById(R.id.expandArrowImageView);
			this.collapseArrowImageView = (ImageButton) root.findViewById(R.id.collapseArrowImageView);
		}
	}

	/**
	 * Holds the optional message text for both the earlier and the later row layouts.
	 */
	static public class SearchEarlierOrLaterViewHolder extends ViewHolder {
		final TextView errorTextView;

		SearchEarlierOrLaterViewHolder(final View root) {
			super(root);
			errorTextView = (TextView) root.findViewById(R.id.errorTextView);
		}
	}

	/**
	 * Holds the status text, progress bar and retry button whose visibility is set in
	 * onBindFooterViewHolder.
	 */
	static public class FooterViewHolder extends ViewHolder {
		final ProgressBar statusProgressBar;
		final TextView statusTextView;
		final Button retryButton;

		FooterViewHolder(final View root) {
			super(root);
			statusProgressBar = (ProgressBar) root.findViewById(R.id.statusProgressBar);
			statusTextView = (TextView) root.findViewById(R.id.statusTextView);
			retryButton = (Button) root.findViewById(R.id.retryButton);
		}
	}

	/**
	 * Progress rows need only their root view.
	 */
	static public class ProgressViewHolder extends ViewHolder {
		ProgressViewHolder(final View root) {
			super(root);
		}
	}

	/**
	 * action callbacks, onClick handlers
	 */

	private void onSearchEarlierClick() {
		if (Log.V) Log.v(TAG, "onSearchEarlierClick()");
		// Forwarded with no arguments; when no listener is set the tap is dropped.
		if (listener != null) listener.onSearchEarlierClick();
	}

	private void onJourneyClick(final JourneyWrapper journeyWrapper) {
		if (Log.V) Log.v(TAG, "onJourneyClick()");
		if (listener != null) listener.onJourneyClick(journeyWrapper);
	}

	private void onSelectJourneyClick(final View view, final JourneyWrapper journeyWrapper) {
		if (Log.V) Log.v(TAG, "onSelectJourneyClick()");
		// The journey card action is reported as onCardActionClick.
		if (listener != null) listener.onCardActionClick(view, journeyWrapper);
	}

	private void onExpand(final int position) {
		if (Log.V) Log.v(TAG, "onExpand()");
		// Both arrows call the same toggle, so the result depends on which arrow is shown. That in
		// turn depends on isExpanded at the last bind. The position is the row's adapter position
		// at the time of the tap.
		viewModel.toggleExpanded(position);
	}

	private void onCollapse(final int position) {
		if (Log.V) Log.v(TAG, "onCollapse()");
		// Performs the same toggle as onExpand; which one is called depends only on which arrow
		// the last bind showed.
		viewModel.toggleExpanded(position);
	}

	private void onSearchLaterClick() {
		if (Log.V) Log.v(TAG, "onSearchLaterClick()");
		// Forwarded with no arguments, like the earlier action.
		if (listener != null) listener.onSearchLaterClick();
	}

	/**
	 * listener interface at which parents can get notified on certain actions
	 */
	public interface OnItemActionListener {
		/**
		 * Called when the search earlier row is tapped.
		 */
		void onSearchEarlierClick();

		/**
		 * Called with the card's journey wrapper when the card root is tapped.
		 */
		void onJourneyClick(final JourneyWrapper journeyWrapper);

		/**
		 * Called when the select or stop tracking button is tapped, with that button view.
		 */
		void onCardActionClick(final View view, final JourneyWrapper journeyWrapper);

		/**
		 * Called when the search later row is tapped.
		 */
		void onSearchLaterClick();

		/**
		 * Sent only after a full view model refresh, not after item or range changes.
		 */
		void onItemsChanged();
	}
}
