/*
 * Backs a list of location search results, where each result row shows an avatar icon, a
 * description and an optional towards line, and a click passes the row index to an
 * OnListItemClickListener. With no results the adapter still reports one row: a footer that shows
 * a spinner and an updating text while the query runs, and a no-results message with the query
 * string once it has finished. All data comes from one LocationSearchAttributes object, which
 * setLocationSearchAttributes replaces before triggering a rebind. setListener has to be called
 * before a result row is clicked, because the click handler calls the listener directly.
 */
package de.quavatra.realtime.app.viewmodel.locationsearchresults;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.LocationAvatarIconFactory;
import de.quavatra.realtime.app.util.LocationTextUtils;
import de.quavatra.realtime.app.util.Log;

public class LocationSearchResultsAdapter extends BaseAdapter {
	public static final String TAG = LocationSearchResultsAdapter.class.getName();

	/**
	 * View type ids returned by getItemViewType; both must stay below the count of 2 that
	 * getViewTypeCount reports.
	 */
	private final static int RESULT_ITEM_VIEW_TYPE = 0;
	private final static int FOOTER_VIEW_TYPE = 1;
	
	protected OnListItemClickListener listener;
    private final Context context;
	/**
	 * Supplies results, isQueryFinished and queryString; this class only reads it and replaces it
	 * as a whole in setLocationSearchAttributes.
	 */
	private LocationSearchAttributes locationSearchAttributes;
	
	/**
	 * Receives the position of a clicked result row; the footer row never calls it.
	 */
	public interface OnListItemClickListener {
		void onItemClick(int index);
	}

	public LocationSearchResultsAdapter(Context context, LocationSearchAttributes locationSearchAttributes) {
		if (Log.D) Log.d(TAG, "new JourneySearchResultsRecyclerAdapter()");
		
		this.context = context;
		this.locationSearchAttributes = locationSearchAttributes;
	}

	/**
	 * With 0 results the count is 1, the single footer row; with 3 results it is 3 and no footer
	 * is added.
	 */
	@Override
	public int getCount() {
		if (Log.V) Log.v(TAG, "getCount()");
		//NOTE: getCount() may never return 0. In that case ListView will show the empty view and no onClick events will be fired.
		return Math.max(1, locationSearchAttributes.results.size());
	}

	@Override
	public Object getItem(int position) {
		if (Log.V) Log.v(TAG, "getItem(() - position="+position);
        return locationSearchAttributes.results.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (Log.V) Log.v(TAG, "getItemId() - position="+position);
		// The position doubles as the id, so an id names a row slot rather than a particular
		// result once the results change.
		return (long)position;
	}

	@Override
	public int getViewTypeCount() {
		if (Log.V) Log.v(TAG, "getViewTypeCount()");
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (Log.V) Log.v(TAG, "getItemViewType() - position="+position);
		// The type depends only on whether any results exist, never on position: either every row
		// is a result or the one row is the footer.
		return (locationSearchAttributes.results.size()!=0) ? RESULT_ITEM_VIEW_TYPE : FOOTER_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (Log.V) Log.v(TAG, "getView() - position="+position);

        return (getItemViewType(position) == RESULT_ITEM_VIEW_TYPE) ? getItemView(position, convertView, parent) : getFooterView(convertView, parent);
	}

	@Override
    public boolean isEnabled(int position) {
        // Disabling the footer makes ListView treat it as not clickable, while result rows stay
        // enabled.
        return getItemViewType(position) == RESULT_ITEM_VIEW_TYPE;
    }
	
	/**
	 * A non-null convertView is reused; with two view types declared, ListView only recycles a
	 * view of the same type here, so it already has the result row layout.
	 */
	private View getItemView(final int index, View convertView, ViewGroup parent) {
		if (Log.D) Log.d(TAG, "getItemView()");
		
		if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_item_bookmark, parent, false);
        }
		
		final ImageView iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
		final TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
		final TextView subtitleTextView = (TextView) convertView.findViewById(R.id.subtitleTextView);

        // All three values come from the same result at index; towards may be null, which the
        // branch below handles.
        final String description = LocationTextUtils.getDescriptionText(locationSearchAttributes.results.get(index));
        final String towards = LocationTextUtils.getTowardsText(context, locationSearchAttributes.results.get(index));
        final Drawable iconDrawable = LocationAvatarIconFactory.getLocationAvatarDrawable(context, locationSearchAttributes.results.get(index));
        iconImageView.setImageDrawable(iconDrawable);
        
		// Visibility is set on every bind, so a recycled row that showed a towards text does not
		// keep it, and GONE also frees the subtitle's space.
		if (towards != null) {
			subtitleTextView.setVisibility(View.VISIBLE);
			subtitleTextView.setText(towards);
		} else {
			subtitleTextView.setVisibility(View.GONE);
		}
		nameTextView.setText(description);
		
		// A new listener capturing this index is set on every bind, so a recycled view reports its
		// current position rather than the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onItemClick(index);
			}
		});
		
		return convertView;
	}
    
	private View getFooterView(View convertView, ViewGroup parent) {
		if (Log.D) Log.d(TAG, "getFooterView()");
		
		// Hiding the retry button and clearing the background happen only on inflate; a recycled
		// footer keeps them because nothing else here changes them.
		if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_footer, parent, false);
            final Button retryButton = (Button) convertView.findViewById(R.id.retryButton);
            retryButton.setVisibility(View.GONE);
            convertView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

		final ProgressBar statusProgressBar = (ProgressBar) convertView.findViewById(R.id.statusProgressBar);
		final TextView statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
		// Query state is applied on every bind: while running the spinner shows with the updating
		// text; once finished the spinner is hidden and queryString is formatted into the
		// no-results message.
		if (locationSearchAttributes.isQueryFinished) {
			statusProgressBar.setVisibility(View.GONE);
			statusTextView.setText(context.getResources().getString(R.string.search_no_results_format, locationSearchAttributes.queryString));
		} else {
			statusProgressBar.setVisibility(View.VISIBLE);
			statusTextView.setText(R.string.updating);
		}
		
		return convertView;
	}
	
	/**
	 * Swaps the whole attributes object and asks the list to redraw, so getCount and the row type
	 * are recomputed from the new results.
	 */
	public void setLocationSearchAttributes(LocationSearchAttributes locationSearchAttributes) {
		this.locationSearchAttributes = locationSearchAttributes;
		notifyDataSetChanged();
	}

	public void setListener(OnListItemClickListener listener) {
		if (Log.D) Log.d(TAG, "setListener()");
		this.listener = listener;
	}
}
