package de.quavatra.realtime.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.os.ResultReceiver;

import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSyncUra3StopPointWrapper;
import de.quavatra.realtime.app.service.FetchAddressIntentService;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.LocationResults;
import de.quavatra.realtime.app.ura.response.data.SearchResults;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.AddressUtils;
import de.quavatra.realtime.app.util.GeocoderUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.Ura3AppClient;
import de.quavatra.realtime.app.util.Ura3AppClientListener;
import de.quavatra.realtime.app.util.Ura3AppLocationSearchQuery;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.locationsearchresults.LocationSearchAttributes;
import de.quavatra.realtime.app.viewmodel.locationsearchresults.LocationSearchResultsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that passes the User selected search terms (in a search box or a navigation query)
 * to a local stop search or a URA webservice, optionally combined with an address search.
 * The results are used to build a list
 * that is displayed in place of the fragment.
 * 
 */
public class SearchFragment
        extends ListFragment
        implements Ura3AppClientListener, LocationSearchResultsAdapter.OnListItemClickListener {

    /** Tag string for identification and logging purposes **/
    public static final String TAG = SearchFragment.class.getName();

    /** Key that allows to pass on an initial search string as an execution argument **/
    private static final String SEARCH_STRING_KEY = TAG + ".SEARCH_STRING_KEY";
    /** Key used to store/restore the search results in Fragment's state **/
    private static final String SEARCH_RESULTS_KEY = TAG + ".SEARCH_RESULTS_KEY";
    /**
     * Key under which isQueryFinished is saved and restored.
     */
    private static final String SEARCH_COMPLETED_KEY = TAG + ".SEARCH_COMPLETED_KEY";
    /**
     * List of results from the stop search merged with results from the
     * address search
     */
    private List<Location> results = new ArrayList<>();
    /**
     * URA and address results are kept apart, so whichever arrives later can be merged with the
     * other.
     */
    private List<Location> uraResults = new ArrayList<>();
    private List<Location> addressResults = new ArrayList<>();

    /**
     * Set once a local or URA query completes. It is saved in the state, so a recreated fragment
     * does not search again.
     */
    private boolean isQueryFinished = false;

    /** Allows to communicate an initial search string **/
    private String queryString = null;

    public interface OnLocationItemSelectedListener {
        void onItemSelected(Location location);
    }
    /** Helps to communicate item selection in search result list **/
    private OnLocationItemSelectedListener parentActivity;
    private LocationSearchResultsAdapter listViewAdapter;

    /** Wrapper on StaticMapDataFacade to which queryString is forwarded **/
    private StaticMapDataFacadeSyncUra3StopPointWrapper dataFacade;

    /**
     * Called when a new fragment instance is being created.
     * 
     * @param queryString search string to be queried or null
     * 
     * @return fragment instance associated with queryString
     */
    public static SearchFragment newInstance(String queryString) {
        if (Log.D) Log.d(TAG, "new newInstance(queryString)");
        SearchFragment f = new SearchFragment();

        Bundle args = new Bundle();
        // queryString may be null. In that case onResume never starts a search.
        args.putString(SEARCH_STRING_KEY, queryString);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.D) Log.d(TAG, "onCreate()");

        // If the Fragment configuration was not restored, use
        // the Fragment's arguments to set the configuration we start from.
        if (savedInstanceState == null && getArguments() != null)
            readArguments();
        else if (savedInstanceState != null) // Restore completed queries, so the user does not have to wait again.
            restoreInstanceState(savedInstanceState);

        dataFacade = new StaticMapDataFacadeSyncUra3StopPointWrapper(getActivity());
        // The adapter gets the current results list. Later reassignments of results reach it only
        // through updateAdapter.
        LocationSearchAttributes locationSearchAttributes = new LocationSearchAttributes(
                queryString,
                isQueryFinished,
                this.results);

        listViewAdapter = new LocationSearchResultsAdapter(getActivity(), locationSearchAttributes);
        setListAdapter(listViewAdapter);
        listViewAdapter.setListener(this);

        // The receiver must exist before startReceiveAddressIntentService runs. Its Handler
        // delivers results on the thread that created it.
        resultReceiver = new AddressResultReceiver(new Handler());
    }


    /**
     * Read configuration from Fragment's arguments. Arguments must have
     * been set during Fragment construction.
     */
    private void readArguments() {
        if (Log.D) Log.d(TAG, "readArguments()");

        // Read search string from Fragment's arguments
        if (getArguments().containsKey(SEARCH_STRING_KEY))
            queryString = getArguments().getString(SEARCH_STRING_KEY);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (Log.D) Log.d(TAG, "onSaveInstanceState()");
        savedInstanceState.putString(SEARCH_STRING_KEY, queryString);
        savedInstanceState.putBoolean(SEARCH_COMPLETED_KEY, isQueryFinished);
        // The cast requires results to be an ArrayList. This holds for every list assigned to it
        // that this class creates itself.
        savedInstanceState.putSerializable(SEARCH_RESULTS_KEY, (ArrayList<Location>) results);
    }


    /**
     * Restore Fragment configuration after asynchronous query completed. 
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        if (Log.D) Log.d(TAG, "onRestoreInstanceState()");

        queryString = savedInstanceState.getString(SEARCH_STRING_KEY);
        isQueryFinished = savedInstanceState.getBoolean(SEARCH_COMPLETED_KEY);
        results = (ArrayList<Location>) savedInstanceState
                .getSerializable(SEARCH_RESULTS_KEY);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity must implement OnLocationItemSelectedListener, otherwise attaching
            // fails.
            parentActivity = (OnLocationItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnJourneySearchPresetSelected");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // A search starts only while no query has finished and queryString is non-empty. This
        // skips the search after a restored, completed query.
        if (Log.D) Log.d(TAG, "onResume()");

        // If query has not been performed yet, and queryString is non-void,
        // perform the query
        if (!isQueryFinished && StringUtils.isNonVoid(queryString))
            startSearch();

        listViewAdapter.setListener(this);

        // Disable list divider
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }


    @Override
    public void onPause() {
        if (Log.D) Log.d(TAG, "onPause()");
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the listener so clicks no longer reach this fragment once its view is gone.
        listViewAdapter.setListener(null);
    }


    private void startSearch() {
        if (Log.D) Log.d(TAG, "startSearch() - queryString: " + queryString);

        // Earlier results, including restored ones, are dropped before a new search.
        results.clear();
        String searchConfiguration = "base";

        // The "base" configuration searches the local stop data only
        if ("base".equals(searchConfiguration))
            performLocalQuery();
        else
            performQuery();

        // If enabled, the address search runs in a service in parallel. Its results are merged in
        // when AddressResultReceiver gets them.
        if(Configuration.getConfiguration().getSearch().isAddressSearchEnabled()) {
            startReceiveAddressIntentService(queryString);
        }
    }


    /**
     * Performs a URA location search query for queryString.
     */
    private void performQuery() {
        if (Log.D) Log.d(TAG, "performQuery()");

        final Ura3AppClient client = new Ura3AppClient(getActivity());

        Ura3AppLocationSearchQuery query = new Ura3AppLocationSearchQuery();
        query.setMaxNumberOfResults(Configuration.getConfiguration()
                .getSearch().getMaxNumberOfLocationSearchResults());
        query.setSearchText(queryString);

        client.setListener(this);

        client.setQuery(query, new Ura3AppClient.OnQueryListener() {
            @Override
            public void onReadyToStartQuery() {
                client.startOneTimeQuery();
            }
        });
    }


    @Override
    public void onItemClick(int position) {
        if (Log.D) Log.d(TAG, "onItemClick() - position: " + position);
        // A position at or beyond results.size() passes null, so the listener must accept null.
        if (position < results.size())
            parentActivity.onItemSelected(results.get(position));
        else
            parentActivity.onItemSelected(null);
    }


    @Override
    public void onBeginQuery() {
	    if (Log.V) Log.v(TAG, "onBeginQuery()");
    }


    @Override
    public void onReceiveUraResponse(UraResponseEntity data) {
        if (Log.V) Log.v(TAG, "onReceiveUraResponse()");

        // Other response types leave uraResults unchanged. A matching response replaces the
        // earlier URA results rather than adding to them.
        if (data instanceof SearchResults) {
            uraResults = new ArrayList<>();
            uraResults.addAll(((LocationResults)data).getResultList());
        }
    }


    @Override
    public void onReceiveEmptyUraResponse() {
	    if (Log.V) Log.v(TAG, "onReceiveEmptyUraResponse()");
    }


    @Override
    public void onFinishProcessingUraQuery() {
	    if (Log.V) Log.v(TAG, "onFinishProcessingUraQuery()");
	    isQueryFinished = true;

        // Merges the URA results with any address results received so far. The new list reaches
        // the adapter through updateAdapter.
        results = AddressUtils.getInstance().mergeResultList(uraResults, addressResults);
        listViewAdapter.notifyDataSetChanged();

        updateAdapter();
    }


    private void updateAdapter() {
        if (Log.V) Log.v(TAG, "updateAdapter()");

        LocationSearchAttributes locationSearchAttributes = new LocationSearchAttributes(
                queryString,
                isQueryFinished,
                results);

        listViewAdapter.setLocationSearchAttributes(locationSearchAttributes);
    }


    @Override
    public void onFailWithoutUraServer() {
	    if (Log.V) Log.v(TAG, "onFailWithoutUraServer()");
	    // Any URA failure falls back to the local stop search. The same holds for the three
	    // handlers below.
	    performLocalQuery();
    }


    @Override
    public void onFailWithoutInternetConnection() {
	    if (Log.V) Log.v(TAG, "onFailWithoutInternetConnection()");
	    performLocalQuery();
    }


    @Override
    public void onFailWithUnknownException(Exception e) {
	    if (Log.V) Log.v(TAG, "onFailWithUnknownException()");
	    performLocalQuery();
    }


    @Override
    public void onFailGettingResponse() {
	    if (Log.V) Log.v(TAG, "onFailGettingResponse()");
	    performLocalQuery();
    }


    private void performLocalQuery() {
        if (Log.D) Log.d(TAG, "performLocalQuery()");

        // Local stop results are appended to results, which startSearch cleared beforehand.
        ArrayList<StopPoint> dataFacadeResults = dataFacade.queryString(queryString, false);
        uraResults = new ArrayList<Location>(dataFacadeResults);
        results.addAll(dataFacadeResults);
        isQueryFinished = true;

        updateAdapter();
    }


    protected void startReceiveAddressIntentService(String locationNameDataExtra) {
        Intent intent = new Intent(getContext(), FetchAddressIntentService.class);
        // The service reports back through resultReceiver, which is created in onCreate.
        intent.putExtra(FetchAddressIntentService.RECEIVER, resultReceiver);
        intent.putExtra(
                FetchAddressIntentService.LOCATION_NAME_DATA_EXTRA,
                locationNameDataExtra);

        // Requires an attached fragment, since getContext() is used without a null check.
        getContext().startService(intent);
    }


    private AddressResultReceiver resultReceiver;

    class AddressResultReceiver extends ResultReceiver {

        AddressResultReceiver(Handler handler) {
            super(handler);
        }


        @Override
        protected void onReceiveResult(
                int resultCode,
                Bundle resultData) {

            // A result without a location list is ignored and leaves the shown results unchanged.
            List<Location> locationList =
                    (List<Location>) resultData.getSerializable(FetchAddressIntentService.RESULT_DATA_KEY);

            if (locationList != null) {
                // Address results are replaced on every delivery and merged with the URA results
                // present at that moment. onFinishProcessingUraQuery merges again when the URA
                // query completes later.
                addressResults.clear();
                addressResults.addAll(locationList);
                
                GeocoderUtils.getInstance();
                AddressUtils addressUtils = AddressUtils.getInstance();
                results = addressUtils.mergeResultList(uraResults, addressResults);
                listViewAdapter.notifyDataSetChanged();

                updateAdapter();
            }
        }
    }
}
