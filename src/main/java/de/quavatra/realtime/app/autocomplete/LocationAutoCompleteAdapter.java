/*
 * Supplies rows for a location autocomplete field and filters them as the user types. The filter
 * runs getLocationsForString on Filter's worker thread. That method asks the remote Ura3AppClient
 * first, falls back to a local static-data query, shows bookmarked stops for empty input, and
 * starts FetchAddressIntentService for address matches. Results arrive on two paths, the filter's
 * publishResults and the AddressResultReceiver, and each replaces its own list (uraResultList or
 * addressResultList) and then merges it with the latest copy of the other into resultList. Special
 * rows are inserted as null entries at the front: "current location" at index 0 when enabled, then
 * "select from map" when Play Services are available. getItem and bindViewHolder map indices the
 * same way.
 */
package de.quavatra.realtime.app.autocomplete;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSyncUra3StopPointWrapper;
import de.quavatra.realtime.app.drawable.LocationIconFactory;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.service.FetchAddressIntentService;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.LocationResults;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.util.AddressUtils;
import de.quavatra.realtime.app.util.LocationTextUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PlayServicesChecker;
import de.quavatra.realtime.app.util.Ura3AppClient;
import de.quavatra.realtime.app.util.Ura3AppLocationSearchQuery;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

public class LocationAutoCompleteAdapter extends BaseAdapter implements Filterable {
    public static final String TAG = LocationAutoCompleteAdapter.class.getName();
    private final Context context;
    private final StaticMapDataFacadeSyncUra3StopPointWrapper dataFacade;
    /**
     * Rows currently shown, merged from URA and address results; it may start with one or two null
     * entries for the special rows.
     */
    public List<Location> resultList = new ArrayList<Location>();
    private LocationFilter locationFilter;
    private Ura3AppClient client;
    /**
     * Last result list from the filter, kept so that address results arriving later can be merged
     * with it.
     */
    private List<Location> uraResultList = new ArrayList<Location>();
    /**
     * Last address list from the intent service, kept so that later filter results can be merged
     * with it.
     */
    private List<Location> addressResultList = new ArrayList<Location>();
    /**
     * When true, row 0 is the "current location" item and the map item moves to row 1.
     */
    private boolean hasCurrentLocation = false;
    private boolean isPlayServicesAvailable = false;
    private final AddressResultReceiver resultReceiver;

    public LocationAutoCompleteAdapter(Context context, boolean isHasCurrentLocation) {
        if (Log.D) Log.d(TAG, "new LocationAutoCompleteAdapter()");

        this.context = context;
        this.dataFacade = new StaticMapDataFacadeSyncUra3StopPointWrapper(this.context);
        setHasCurrentLocation(isHasCurrentLocation);
        checkPlayServices();
        // The Handler is bound to the thread that builds the adapter, so onReceiveResult is posted
        // back to that thread.
        resultReceiver = new AddressResultReceiver(new Handler());
    }

    protected void checkPlayServices() {
        if (Log.D) Log.d(TAG, "checkPlayServices()");

        // This check only ever switches the flag on; turning it off is left to
        // setPlayServicesAvailable.
        boolean isPlayServicesAvailable = PlayServicesChecker.getInstance().isPlayServicesAvailable(context);
        if (isPlayServicesAvailable) {
            setPlayServicesAvailable(true);
        }
    }

    public int getCount() {
        if (Log.V) Log.v(TAG, "getCount()");

        return resultList.size();
    }

    public Object getItem(int index) {
        if (Log.V) Log.v(TAG, "getItem() - index=" + index);

        // Special-row mapping: with current location, row 0 is my location and row 1 is the map
        // item; without it, row 0 is the map item. For example, with both enabled, index 1 returns
        // the "select from map" text.
        if (isPlayServicesAvailable() && ((!isHasCurrentLocation() && index == 0) || (isHasCurrentLocation() && index == 1))) {
            return context.getString(R.string.select_from_map);
        } else if (isHasCurrentLocation() && (index == 0) && resultList.get(index) == null) {
            return "";
        } else
            return resultList.get(index);
    }

    public long getItemId(int position) {
        if (Log.V) Log.v(TAG, "getItemId() - index=" + position);

        return position;
    }

    /**
     * The view holder design pattern prevents redundant calls to findViewById(int),
     * so instead of retrieving the components with through inflated xml on every
     * execution, these calls are only made once, and the objects stored for future
     * lookup on convertView.
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        if (Log.V) Log.v(TAG, "getView() - index=" + index);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View listItemView;
        // A new row is inflated only when there is no recycled view; the holder stored in its tag
        // is reused afterwards.
        if (convertView == null) {
            listItemView = inflater.inflate(R.layout.list_item_location, parent, false);
            listItemView.setTag(R.id.list_item_location_holder_tag, new ViewHolder(listItemView));
        } else {
            listItemView = convertView;
        }
        ViewHolder viewHolder = (ViewHolder) listItemView.getTag(R.id.list_item_location_holder_tag);
        bindViewHolder(viewHolder, index);
        return viewHolder.root;
    }

    private void bindViewHolder(ViewHolder viewHolder, int index) {
        if (Log.V) Log.v(TAG, "bindViewHolder()");

        boolean isMyLocation = false, isGoogleMaps = false;
        // Colour and subtitle are reset on every bind because a recycled view may still carry the
        // state of a special row or a row with a subtitle.
        viewHolder.locationNameTextView.setTextColor(Color.BLACK);
        viewHolder.locationSubtitleTextView.setVisibility(View.GONE);

        if (isHasCurrentLocation() && index == 0) {
            isMyLocation = true;
        }

        if (isPlayServicesAvailable()) {
            if ((isHasCurrentLocation() && index == 1) || (!isHasCurrentLocation() && index == 0)) {
                isGoogleMaps = true;
            }
        }

        if (isMyLocation) {
            bindMyLocationViewHolder(viewHolder);
        } else if (isGoogleMaps) {
            bindSelectFromMapViewHolder(viewHolder);
        } else if (resultList.get(index) != null) {
            bindLocationViewHolder(viewHolder, index);
        }
    }

    private void bindMyLocationViewHolder(ViewHolder viewHolder) {
        if (Log.V) Log.v(TAG, "bindMyLocationViewHolder()");

        viewHolder.locationNameTextView.setText(R.string.current_location);
        viewHolder.locationNameTextView.setTextColor(
                context.getResources().getColor(R.color.current_location_color));
        viewHolder.locationTypeImageView.setImageResource(
                R.drawable.locate_text_view);
    }

    private void bindSelectFromMapViewHolder(ViewHolder viewHolder) {
        if (Log.V) Log.v(TAG, "bindSelectFromMapViewHolder()");

        viewHolder.locationNameTextView.setText(R.string.select_from_map);
        viewHolder.locationNameTextView.setTextColor(
                context.getResources().getColor(R.color.current_location_color));
        viewHolder.locationTypeImageView.setImageResource(
                R.drawable.ic_action_place);
    }

    private void bindLocationViewHolder(ViewHolder viewHolder, int index) {
        if (Log.V) Log.v(TAG, "bindLocationViewHolder()");

        Drawable locationTypeIcon = LocationIconFactory.getIconDrawableForLocation(resultList.get(index), context);
        String description = LocationTextUtils.getDescriptionText(resultList.get(index));
        String towards = LocationTextUtils.getTowardsText(context, resultList.get(index));
        viewHolder.locationNameTextView.setText(description);
        // The subtitle is made visible only when there is a "towards" text; otherwise it stays
        // hidden from the reset.
        if (towards != null) {
            viewHolder.locationSubtitleTextView.setVisibility(View.VISIBLE);
            viewHolder.locationSubtitleTextView.setText(towards);
        }
        viewHolder.locationTypeImageView.setImageDrawable(locationTypeIcon);
    }

    static class ViewHolder {
        final View root;
        final TextView locationNameTextView;
        final TextView locationSubtitleTextView;
        final ImageView locationTypeImageView;

        ViewHolder(View root) {
            this.root = root;
            locationNameTextView = (TextView) root.findViewById(R.id.locationNameTextView);
            locationSubtitleTextView = (TextView) root.findViewById(R.id.locationSubtitleTextView);
            locationTypeImageView = (ImageView) root.findViewById(R.id.locationTypeImageView);
        }
    }

    public Filter getFilter() {
        if (locationFilter == null) {
            locationFilter = new LocationFilter();
        }
        return locationFilter;
    }

    protected List<Location> getLocationsForString(CharSequence constraint) {
        /* get locations for a given search string and prepend the special items (if applicable) */
        List<Location> resultList = new ArrayList<>();

        // The remote URA query is tried first; a null result, for example when the query yields
        // nothing usable, falls back to the local static database.
        if (!isConstraintVoid(constraint)) {
            LocationResults result = performQuery(constraint.toString());
            if (result != null) {
                resultList = result.getResultList();
            } else {
                resultList = performLocalQuery(constraint.toString());
            }
            // The address lookup runs in the service alongside this query; its results come back
            // later through AddressResultReceiver.
            if (Configuration.getConfiguration().getSearch().isAddressSearchEnabled()) {
                startReceiveAddressIntentService(constraint.toString());
            }
        }

        // For empty input the bookmarked stop points are shown, and the address service is started
        // with empty text. The receiver then replaces the address list with whatever the service
        // returns for it.
        if (isConstraintVoid(constraint) && resultList.isEmpty()) {
            /* no search text: use the stop points from the bookmarks */
            resultList.addAll(0, getStopPointsFromBookmarks());
            startReceiveAddressIntentService("");
        }

        // Order matters: the map placeholder goes in first and the my-location placeholder is then
        // inserted in front of it. For example, [A, B] becomes [null, A, B] and then [null, null,
        // A, B], matching the index mapping in getItem.
        if (isPlayServicesAvailable()) {
            /* add play services item at index 0 */
            resultList.add(0, null);
        }
        if (isHasCurrentLocation()) {
            /* add my location item at index 0 */
            resultList.add(0, null);
        }
        return resultList;
    }

    private boolean isConstraintVoid(CharSequence constraint) {
        // Null, empty text and text equal to the "current location" label are all treated as no
        // search text.
        return constraint == null
                || constraint.toString().isEmpty()
                || constraint.equals(context.getResources().getString(R.string.current_location));
    }

    protected LocationResults performQuery(String constraint) {
        if (Log.D) Log.d(TAG, "performQuery()");

        // The client is kept in a field so that stopQuery can stop the running query.
        client = new Ura3AppClient(this.context);
        int maxNumberOfLocationAutocompleteSearchResults = Configuration.getConfiguration().getSearch().getMaxNumberOfLocationAutocompleteSearchResults();
        Ura3AppLocationSearchQuery query = new Ura3AppLocationSearchQuery();
        query.setMaxNumberOfResults(maxNumberOfLocationAutocompleteSearchResults);
        query.setSearchText(constraint);
        client.setQuery(query, new Ura3AppClient.OnQueryListener() {
            @Override
            public void onReadyToStartQuery() {
            }
        });
        // Called from performFiltering, so this runs on Filter's worker thread rather than the UI
        // thread.
        LocationResults results = (LocationResults) client.startOneTimeQueryWithResults();
        return results;
    }

    protected List<Location> performLocalQuery(String constraint) {
        if (Log.D) Log.d(TAG, "performLocalQuery()");

        // Copied into an ArrayList so the placeholder inserts in getLocationsForString work on a
        // list that can grow.
        return new ArrayList<>(dataFacade.queryString(constraint, true));
    }

    protected void startReceiveAddressIntentService(String constraint) {
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        // The receiver travels with the intent, so the service can send its results back to this
        // adapter.
        intent.putExtra(FetchAddressIntentService.RECEIVER, resultReceiver);
        intent.putExtra(FetchAddressIntentService.LOCATION_NAME_DATA_EXTRA, constraint);
        context.startService(intent);
    }

    protected List<Location> getStopPointsFromBookmarks() {
        if (Log.V) Log.v(TAG, "getStopPointsFromBookmarks()");

        BookmarksManager bookmarksManager = BookmarksManager.getManager();
        List<UraStopInformationResponse> stopPoints = bookmarksManager.getStopPoints();
        // Each bookmarked stop is converted to a StopPoint location, keeping the bookmark order.
        List<Location> result = new ArrayList<>(stopPoints.size());
        for (UraStopInformationResponse stopPoint : stopPoints) {
            result.add(StopPoint.fromStopInfo(stopPoint));
        }
        return result;
    }

    public boolean isHasCurrentLocation() {
        return hasCurrentLocation;
    }

    public void setHasCurrentLocation(boolean hasCurrentLocation) {
        this.hasCurrentLocation = hasCurrentLocation;
    }

    public boolean isPlayServicesAvailable() {
        return isPlayServicesAvailable;
    }

    public void setPlayServicesAvailable(boolean isPlayServicesAvailable) {
        this.isPlayServicesAvailable = isPlayServicesAvailable;
    }

    public void stopQuery() {
        if (Log.D) Log.d(TAG, "stopQuery()");

        if (client != null && client.isQueryRunning()) {
            client.stopQuery();
        }
    }

    class LocationFilter extends Filter {

        private LocationFilter() {
        }

        protected FilterResults performFiltering(CharSequence constraint) {
            if (Log.D) Log.d(TAG, "performFiltering() - " + constraint);

            List<Location> locationForString = getLocationsForString(constraint);

            FilterResults filterResults = new FilterResults();
            // An empty list leaves count at 0, which makes publishResults invalidate the data
            // instead of replacing it.
            if (locationForString.size() > 0) {
                filterResults.values = locationForString;
                filterResults.count = locationForString.size();
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (Log.V) Log.v(TAG, "publishResults() - " + constraint);

            // Runs on the UI thread; the URA list is copied and merged with the most recent
            // address results.
            if (results != null && results.count > 0) {
                uraResultList = new ArrayList<>((ArrayList<Location>) results.values);
                AddressUtils addressUtils = AddressUtils.getInstance();
                resultList = addressUtils.mergeResultList(uraResultList, addressResultList);
                notifyDataSetChanged();
            } else {
                // With no results, resultList is left as it was and the view is told the data is
                // invalid.
                notifyDataSetInvalidated();
            }
        }
    }

    class AddressResultReceiver extends ResultReceiver {

        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // merge the addresses found by the intent service with the URA results
            List<Location> foundAddressList = (List) resultData.getSerializable(FetchAddressIntentService.RESULT_DATA_KEY);
            AddressUtils addressUtils = AddressUtils.getInstance();
            addressResultList.clear();
            if (foundAddressList != null) {
                addressResultList.addAll(foundAddressList);
            }

            resultList = addressUtils.mergeResultList(uraResultList, addressResultList);
            notifyDataSetChanged();
        }
    }
}
