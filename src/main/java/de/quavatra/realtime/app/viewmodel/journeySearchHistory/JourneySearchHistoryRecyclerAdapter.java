/*
 * RecyclerView adapter listing past journey searches, with start and destination text, a
 * branding-colored icon and a bookmark toggle in each row. Rows are bound from searchHistories,
 * which setSearchHistories replaces by reference without notifying the RecyclerView. Row taps go
 * to the optional OnItemActionListener. The bookmark button adds or removes the preset through the
 * BookmarksManager singleton and switches its own tag and icon. On each bind the button state is
 * read back from BookmarksManager by looking up the preset's start and destination pair.
 */
package de.quavatra.realtime.app.viewmodel.journeySearchHistory;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.ColorizeIconFactory;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.ura.response.data.MyLocation;
import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to bind search history items to our Journey search history item item_type views
 */
public class JourneySearchHistoryRecyclerAdapter extends RecyclerView.Adapter<JourneySearchHistoryRecyclerAdapter.JourneySearchHistoryViewHolder> {
    private final static String TAG = JourneySearchHistoryRecyclerAdapter.class.getSimpleName();

    /**
     * Autoboxed Integer constants used as view tags; the click handler compares them by reference,
     * which works because the button tag is only ever set to one of these two objects.
     */
    private static final Object ADD_TO_BOOKMARK_BUTTON_TAG = 0;
    private static final Object REMOVE_FROM_BOOKMARK_BUTTON_TAG = 1;
    /**
     * Stays null until setListener is called; row taps are then ignored.
     */
    private OnItemActionListener listener = null;
    // view model
    private List<JourneySearchPreset> searchHistories = new ArrayList<>();
    /**
     * Used for colors, strings, the icon bitmap and toasts during binding.
     */
    private final Context context;

    public JourneySearchHistoryRecyclerAdapter(Context context){
        this.context = context;
    }
    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show up on the next bind; it must not
     * be null, because getItemCount calls size on it.
     */
    public void setSearchHistories(List<JourneySearchPreset> searchHistories) {
        this.searchHistories = searchHistories;
    }

    /**
     * View item_type view controller for one dataset model {@link JourneySearchPreset}.
     */
    class JourneySearchHistoryViewHolder extends RecyclerView.ViewHolder {
        //UI
        final TextView startLocation;
        final TextView destinationLocation;
        final ImageView iconImageView;
        final ImageButton bookmarkImageButton;

        /**
         * Looks up the child views once per holder so each bind can reuse them.
         */
        JourneySearchHistoryViewHolder(View itemView) {
            super(itemView);
            startLocation = (TextView) itemView.findViewById(R.id.startLocationTextView);
            destinationLocation = (TextView) itemView.findViewById(R.id.destinationLocationTextView);
            iconImageView = (ImageView) itemView.findViewById(R.id.iconImageView);
            bookmarkImageButton = (ImageButton) itemView.findViewById(R.id.picksImageButton);
        }
    }


    @Override
    public JourneySearchHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(Log.V) Log.v(TAG, "onCreateViewHolder()");
        //inflate your layout and pass it to view holder
        return new JourneySearchHistoryViewHolder(
                LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.list_item_search_history, parent, false));
    }

    @Override
    public void onBindViewHolder(JourneySearchHistoryViewHolder holder, int position) {
        if(Log.V) Log.v(TAG, "onBindViewHolder()");

        final JourneySearchPreset info = searchHistories.get(position);
        int color = ContextCompat.getColor(context, R.color.primary_branding_color);
        // The tinted icon bitmap is rebuilt on every bind, even though color and mask are the same
        // for every row.
        final Bitmap bitmap  = ColorizeIconFactory.createIconFromColorWithMask(context, color, R.drawable.ic_journey_search_setting_list_item);
        holder.iconImageView.setImageBitmap(bitmap);
        // A MyLocation endpoint shows the localized current-location string instead of its
        // description.
        if(info.getStart() instanceof MyLocation){
            holder.startLocation.setText(context.getString(R.string.current_location));
        }else{
            holder.startLocation.setText(info.getStart().getDescription());
        }
        if(info.getDestination() instanceof MyLocation){
            holder.destinationLocation.setText(context.getString(R.string.current_location));
        }else{
            holder.destinationLocation.setText(info.getDestination().getDescription());
        }

        // Both listeners are set again on every bind so that they capture this position's preset,
        // not the one a recycled view showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.OnSearchHistoryItemClick(info);
                }
            }
        });
        holder.bookmarkImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag compared here is always set by the bind step below before any click. Tag
                // ADD means the preset is not bookmarked yet, so the click adds it and switches
                // the button to REMOVE.
                if (view.getTag() == ADD_TO_BOOKMARK_BUTTON_TAG) {
                    addToPicks(info);
                    updateBookmarkButton((ImageButton) view, REMOVE_FROM_BOOKMARK_BUTTON_TAG);
                } else {
                    removeFromPicks(info);
                    updateBookmarkButton((ImageButton) view, ADD_TO_BOOKMARK_BUTTON_TAG);
                }
            }
        });
        // Reads the bookmark state from the store on every bind, so a recycled button shows the
        // current state and not its previous row's state.
        if (isJourneyBookmarked(info)) {
            updateBookmarkButton(holder.bookmarkImageButton, REMOVE_FROM_BOOKMARK_BUTTON_TAG);
        } else {
            updateBookmarkButton(holder.bookmarkImageButton, ADD_TO_BOOKMARK_BUTTON_TAG);
        }
    }
    private void addToPicks(JourneySearchPreset journeySearchPreset) {
        BookmarksManager.getManager().addJourneySearchPreset(journeySearchPreset);
        Toast.makeText(context, R.string.journey_search_preset_added_to_bookmarks, Toast.LENGTH_LONG).show();
    }

    /**
     * The parameter shadows the ADD constant, which is why the comparison below qualifies the
     * constant with the class name.
     */
    private void updateBookmarkButton(ImageButton view, Object ADD_TO_BOOKMARK_BUTTON_TAG) {
        view.setTag(ADD_TO_BOOKMARK_BUTTON_TAG);
        if (ADD_TO_BOOKMARK_BUTTON_TAG == JourneySearchHistoryRecyclerAdapter.ADD_TO_BOOKMARK_BUTTON_TAG) {
            view.setImageResource(R.drawable.ic_add_to_picks_selector);
            view.setContentDescription(context.getResources().getString(R.string.menu_add_to_bookmarks));
        } else {
            view.setImageResource(R.drawable.ic_remove_from_picks_selector);
            view.setContentDescription(context.getResources().getString(R.string.menu_remove_from_bookmarks));
        }
    }

    private void removeFromPicks(JourneySearchPreset journeySearchPreset) {
        BookmarksManager.getManager().removeJourneySearchPreset(journeySearchPreset);
        Toast.makeText(context, R.string.journey_search_preset_removed_from_bookmarks, Toast.LENGTH_LONG).show();
    }

    private boolean isJourneyBookmarked(JourneySearchPreset info) {
        // Looks the preset up by its start and destination pair, so a stored preset with the same
        // endpoints counts as bookmarked even if it is a different object.
        final JourneySearchPreset journeySearchPreset = BookmarksManager.getManager().getJourneySearchPreset(info.getStart(),info.getDestination());
        return (journeySearchPreset == null) ? false : true;
    }

    @Override
    public int getItemCount() {
        if(Log.V) Log.v(TAG, "getItemCount()");
        // Reports the size of whatever list was last set, with zero rows until setSearchHistories
        // supplies entries.
        return searchHistories.size();
    }

    /**
     * Interface relaying the click on a search history item
     */
    public interface OnItemActionListener {
        /**
         * Called with the preset of the tapped row.
         */
        void OnSearchHistoryItemClick(JourneySearchPreset searchHistory);
    }

}
