/*
 * Shows the user's saved stop points, journeys and journey search presets as one sectioned
 * ListView, and lets the user open, reorder, sort and delete them. The inner adapter turns each
 * flat list position into a section and an index through offset helpers. Those helpers read the
 * current section sizes from BookmarksManager, so every row after a section shifts when that
 * section grows or shrinks. A long press opens a contextual action bar (CAB) whose move and delete
 * actions work on one stored list position, and the list's click listener is swapped while the CAB
 * is open. Manager and journey service callbacks are posted through a Handler to refresh the
 * adapter, and the CAB state is saved and restored when the fragment is recreated.
 */
package de.quavatra.realtime.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.JourneyDetailsActivity;
import de.quavatra.realtime.app.activity.StopPointActivity;
import de.quavatra.realtime.app.drawable.ColorizeIconFactory;
import de.quavatra.realtime.app.drawable.LocationAvatarIconFactory;
import de.quavatra.realtime.app.model.JourneyBookmark;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManagerListener;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.service.JourneyUpdateServiceFacade;
import de.quavatra.realtime.app.service.OnJourneyUpdateAdapter;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.ura.response.data.MyLocation;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.TimeConversionUtils;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Hosts the bookmark list and is the callback for its own action mode, for list taps and long
 * presses, and for BookmarksManager changes; the list and manager listeners are registered in
 * onResume and removed in onPause.
 */
public class BookmarksFragment
        extends SwipeNavigationFragment
        implements ActionMode.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BookmarksManagerListener {

    /**
     * Log tag, also used as the prefix of the saved-state keys below so they stay unique to this
     * class.
     */
    private static final String TAG = BookmarksFragment.class.getSimpleName();

    /**
     * Bundle key for the list position that was selected while the CAB was open.
     */
    private static final String CAB_SELECTION_KEY = TAG + ".CAB_SELECTION_KEY";

    /**
     * Bundle key marking that the CAB was open; its presence alone decides whether
     * restoreInstanceState reads anything.
     */
    private static final String CAB_ACTIVE_KEY = TAG + ".CAB_ACTIVE_KEY";

    /**
     * Degrees passed to Matrix.postRotate to turn the route icon of the currently active journey.
     */
    public static final int NINETY_DEGREES_CLOCK_WISE = 90;

    /**
     * Row count when no bookmark of any kind exists: the top spacer at position 0, the "no
     * bookmarks" header at 1 and the footer at 2.
     */
    public static final int EMPTY_LIST_ITEM_COUNT = 3;

    private View root = null;
    private ListView listView = null;

    /**
     * Fetched in onStart; every adapter method and index helper reads section sizes from it, so it
     * must be set before the adapter is attached.
     */
    private BookmarksManager manager = null;

    /**
     * Host activity, cast in onAttach; it receives taps on journey search presets.
     */
    private OnJourneySearchPresetSelectedListener parentActivity;

    private BaseAdapter listViewAdapter = null;

    /**
     * Set in startCabMode and cleared in onDestroyActionMode; null means no CAB is open.
     */
    private ActionMode cabMode = null;

    /**
     * Flat ListView position of the row the CAB actions apply to, not an index within a section;
     * -1 means nothing is selected, and then every move and delete action does nothing.
     */
    private int selectedPosition = -1;

    /**
     * True while the CAB is open, or after saved state restored it but before onResume reopens it.
     */
    private boolean isCabActive;

    /**
     * Looper of the thread that constructs the fragment; the handler below posts adapter refreshes
     * onto it.
     */
    private final Looper guiLooper = Looper.myLooper();

    /**
     * Callbacks post notifyDataSetChanged through this handler, so the adapter is refreshed on
     * that looper's thread whichever thread delivers the callback.
     */
    private final Handler guiThreadHandler = new Handler(guiLooper);

    /**
     * Static counter used only during class initialization to hand out consecutive view type ids.
     */
    private static int viewTypeIdGenerator = 0;

    /**
     * Ids follow declaration order, so the top margin type is 0 and the footer type is 5.
     */
    private static final int TOP_MARGIN_8DP_VIEW_TYPE = viewTypeIdGenerator++;
    private static final int HEADER_VIEW_TYPE = viewTypeIdGenerator++;
    private static final int STOP_POINT_VIEW_TYPE = viewTypeIdGenerator++;
    private static final int JOURNEY_VIEW_TYPE = viewTypeIdGenerator++;
    private static final int JOURNEY_SEARCH_PRESET_VIEW_TYPE = viewTypeIdGenerator++;
    private static final int FOOTER_VIEW_TYPE = viewTypeIdGenerator++;

    /**
     * Reset to -1 when the journey at the same index is deleted.
     */
    private int currentActiveJourneyIndex;

    /**
     * Fails at attach time, with a message naming the required interface, if the host activity
     * does not implement it.
     */
    public void onAttach(Activity context) {
        super.onAttach(context);

        try {
            parentActivity = (OnJourneySearchPresetSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnJourneySearchPresetSelected");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Log.D) {
            Log.d(TAG, "onCreate()");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (Log.D) {
            Log.d(TAG, "onCreateView()");
        }

        // A new adapter is created for each view; it is attached to the list only in onStart, once
        // manager is known.
        listViewAdapter = new ListViewAdapter();

        root = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        findViews();

        // Non-null only on recreation; restores the CAB state that onResume acts on.
        if(savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }

        return root;
    }

    /**
     * The list is the android.R.id.list child of fragment_bookmarks.
     */
    private void findViews() {
        listView = (ListView) root.findViewById(android.R.id.list);
    }

    private void restoreInstanceState(final Bundle savedInstanceState) {
        if (Log.D) {
            Log.d(TAG, "restoreInstanceState()");
        }
        // Both values are read only if the active flag was written, which onSaveInstanceState does
        // only while cabMode is non-null; otherwise selectedPosition and isCabActive keep their
        // current values.
        if (savedInstanceState.containsKey(CAB_ACTIVE_KEY) == true) {
            selectedPosition = savedInstanceState.getInt(CAB_SELECTION_KEY);
            isCabActive = savedInstanceState.getBoolean(CAB_ACTIVE_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Log.D) {
            Log.d(TAG, "onSaveInstanceState()");
        }
        // Nothing is saved when no CAB is open, so a restore leaves the CAB closed.
        if (cabMode != null) {
            outState.putInt(CAB_SELECTION_KEY, selectedPosition);
            outState.putBoolean(CAB_ACTIVE_KEY, true);
        }
    }

    public void onStart() {
        if (Log.D) {
            Log.d(TAG, "onStart()");
        }
        // manager must be assigned before setAdapter, because the ListView then queries getCount
        // and getView, and both dereference manager.
        manager = BookmarksManager.getManager();
        listView.setAdapter(listViewAdapter);
        // Single choice mode lets setItemChecked highlight the CAB's selected row.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        super.onStart();
    }

    @Override
    public void onResume() {
        if (Log.D) {
            Log.d(TAG, "onResume()");
        }
        super.onResume();

        // Listeners are added here and removed in onPause, so callbacks reach the fragment only
        // while it is resumed.
        registerListeners();
        JourneyUpdateServiceFacade.getFacade().addOnJourneyUpdateListenerForAllUuids(
                journeyUpdateListener);

        // Reopens the CAB on the stored position after recreation, or whenever isCabActive is
        // still set.
        if (isCabActive) {
            startCabMode(selectedPosition);
        }
    }

    private void registerListeners() {
        if (Log.D) {
            Log.d(TAG, "registerListeners()");
        }
        // Replaced while the CAB is open: startCabMode swaps in its own click listener and
        // onDestroyActionMode puts this one back.
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        manager.addListener(this);
    }

    @Override
    public void onPause() {
        if (Log.D) {
            Log.d(TAG, "onPause()");
        }

        // Mirrors onResume, so neither the journey service nor the manager keeps calling into a
        // paused fragment.
        JourneyUpdateServiceFacade.getFacade().removeOnJourneyUpdateListenerForAllUuids(
                journeyUpdateListener);

        unregisterListeners();

        super.onPause();
    }

    private void unregisterListeners() {
        if (Log.D) {
            Log.d(TAG, "unregisterListeners()");
        }
        // Clearing the click listener also drops the CAB's temporary selection listener if one is
        // set.
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
        manager.removeListener(this);
    }

    public void onStop() {
        if (Log.D) {
            Log.d(TAG, "onStop()");
        }
        // Finishing the CAB here runs onDestroyActionMode, which clears isCabActive; a stopped
        // fragment therefore reopens the CAB only through saved instance state.
        super.onStop();
        if (cabMode != null) {
            disableCab();
        }
    }

    public void onDestroy() {
        if (Log.D) {
            Log.d(TAG, "onDestroy()");
        }

        super.onDestroy();
    }

    /**
     * Closes any open CAB when the user swipes to another page.
     */
    @Override
    public void onSwipeOut() {
        super.onSwipeOut();
        if (Log.V) {
            Log.v(TAG, "onSwipeOut()");
        }
        disableCab();
    }

    /**
     * Flat layout: position 0 is a top spacer, then each non-empty section (stop points, journeys,
     * search presets, in that order) has a header followed by its items. With no bookmarks at all
     * the list is spacer, "no bookmarks" header and footer.
     */
    class ListViewAdapter extends BaseAdapter {

        /**
         * One row for the spacer, one per item and one header per non-empty section; for example,
         * 2 stop points, 1 journey and 0 presets give 1+2+1+0+2 = 6. A total of 1 means every
         * section is empty, so the three-row empty layout is used instead.
         */
        public int getCount() {

            int count = 1 + manager.getStopPoints().size() + manager.getJourneys().size()
                    + manager.getJourneySearchPresets().size();

            if (manager.getStopPoints().size() > 0) {
                count++;
            }
            if (manager.getJourneys().size() > 0) {
                count++;
            }
            if (manager.getJourneySearchPresets().size() > 0) {
                count++;
            }

            return (count > 1) ? count : EMPTY_LIST_ITEM_COUNT;
        }

        /**
         * Returns the bookmark object of the row's section, or null for spacer, header and footer
         * rows.
         */
        public Object getItem(int position) {
            if (stopPointIndex(position) != -1) {
                return manager.getStopPoints().get(stopPointIndex(position));
            } else if (journeyIndex(position) != -1) {
                return manager.getJourneys().get(journeyIndex(position));
            } else if(journeySearchPresetIndex(position) != -1) {
                return manager.getJourneySearchPresets().get(journeySearchPresetIndex(position));
            }
            return null;
        }

        /**
         * Ids are plain positions, so they change whenever rows are moved, added or removed.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * The ListView needs every id returned by getItemViewType to be below this count.
         */
        @Override
        public int getViewTypeCount() {
            return 7;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the spacer; it is checked first because the index helpers do
            // not cover it.
            if (position == 0) {
                return TOP_MARGIN_8DP_VIEW_TYPE;
            }
            // Item rows are resolved before headers; each index helper returns -1 outside its own
            // section.
            if (stopPointIndex(position) != -1) {
                return STOP_POINT_VIEW_TYPE;
            } else if (journeyIndex(position) != -1) {
                return JOURNEY_VIEW_TYPE;
            } else if(journeySearchPresetIndex(position) != -1) {
                return JOURNEY_SEARCH_PRESET_VIEW_TYPE;
            }

            // When a section is empty its offset matches a neighbour's, so the header slots are 1,
            // journeyOffset and journeySearchPresetOffset. Any other unmatched row is the footer,
            // which occurs only in the three-row empty layout at position 2, where both offsets
            // are 1.
            if (manager.getStopPoints().size() == 0
                    || manager.getJourneys().size() == 0
                    || manager.getJourneySearchPresets().size() == 0) {
                if (position == 1 || position == journeyOffset() || position == journeySearchPresetOffset()) {
                    return HEADER_VIEW_TYPE;
                }
                return FOOTER_VIEW_TYPE;
            }
            // With all three sections filled, a row that is neither the spacer nor an item is one
            // of the three headers.
            return HEADER_VIEW_TYPE;
        }

        /**
         * Spacer, header and footer rows are disabled, so they get no click or long click and
         * cannot become the CAB selection.
         */
        @Override
        public boolean isEnabled(int position) {
            if (Log.V) {
                Log.v(TAG, "isEnabled()");
            }
            int type = getItemViewType(position);
            return !(type == TOP_MARGIN_8DP_VIEW_TYPE || type == HEADER_VIEW_TYPE
                    || type == FOOTER_VIEW_TYPE);
        }

        /**
         * Item builders receive the index within their section, not the list position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final int viewType = getItemViewType(position);

            if (viewType == TOP_MARGIN_8DP_VIEW_TYPE) {
                return getTopMarginView(convertView, parent);
            } else if (viewType == HEADER_VIEW_TYPE) {
                final View headerView = getHeaderView(position, convertView, parent);

                return headerView;
            } else if (viewType == STOP_POINT_VIEW_TYPE) {
                return getStopPointView(stopPointIndex(position), convertView, parent);
            } else if (viewType == JOURNEY_VIEW_TYPE) {
                return getJourneyView(journeyIndex(position), convertView, parent);
            } else if(viewType == JOURNEY_SEARCH_PRESET_VIEW_TYPE) {
                return getJourneySearchPresetView(journeySearchPresetIndex(position), convertView, parent);
            }
            return getFooterView(convertView, parent);
        }

        /**
         * Picks the title by matching the position to a filled section's header slot; if none
         * matches, the row is the empty-list header at position 1.
         */
        private View getHeaderView(int position, View convertView, ViewGroup parent) {
            if (Log.V) {
                Log.v(TAG, "getHeaderView()");
            }
            View headerView;
            // Checking position 1 alone is not enough: with no stop points, position 1 is also
            // journeyOffset, and the size check lets the journey header win.
            if (position == 1 && manager.getStopPoints().size() > 0) {
                headerView = BookmarksFragment.this.getHeaderView(R.string.stop_points, convertView, parent);
            } else if (position == journeyOffset() && manager.getJourneys().size() > 0) {
                headerView = BookmarksFragment.this.getHeaderView(R.string.journeys, convertView, parent);
            } else if (position == journeySearchPresetOffset() && manager.getJourneySearchPresets().size() > 0) {
                headerView = BookmarksFragment.this.getHeaderView(R.string.journeys_search_presets, convertView, parent);
            } else {
                headerView = BookmarksFragment.this.getHeaderView(R.string.no_bookmarks_header, convertView, parent);
            }

            // The inset is hidden on the header at position 1, the first header in the list, and
            // shown on every later header.
            View inset = headerView.findViewById(R.id.insetView);
            inset.setVisibility(position == 1 ? View.GONE : View.VISIBLE);
            return headerView;
        }

    }

    /**
     * Spacer rows carry no data, so a recycled view is returned unchanged.
     */
    private View getTopMarginView(View convertView, final ViewGroup parent) {
        if (Log.V) {
            Log.v(TAG, "getTopMarginView()");
        }
        View topMarginView = convertView;
        if (convertView == null) {
            topMarginView =
                    getActivity().getLayoutInflater().inflate(R.layout.list_item_spacer, parent,
                            false);
        }
        return topMarginView;
    }

    /**
     * Inflates list_subheader only when there is no view to recycle, then sets its title.
     */
    protected View getHeaderView(final int titleResourceId, View convertView, final ViewGroup parent) {
        if (Log.V) {
            Log.v(TAG, "getHeaderView()");
        }
        View view = convertView;
        if (view == null) {
            view = getActivity().getLayoutInflater().inflate(R.layout.list_subheader, parent, false);
        }

        if (view == null) {
            if (Log.E) {
                Log.e(TAG, "getHeaderView() - The given LinearLayout is null.");
            }
            view = null;
        } else {
            final TextView itemTextView = (TextView) view.findViewById(R.id.headerTextView);
            itemTextView.setText(titleResourceId);
        }

        return view;
    }

    /**
     * Inflates a new view when there is nothing to recycle or when the recycled view contains
     * statusProgressBar, which marks the footer layout. Only then is a new BookmarkItemViewHolder
     * created, so reused views keep their existing tag.
     */
    private View fetchReusableItemView(View convertView, final ViewGroup parent) {
        if (Log.V) {
            Log.v(TAG, "fetchReusableItemView()");
        }

        boolean hasProgressBarLayout =
                convertView != null && convertView.findViewById(R.id.statusProgressBar) != null;

        View itemView = convertView;
        if (convertView == null || hasProgressBarLayout) {
            itemView =
                    getActivity().getLayoutInflater().inflate(R.layout.list_item_bookmark, parent, false);
            BookmarkItemViewHolder viewHolder = new BookmarkItemViewHolder();
            viewHolder.iconImageView = (ImageView) itemView.findViewById(R.id.iconImageView);
            viewHolder.nameTextView = (TextView) itemView.findViewById(R.id.nameTextView);
            viewHolder.subTitleTextView =
                    (TextView) itemView.findViewById(R.id.subtitleTextView);

            itemView.setTag(viewHolder);
        }
        return itemView;
    }

    /**
     * Same recycling rule as fetchReusableItemView, but with the two-line layout and a
     * JourneyBookmarkItemViewHolder tag; search preset rows use it.
     */
    private View fetchReusableJourneyItemView(View convertView, final ViewGroup parent) {
        if (Log.V) {
            Log.v(TAG, "fetchReusableJourneyItemView()");
        }

        boolean hasProgressBarLayout =
                convertView != null && convertView.findViewById(R.id.statusProgressBar) != null;

        View itemView = convertView;
        if (convertView == null || hasProgressBarLayout) {
            itemView =
                    getActivity().getLayoutInflater().inflate(R.layout.list_item_two_lines, parent, false);
            JourneyBookmarkItemViewHolder viewHolder = new JourneyBookmarkItemViewHolder();
            viewHolder.iconImageView = (ImageView) itemView.findViewById(R.id.iconImageView);
            viewHolder.startLocationTextView =
                    (TextView) itemView.findViewById(R.id.firstTextView);
            viewHolder.destinationLocationTextView =
                    (TextView) itemView.findViewById(R.id.secondTextView);
            itemView.setTag(viewHolder);
        }
        return itemView;
    }

    /**
     * Bitmap-icon overload, used for journey rows whose icon is generated at run time.
     */
    private void customizeItemView(final BookmarkItemViewHolder itemViewHolder, final Bitmap icon,
            final String name, final String subtitle) {
        if (Log.V) {
            Log.v(TAG, "customizeItemView()");
        }
        customizeItemView(itemViewHolder, name, subtitle);
        itemViewHolder.iconImageView.setImageBitmap(icon);
    }

    /**
     * Drawable-icon overload, used for stop point rows.
     */
    private void customizeItemView(final BookmarkItemViewHolder itemViewHolder,
            final Drawable icon, final String name, final String subtitle) {
        if (Log.V) {
            Log.v(TAG, "customizeItemView()");
        }
        customizeItemView(itemViewHolder, name, subtitle);
        itemViewHolder.iconImageView.setImageDrawable(icon);
    }

    /**
     * The subtitle's visibility is set on every bind, because a recycled view may carry the hidden
     * state of an earlier row.
     */
    private void customizeItemView(final BookmarkItemViewHolder itemViewHolder, final String name,
            final String subtitle) {
        if (Log.V) {
            Log.v(TAG, "customizeItemView()");
        }
        itemViewHolder.nameTextView.setText(name);

        if (subtitle == null || subtitle.equals("")) {
            itemViewHolder.subTitleTextView.setVisibility(View.GONE);
        } else {
            itemViewHolder.subTitleTextView.setVisibility(View.VISIBLE);
            itemViewHolder.subTitleTextView.setText(subtitle);
        }
    }

    /**
     * The title is the stop name, followed by the stop point indicator in parentheses when
     * indicators are enabled in the configuration and the indicator is non-void; for example, name
     * "Market" with indicator "C" gives "Market (C)". The towards text, if any, becomes the
     * subtitle.
     */
    protected View getStopPointView(final int stopPointIndex, View convertView,
            final ViewGroup parent) {
        if (Log.V) {
            Log.v(TAG, "getStopPointView()");
        }
        UraStopInformationResponse item =
                manager.getStopPoints().get(stopPointIndex);

        boolean hasTowards = StringUtils.isNonVoid(item.getTowards());
        boolean hasStopPointIndicator =
                Configuration.getConfiguration().getAppearance().isStopPointIndicatorsEnabled() &&
                        StringUtils.isNonVoid(item.getStopPointIndicator());

        String name = item.getStopPointName();
        if(hasStopPointIndicator) {
            name += " (" + item.getStopPointIndicator() + ")";
        }

        String subtitle = null;
        if (hasTowards == true) {
            subtitle = item.getTowards();
        }

        View itemView = fetchReusableItemView(convertView, parent);
        customizeItemView((BookmarkItemViewHolder) itemView.getTag(),
                LocationAvatarIconFactory.getStopAvatarDrawable(getActivity()), name,
                subtitle);
        return itemView;
    }

    protected View getJourneyView(final int journeyIndex, View convertView, final ViewGroup parent) {
        if (Log.V) {
            Log.v(TAG, "getJourneyView()");
        }
        JourneyBookmark item =
                manager.getJourneys().get(journeyIndex);

        // The route icon is rebuilt on every bind by colouring the mask drawable with the primary
        // branding colour.
        int primaryBrandingColor =
                getResources().getColor(R.color.primary_branding_color);
        Bitmap routeIcon =
                ColorizeIconFactory.createIconFromColorWithMask(getActivity().getApplicationContext(),
                        primaryBrandingColor, R.drawable.route_list_active_icon_colorable);
        // The active journey is marked by rotating its icon 90 degrees clockwise; the null check
        // avoids calling equals when no journey is active.
        if (JourneyUpdateServiceFacade.getFacade().getActiveJourneyUuid() != null
                && JourneyUpdateServiceFacade.getFacade().getActiveJourneyUuid()
                .equals(item.getUuid())) {
            Matrix matrix = new Matrix();
            matrix.postRotate(NINETY_DEGREES_CLOCK_WISE);
            routeIcon =
                    Bitmap.createBitmap(routeIcon, 0, 0, routeIcon.getWidth(), routeIcon.getHeight(),
                            matrix, true);
        }

        // The subtitle pairs "<short start date>, <start time>" with the end time; the end time
        // gets the day-difference text in parentheses whenever that text is non-empty.
        String dayDifference = TimeConversionUtils.getDayDifferenceAsString(getActivity(),
                item.journey.getStartTimeInUnixEpochMillis(),
                item.journey.getEndTimeInUnixEpochMillis());
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(item.journey.getStartTimeInUnixEpochMillis());
        String timeTextReadyString =
                TimeConversionUtils.convertDateToStringShort(getActivity(), startTime, getResources()
                        .getString(R.string.date_today))
                        + ", "
                        + TimeConversionUtils.convertTimeInMillisToString(getActivity(), (item.journey
                        .getStartTimeInUnixEpochMillis()));
        String endTime =
                TimeConversionUtils.convertTimeInMillisToString(getActivity(),
                        (item.journey.getEndTimeInUnixEpochMillis()));
        if (dayDifference.isEmpty() == false) {
            endTime += " (" + dayDifference + ")";
        }

        String title =
                getResources().getString(R.string.bookmark_journey_title_format,
                        item.journey.getStartLocation().getDescription(), item.journey.getEndLocation()
                                .getDescription());
        String subtitle =
                getResources().getString(R.string.bookmark_journey_times_format, timeTextReadyString,
                        endTime);

        // Journey rows share the plain bookmark item layout with stop points.
        View itemView = fetchReusableItemView(convertView, parent);
        customizeItemView((BookmarkItemViewHolder) itemView.getTag(), routeIcon, title, subtitle);
        return itemView;
    }

    /**
     * Search preset rows use the two-line layout, with start and destination on separate lines.
     */
    private View getJourneySearchPresetView(final int journeySearchPresetIndex, View convertView, final ViewGroup parent) {
        if (Log.V) {
            Log.v(TAG, "getJourneySearchPresetView() " + journeySearchPresetIndex);
        }
        JourneySearchPreset preset = manager.getJourneySearchPresets().get(journeySearchPresetIndex);

        int colorInt = ContextCompat.getColor(getContext(), R.color.primary_branding_color);
        Bitmap icon = ColorizeIconFactory.createIconFromColorWithMask(getActivity().getApplicationContext(),
                colorInt, R.drawable.ic_journey_search_setting_list_item);

        View itemView = fetchReusableJourneyItemView(convertView, parent);
        JourneyBookmarkItemViewHolder viewHolder =
                (JourneyBookmarkItemViewHolder) itemView.getTag();

        // A MyLocation endpoint is shown as the localized "current location" string instead of its
        // description.
        String startText = preset.getStart() instanceof MyLocation ? getString(R.string.current_location) : preset.getStart().getDescription();
        String destinationText = preset.getDestination() instanceof MyLocation ? getString(R.string.current_location) : preset.getDestination().getDescription();
        viewHolder.startLocationTextView.setText(startText);
        viewHolder.destinationLocationTextView.setText(destinationText);
        viewHolder.iconImageView.setImageBitmap(icon);
        return itemView;
    }

    /**
     * Reuses the footer layout but hides its progress bar and retry button, so only the empty-list
     * text shows; each child is looked up and null-checked before use.
     */
    protected View getFooterView(View convertView, final ViewGroup parent) {
        View layout;
        if (convertView == null) {
            layout =
                    getActivity().getLayoutInflater().inflate(R.layout.list_footer, parent, false);
        } else {
            layout = convertView;
        }

        if (layout == null) {
            if (Log.E) {
                Log.e(TAG, "getFooterView() - The given LinearLayout is null.");
            }
            layout = null;
        } else {
            ProgressBar itemProgressBar =
                    (ProgressBar) layout.findViewById(R.id.statusProgressBar);
            if (itemProgressBar != null) {
                itemProgressBar.setVisibility(View.GONE);
            }

            final TextView itemTextView = (TextView) layout.findViewById(R.id.statusTextView);
            if (itemTextView != null) {
                final boolean isRoutingBuild = "base".equals("routing") || "base".equals("navigation");
                final int footerResource = isRoutingBuild ? R.string.no_bookmarks_routing_footer : R.string.no_bookmarks_footer;
                itemTextView.setText(footerResource);
            }

            Button itemButton = (Button) layout.findViewById(R.id.retryButton);
            if (itemButton != null) {
                itemButton.setVisibility(View.GONE);
            }
        }

        return layout;
    }

    /**
     * Opens the tapped stop point or journey in its own activity, or hands a search preset to the
     * host activity; a position outside every section resolves to -1 in all three helpers and does
     * nothing.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
        if (Log.D) {
            Log.d(TAG, "onItemClick() - position: " + position);
        }
        int stopPointIndex = stopPointIndex(position);
        int journeyIndex = journeyIndex(position);
        int journeySearchPresetIndex = journeySearchPresetIndex(position);

        if (stopPointIndex != -1) {

            final UraStopInformationResponse uraStopInformationResponse = manager.getStopPoints().get(stopPointIndex);
            final Intent intent = new Intent(getActivity(), StopPointActivity.class);
            // Passes the stop's identifiers and display fields through StopPointActivity's own
            // extras builder.
            final Bundle bundle = StopPointActivity.newIntentExtras(
                    uraStopInformationResponse.getStopId(),
                    uraStopInformationResponse.getStopPointName(),
                    uraStopInformationResponse.getStopPointType(),
                    uraStopInformationResponse.getTowards(),
                    uraStopInformationResponse.getStopPointIndicator());
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (journeyIndex != -1) {
            final JourneyWrapper journey =
                    manager.getJourneys().get(journeyIndex).journey;
            final Intent intent = new Intent(getActivity(), JourneyDetailsActivity.class);
            final Bundle bundle = JourneyDetailsActivity.newIntentExtras(journey, true);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if(journeySearchPresetIndex != -1) {
            JourneySearchPreset preset = manager.getJourneySearchPresets().get(journeySearchPresetIndex);
            if (preset != null) {
                parentActivity.onJourneySearchPresetSelected(preset);
            } else {
                if (Log.E) {
                    Log.e(TAG, "onItemClick() - The JourneySearchPreset at index " +
                            journeySearchPresetIndex + " is null.");
                }
            }
        }
        // Single choice mode checks the tapped row; unchecking it keeps an ordinary tap from
        // leaving a highlighted row.
        listView.setItemChecked(position, false);
    }

    /**
     * While a CAB is open this returns false, so the long press is not consumed; otherwise it
     * opens the CAB on this row.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        if (cabMode != null) {
            return false;
        }

        startCabMode(position);
        return true;
    }

    /**
     * Highlights the row and swaps the click listener, so a tap while the CAB is open only moves
     * the selection instead of opening the bookmark. The host must be an ActionBarActivity, and
     * this fragment is the action mode callback.
     */
    private void startCabMode(final int position) {
        if (Log.D) {
            Log.d(TAG, "startCabMode() - " + position);
        }
        selectedPosition = position;
        listView.setItemChecked(selectedPosition, true);
        listView.setOnItemClickListener(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                    final View view, final int pos, final long id) {
                selectedPosition = pos;
            }
        });

        // isCabActive is set once the mode has been requested, so onSaveInstanceState and onResume
        // can carry the CAB across recreation.
        cabMode = ((ActionBarActivity) getActivity()).startSupportActionMode(this);
        isCabActive = true;
    }

    /**
     * Inflates the cab_bookmarks menu; returning true lets the mode be shown.
     */
    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        MenuInflater menuInflater = mode.getMenuInflater();
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.cab_bookmarks, menu);
        }

        return true;
    }

    /**
     * Returning false tells the action mode that the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        return false;
    }

    /**
     * Sort works on whole sections and ignores the selection; move and delete act on
     * selectedPosition. Unknown menu ids return false.
     */
    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem menuItem) {
        boolean handled = true;

        if (menuItem.getItemId() == R.id.menu_sort) {
            if (Log.D) {
                Log.d(TAG, "Sort was pressed for selected item " + selectedPosition);
            }
            // Journeys are not sorted; only stop points and search presets are reordered.
            sortStopPoints();
            sortJourneySearchPresets();
        } else if (menuItem.getItemId() == R.id.menu_up) {
            if (Log.D) {
                Log.d(TAG, "Move up was pressed for selected item " + selectedPosition);
            }
            moveUpBookmark();
        } else if (menuItem.getItemId() == R.id.menu_down) {
            if (Log.D) {
                Log.d(TAG, "Move down was pressed for selected item " + selectedPosition);
            }
            moveDownBookmark();
        } else if (menuItem.getItemId() == R.id.menu_delete) {
            if (Log.D) {
                Log.d(TAG, "Delete was pressed for selected item " + selectedPosition);
            }
            deleteBookmark();
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Runs whenever the CAB closes, including through disableCab; it undoes startCabMode by
     * unchecking the row, clearing the selection and putting this fragment back as click listener.
     */
    public void onDestroyActionMode(final ActionMode mode) {
        cabMode = null;
        listView.setItemChecked(selectedPosition, false);
        selectedPosition = -1;
        listView.setOnItemClickListener(this);
        isCabActive = false;
    }

    /**
     * No refresh here; this fragment's own stop point edits call notifyDataSetChanged directly.
     */
    @Override
    public void onStopPointAdded(final int index,
            final UraStopInformationResponse uraStopInformationResponse) {
        // nop
    }

    @Override
    public void onStopPointRemoved(final int index,
            final UraStopInformationResponse uraStopInformationResponse) {
        // nop
    }

    /**
     * The refresh is posted to the handler rather than run on the calling thread.
     */
    @Override
    public void onJourneyAdded(final int index, final JourneyBookmark journeyBookmark) {
        guiThreadHandler.post(new Runnable() {
            public void run() {
                listViewAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onJourneyRemoved(final int index, final JourneyBookmark journeyBookmark) {
        guiThreadHandler.post(new Runnable() {
            public void run() {
                listViewAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onJourneyTimeDataModified(final int index, final JourneyBookmark journeyBookmark) {
        guiThreadHandler.post(new Runnable() {
            public void run() {
                listViewAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Overlaps are only logged; the list is not refreshed.
     */
    @Override
    public void onJourneyOverlaps(final JourneyBookmark journeyBookmark,
            final List<JourneyBookmark> overlappingJourneyBookmarks) {
        if (Log.V) {
            Log.v(TAG, "onJourneyOverlaps()");
        }
    }

    @Override
    public void onJourneySearchPresetAdded(int index, JourneySearchPreset preset) {
        if (Log.V) {
            Log.v(TAG, "onJourneySearchPresetAdded()");
        }
        guiThreadHandler.post(new Runnable() {
            public void run() {
                listViewAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onJourneySearchPresetRemoved(int index, JourneySearchPreset preset) {
        if (Log.V) {
            Log.v(TAG, "onJourneySearchPresetRemoved()");
        }
        guiThreadHandler.post(new Runnable() {
            public void run() {
                listViewAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Both service events refresh the whole list, so journey times and the rotated active-journey
     * icon are redrawn. The listener is registered for all uuids in onResume and removed in
     * onPause.
     */
    private final JourneyUpdateServiceFacade.OnJourneyUpdateListener journeyUpdateListener =
            new OnJourneyUpdateAdapter() {

                @Override
                public void onJourneyUpdate(final JourneyWrapper journey) {
                    if (Log.V) {
                        Log.v(TAG, "JourneyUpdateServiceFacade.onJourneyUpdate() - uuid: "
                                + journey.getUuid());
                    }

                    guiThreadHandler.post(new Runnable() {
                        public void run() {
                            listViewAdapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onChangeActiveJourney(final JourneyWrapper journey) {
                    if (Log.V) {
                        Log.v(TAG, "JourneyUpdateServiceFacade.onChangeActiveJourney() - uuid: "
                                + journey.getUuid());
                    }

                    guiThreadHandler.post(new Runnable() {
                        public void run() {
                            listViewAdapter.notifyDataSetChanged();
                        }
                    });
                }

            };

    /**
     * Copies the stop points, empties the manager by removing index 0 until none remain, sorts the
     * copy by name and then by towards (null treated as ""), and adds the items back in that
     * order. Collections.sort is stable, so fully equal entries keep their previous order. The
     * checked row stays at the same list position, which may now hold a different stop.
     */
    private void sortStopPoints() {
        List<UraStopInformationResponse> list =
                new ArrayList<>(manager.getStopPoints());
        while (manager.getStopPoints().size() != 0) {
            manager.removeStopPointAtIndex(0);
        }
        Collections.sort(list, new Comparator<UraStopInformationResponse>() {
            @Override
            public int compare(final UraStopInformationResponse resp1,
                    final UraStopInformationResponse resp2) {
                int diff = resp1.getStopPointName().compareTo(resp2.getStopPointName());
                if (diff == 0) {
                    // Entries have the same name -> compare by destination
                    String towards1 = resp1.getTowards() == null ? "" : resp1.getTowards();
                    String towards2 = resp2.getTowards() == null ? "" : resp2.getTowards();
                    diff = towards1.compareTo(towards2);
                }
                return diff;
            }
        });
        for (UraStopInformationResponse stopPoint : list) {
            manager.addStopPoint(stopPoint);
        }
        listViewAdapter.notifyDataSetChanged();
    }

    /**
     * Same remove, sort and re-add pattern for search presets, ordered by start description, then
     * by destination description. The sort uses getDescription even for MyLocation endpoints,
     * which the list displays as "current location".
     */
    private void sortJourneySearchPresets() {
        List<JourneySearchPreset> list =
                new ArrayList<>(manager.getJourneySearchPresets());
        while (manager.getJourneySearchPresets().size() != 0) {
            manager.removeJourneySearchPresetAtIndex(0);
        }
        Collections.sort(list, new Comparator<JourneySearchPreset>() {
            @Override
            public int compare(final JourneySearchPreset preset1,
                               final JourneySearchPreset preset2) {
                int diff = preset1.getStart().getDescription().compareTo(preset2.getStart().getDescription());
                if (diff == 0) {
                    // Entries have the same start -> compare by destination
                    diff = preset1.getDestination().getDescription().compareTo(preset2.getDestination().getDescription());
                }
                return diff;
            }
        });
        for (JourneySearchPreset preset : list) {
            manager.addJourneySearchPreset(preset);
        }
        listViewAdapter.notifyDataSetChanged();
    }

    /**
     * Resolves the selected list position to its section; at most one helper returns a value other
     * than -1, and with no selection (-1) all of them do, so nothing moves.
     */
    private void moveUpBookmark() {
        int stopPointIndex = stopPointIndex(selectedPosition);
        int journeyIndex = journeyIndex(selectedPosition);
        int journeySearchPresetIndex = journeySearchPresetIndex(selectedPosition);

        if (stopPointIndex != -1) {
            moveUpStopPoint(stopPointIndex);
        } else if (journeyIndex != -1) {
            moveUpJourney(journeyIndex);
        } else if (journeySearchPresetIndex != -1){
            moveUpJourneySearchPreset(journeySearchPresetIndex);
        }
    }

    /**
     * The first item of a section cannot move up. Otherwise the item moves one index up and the
     * check mark follows it; for example, the stop point at index 1 sits at position 3 and moves
     * to index 0 at position 2.
     */
    private void moveUpStopPoint(final int stopPointIndex) {
        if (stopPointIndex != 0) {
            manager.moveStopPoint(stopPointIndex, stopPointIndex - 1);
            listViewAdapter.notifyDataSetChanged();
            shiftSelectionUp();
        }
    }

    /**
     * Same rule as stop points; the row above is always a journey of the same section, so
     * shiftSelectionUp stays on an item row.
     */
    private void moveUpJourney(final int journeyIndex) {
        if (journeyIndex != 0) {
            manager.moveJourney(journeyIndex, journeyIndex - 1);
            listViewAdapter.notifyDataSetChanged();
            shiftSelectionUp();
        }
    }

    /**
     * Same rule for search presets within their own section.
     */
    private void moveUpJourneySearchPreset(final int journeySearchPresetIndex) {
        if (journeySearchPresetIndex != 0) {
            manager.moveJourneySearchPreset(journeySearchPresetIndex, journeySearchPresetIndex - 1);
            listViewAdapter.notifyDataSetChanged();
            shiftSelectionUp();
        }
    }


    /**
     * Mirrors moveUpBookmark for downward moves.
     */
    private void moveDownBookmark() {
        int stopPointIndex = stopPointIndex(selectedPosition);
        int journeyIndex = journeyIndex(selectedPosition);
        int journeySearchPresetIndex = journeySearchPresetIndex(selectedPosition);

        if (stopPointIndex != -1) {
            moveDownStopPoint(stopPointIndex);
        } else if (journeyIndex != -1) {
            moveDownJourney(journeyIndex);
        } else if (journeySearchPresetIndex != -1) {
            moveDownJourneySearchPreset(journeySearchPresetIndex);
        }
    }

    /**
     * The last item of a section cannot move down; a section with a single item never moves.
     */
    private void moveDownStopPoint(final int stopPointIndex) {
        if (stopPointIndex != manager.getStopPoints().size() - 1) {
            manager.moveStopPoint(stopPointIndex, stopPointIndex + 1);
            listViewAdapter.notifyDataSetChanged();
            shiftSelectionDown();
        }
    }

    private void moveDownJourney(final int journeyIndex) {
        if (journeyIndex != manager.getJourneys().size() - 1) {
            manager.moveJourney(journeyIndex, journeyIndex + 1);
            listViewAdapter.notifyDataSetChanged();
            shiftSelectionDown();
        }
    }

    private void moveDownJourneySearchPreset(final int journeySearchPresetIndex) {
        if (journeySearchPresetIndex != manager.getJourneySearchPresets().size() - 1) {
            manager.moveJourneySearchPreset(journeySearchPresetIndex, journeySearchPresetIndex + 1);
            listViewAdapter.notifyDataSetChanged();
            shiftSelectionDown();
        }
    }

    /**
     * After a delete the selection is cleared, but the CAB stays open until the user taps a new
     * row; it closes only when no bookmark of any kind remains.
     */
    private void deleteBookmark() {
        int stopPointIndex = stopPointIndex(selectedPosition);
        int journeyIndex = journeyIndex(selectedPosition);
        int journeySearchPresetIndex = journeySearchPresetIndex(selectedPosition);

        if (stopPointIndex != -1) {
            deleteStopPoint(stopPointIndex);
        } else if (journeyIndex != -1) {
            deleteJourney(journeyIndex);
        } else if (journeySearchPresetIndex != -1){
            deleteJourneySearchPreset(journeySearchPresetIndex);
        }

        boolean isEmpty = manager.getStopPoints().size() == 0 && manager.getJourneys().size() == 0 && manager.getJourneySearchPresets().size() == 0;
        if (isEmpty) {
            disableCab();
        }
    }

    private void deleteStopPoint(final int stopPointIndex) {
        manager.removeStopPointAtIndex(stopPointIndex);
        listViewAdapter.notifyDataSetChanged();
        clearSelection();
    }

    /**
     * The journey is removed by its uuid, which is read from the bookmark at the selected index
     * first.
     */
    private void deleteJourney(final int journeyIndex) {
        final JourneyBookmark journey =
                manager.getJourneys().get(journeyIndex);
        final String journeyUuid = journey.getUuid();
        if (currentActiveJourneyIndex == journeyIndex) {
            currentActiveJourneyIndex = -1;
        }
        manager.removeJourney(journeyUuid);
        listViewAdapter.notifyDataSetChanged();
        clearSelection();
    }

    private void deleteJourneySearchPreset(final int journeySearchPresetIndex) {
        manager.removeJourneySearchPresetAtIndex(journeySearchPresetIndex);
        listViewAdapter.notifyDataSetChanged();
        clearSelection();
    }

    /**
     * Stop points start at position 2; for example, with 3 stop points, positions 2..4 map to
     * indexes 0..2. Position 1 passes the range check but yields 1-2 = -1, which doubles as "not a
     * stop point" for the header.
     */
    private int stopPointIndex(final int position) {
        // Position 0 is the top margin and position 1 the stop point header.
        return (manager.getStopPoints().size() > 0 && position > 0 && position <= manager
                .getStopPoints().size() + 1) ? position - 2 : -1;
    }

    /**
     * Position of the journey header: the spacer, plus the stop point header and items when there
     * are any; for example, 3 stop points give 1 + 4 = 5, and no stop points give 1.
     */
    private int journeyOffset() {
        return manager.getStopPoints().size() > 0 ? 1 + (manager.getStopPoints().size() + 1) : 1;
    }

    /**
     * Journeys occupy the positions right after their header; for example, offset 5 with 2
     * journeys maps positions 6 and 7 to indexes 0 and 1. With no journeys the range is empty, so
     * every position yields -1.
     */
    private int journeyIndex(final int position) {
        int journeyOffset = journeyOffset();
        return (position > journeyOffset && position <= journeyOffset
                + manager.getJourneys().size()) ? (position - journeyOffset - 1) : -1;
    }

    /**
     * Position of the search preset header: the journey offset plus the journey header and items
     * when there are journeys, otherwise equal to journeyOffset; for example, offset 5 with 2
     * journeys gives 8.
     */
    private int journeySearchPresetOffset() {
        int journeyOffset = journeyOffset();
        return manager.getJourneys().size() > 0 ? journeyOffset + (manager.getJourneys().size()+1) : journeyOffset;
    }

    /**
     * Same pattern as journeyIndex; for example, offset 8 with 3 presets maps positions 9..11 to
     * indexes 0..2.
     */
    private int journeySearchPresetIndex(final int position) {
        int journeySearchPresetOffset = journeySearchPresetOffset();
        return (position > journeySearchPresetOffset && position <= journeySearchPresetOffset
                + manager.getJourneySearchPresets().size() ? (position - journeySearchPresetOffset - 1) : -1);
    }

    /**
     * Moves the check mark along with the item; it is called only after a move inside a section,
     * so the new position is still an item row.
     */
    private void shiftSelectionUp() {
        listView.setItemChecked(selectedPosition, false);
        selectedPosition--;
        listView.setItemChecked(selectedPosition, true);
    }

    private void shiftSelectionDown() {
        listView.setItemChecked(selectedPosition, false);
        selectedPosition++;
        listView.setItemChecked(selectedPosition, true);
    }

    /**
     * Leaves the CAB open with no selection; the CAB's click listener stores a new position on the
     * next tap.
     */
    private void clearSelection() {
        listView.setItemChecked(selectedPosition, false);
        selectedPosition = -1;
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which resets the selection state; it does
     * nothing when no CAB is open.
     */
    public void disableCab() {
        if (cabMode != null) {
            cabMode.finish();
        }
    }

    /**
     * Caches the child views of list_item_bookmark in the view's tag, so rebinding a recycled row
     * skips findViewById.
     */
    private static class BookmarkItemViewHolder {
        ImageView iconImageView = null;

        TextView nameTextView = null;

        TextView subTitleTextView = null;

    }

    /**
     * Same caching for list_item_two_lines, used by search preset rows.
     */
    private static class JourneyBookmarkItemViewHolder {
        ImageView iconImageView = null;

        TextView startLocationTextView = null;

        TextView destinationLocationTextView = null;

    }

    /**
     * The host activity must implement this; onAttach enforces it.
     */
    public interface OnJourneySearchPresetSelectedListener {

        void onJourneySearchPresetSelected(final JourneySearchPreset journeySearchPreset);
    }

}
