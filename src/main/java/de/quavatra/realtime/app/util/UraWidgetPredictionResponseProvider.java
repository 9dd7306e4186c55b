/*
 * Fetches the next departures at one stop once, for a widget. startFetchingData creates a client
 * with a single-stop query and starts a one-time query once the client is ready. Valid prediction
 * responses accumulate without duplicates until processing finishes. The client is then stopped,
 * and the predictions are sorted by estimated time and cut to the user's preferred count, or the
 * configured widget default, before being handed to the listener together with the stop. Each
 * failure maps to either a no-response or a no-internet callback.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraResponse;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class UraWidgetPredictionResponseProvider implements
        UraAppClientListener {

    private static final String TAG = UraWidgetPredictionResponseProvider.class
            .getName();

    private final ArrayList<UraPredictionResponse> predictions = new ArrayList<UraPredictionResponse>();

    private PredictionsProviderListener listener;

    private final Context context;

    private UraAppClient client;

    /**
     * The stop is passed back unchanged with the results, so the listener knows which stop they
     * belong to.
     */
    private UraStopInformationResponse stopPoint = null;

    UraWidgetPredictionResponseProvider(Context context) {
        this.context = context;
    }

    public void setListener(PredictionsProviderListener l){
        listener = l;
    }

    void startFetchingData(UraStopInformationResponse uraStopInformationResponse) {
        if(Log.D) Log.d(TAG, "startFetchingData()");
        stopPoint = uraStopInformationResponse;
        // A new client is created on every fetch; an earlier one is not reused.
        client = new UraAppClient(context);
        UraQuery query = new UraQuery();

        String[] returnList = { "stoppointindicator",
                "lineid",
                "linename",
                "stoppointtype",
                "directionid",
                "destinationtext",
                "vehicleid",
                "visitnumber",
                "tripid",
                "estimatedtime",
                "expiretime"
        };

        query.setReturnList(new ArrayList<String>(Arrays.asList(returnList)));
        query.setStopId(new ArrayList<String>(Collections.singletonList(uraStopInformationResponse
                .getStopId())));

        client.setListener(this);
        client.setQuery(query, new UraAppClient.OnQueryListener() {
            @Override
            public void onReadyToStartQuery() {
                client.startOneTimeQuery();
            }
        });
    }

    @Override
    public void onReceiveUraResponse(UraResponse response) {
        if(Log.D) Log.d(TAG, "onReceiveUraResponse()");
        // 1: prediction
        if (response.getResponseType() == UraResponse.PREDICTION_RESPONSE
                && ((UraPredictionResponse) response).isValid() && !predictions.contains(response)) {
            predictions.add((UraPredictionResponse) response);
        }
    }

    @Override
    public void onReceiveEmptyUraResponse() {
        if(Log.D) Log.d(TAG, "onReceiveEmptyUraResponse()");
        // An empty response is reported to the listener as no response.
        listener.didFailWithNoResponse();
    }

    @Override
    public void onFinishProcessingUraQuery() {
        if(Log.D) Log.d(TAG, "onFinishProcessingUraQuery()");
        // The one-time query is stopped before the results are built.
        client.stopQuery();

        Collections.sort(predictions, new Comparator<UraPredictionResponse>() {
            @Override
            public int compare(UraPredictionResponse lhs,
                               UraPredictionResponse rhs) {
                // Ascending estimated time, so the soonest departure comes first.
                return Long.valueOf(lhs.getEstimatedTime()).compareTo(
                        Long.valueOf(rhs.getEstimatedTime()));
            }
        });

        final Configuration configuration =
                Configuration.getConfiguration();
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        int prefMaxResults = configuration.getWidget().getDefaultNumberOfDepartures();
        prefMaxResults = preferences.getInt(
                context.getString(de.quavatra.realtime.app.R.string.pref_max_number_of_departures_key_widget),
                prefMaxResults);

        // Capping by the number of predictions keeps subList in range; a preference of 5 yields 3
        // results when 3 predictions exist and the first 5 when 8 exist.
        final int maxResults = Math.min(prefMaxResults, predictions.size());

        // Copied so that the listener gets a list separate from the internal one.
        ArrayList<UraPredictionResponse> results = new ArrayList<UraPredictionResponse>(
                predictions.subList(0, maxResults));

        listener.didFinishProcessingUraQuery(stopPoint, results);
    }

    @Override
    public void onFailWithoutUraServer() {
        if(Log.D) Log.d(TAG, "onFailWithoutUraServer()");
        listener.didFailWithNoResponse();
    }

    @Override
    public void onFailWithoutInternetConnection() {
        if(Log.D) Log.d(TAG, "onFailWithoutInternetConnection()");
        // Only a missing connection gets its own callback; every other failure becomes
        // didFailWithNoResponse.
        listener.didFailWithNoInternetConnection();
    }

    @Override
    public void onFailGettingResponse() {
        if(Log.D) Log.d(TAG, "onFailGettingResponse()");
        listener.didFailWithNoResponse();
    }

    @Override
    public void onFailWithUnknownException(Exception exception) {
        // Unknown exceptions are logged and reported to the listener as a missing response.
        if(Log.D) Log.d(TAG, "onFailWithUnknownException()");
        listener.didFailWithNoResponse();
    }

    public interface PredictionsProviderListener {
        public void didFinishProcessingUraQuery(UraStopInformationResponse stop, ArrayList<UraPredictionResponse> predictions);
        public void didFailWithNoResponse();
        public void didFailWithNoInternetConnection();
    }

}
