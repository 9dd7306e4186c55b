/*
 * Keeps a journey search model in step with one-time queries sent through an Ura3AppClient. Public
 * search calls first tell the model which kind of search begins, then hand the query to the
 * client. The client's callbacks come back through an anonymous listener into private handlers
 * that feed results, completion or an error code into the model. Earlier and later searches derive
 * their query from the model's last query and its current journeys, shifting the time window
 * further on each repeat until a search yields new results.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;
import android.support.annotation.NonNull;

import de.quavatra.realtime.app.model.journeysearch.JourneySearchErrorCode;
import de.quavatra.realtime.app.model.journeysearch.JourneySearchResults;
import de.quavatra.realtime.app.model.journeysearch.JourneySearchState;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.ura.query.Ura3JourneyQuery;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * Holds a {@link JourneySearchResults} and evolves it over the URA service.
 */
public class UraJourneySearchResultsProvider {

  private static final String TAG = UraJourneySearchResultsProvider.class.getName();

  public final JourneySearchResults model;

  private final Ura3AppClient uraClient;

  /**
   * Earlier and later searches run since the last search that produced new results; each one
   * pushes the next derived query one preview window further away, and only
   * onFinishProcessingUraQuery resets them.
   */
  private int earlierSearchCount = 0;
  private int laterSearchCount = 0;

  /*
   * CONSTRUCTOR
   */

  public UraJourneySearchResultsProvider( @NonNull Context context, 
                                          @NonNull JourneySearchResults model ) {

    if (Log.D) Log.d(TAG, "new UraJourneySearchResultsProvider()");

    this.model = model;

    this.uraClient = new Ura3AppClient(context);

    // Each client callback is forwarded to the private handler of the same name; the exception
    // passed to onFailWithUnknownException is dropped, and only an error code reaches the model.
    this.uraClient.setListener(new Ura3AppClientListener() {

      @Override
      public void onBeginQuery() {
        if (Log.V) Log.v(TAG, "this.uraClient.onBeginQuery()");
        UraJourneySearchResultsProvider.this.onBeginQuery();
      }

      @Override
      public void onReceiveUraResponse(final UraResponseEntity response) {
        if (Log.V) Log.v(TAG, "this.uraClient.onReceiveUraResponse()");
        UraJourneySearchResultsProvider.this.onReceiveUraResponse(response);
      }

      @Override
      public void onReceiveEmptyUraResponse() {
        if (Log.V) Log.v(TAG, "this.uraClient.onReceiveEmptyUraResponse()");
        UraJourneySearchResultsProvider.this.onReceiveEmptyUraResponse();
      }

      @Override
      public void onFinishProcessingUraQuery() {
        if (Log.V) Log.v(TAG, "this.uraClient.onFinishProcessingUraQuery()");
        UraJourneySearchResultsProvider.this.onFinishProcessingUraQuery();
      }

      @Override
      public void onFailWithoutUraServer() {
        if (Log.V) Log.v(TAG, "this.uraClient.onFailWithoutUraServer()");
        UraJourneySearchResultsProvider.this.onFailWithoutUraServer();
      }

      @Override
      public void onFailWithoutInternetConnection() {
        if (Log.V) Log.v(TAG, "this.uraClient.onFailWithoutInternetConnection()");
        UraJourneySearchResultsProvider.this.onFailWithoutInternetConnection();
      }

      @Override
      public void onFailWithUnknownException(Exception e) {
        if (Log.V) Log.v(TAG, "this.uraClient.onFailWithUnknownException()");
        UraJourneySearchResultsProvider.this.onFailWithUnknownException();
      }

      @Override
      public void onFailGettingResponse() {
        if (Log.V) Log.v(TAG, "this.uraClient.onFailGettingResponse()");
        UraJourneySearchResultsProvider.this.onFailGettingResponse();
      }

    });

  }


  public void resumeAnySearchInProgress() {

    if (Log.V) Log.v(TAG, "resumeAnySearchInProgress()");

    // A non-IDLE state at this point means a paused search was stopped before it finished, so the
    // model's last query is sent again from the start.
    if ( this.model.getState() != JourneySearchState.IDLE ) /* resume any search */ {
      this.startQuery(this.model.getLastQuery());
    }

  }


  public void pauseAnySearchInProgress() {

    if (Log.V) Log.v(TAG, "pauseAnySearchInProgress()");

    if ( this.model.getState() != JourneySearchState.IDLE ) /* pause any search */ {
      // Only the client is stopped; the model keeps its non-IDLE state, so
      // resumeAnySearchInProgress can tell that a search was interrupted.
      this.uraClient.stopQuery();
    }

  }


  /*
   * BEGIN NEW SEARCH
   */

  public void searchForJourneys(Ura3JourneyQuery query) {

    if (Log.D) Log.d(TAG, "searchForJourneys()");

    this.model.beginNewSearch(query);

    this.startQuery(query);

  }


  public void searchForEarlierJourneys() {

    if (Log.D) Log.d(TAG, "searchForEarlierJourneys()");

    // The query is built before beginEarlierSearch, so it is derived from the previous last query
    // and the journeys currently held.
    final Ura3JourneyQuery query = this.createEarlierQuery();

    this.model.beginEarlierSearch(query);

    this.startQuery(query);

    // Counted after the query is built, so the first earlier search uses a count of 0 and is
    // shifted by only one second.
    this.earlierSearchCount += 1;

  }


  public void searchForLaterJourneys() {

    if (Log.D) Log.d(TAG, "searchForLaterJourneys()");

    final Ura3JourneyQuery query = this.createLaterQuery();

    this.model.beginLaterSearch(query);

    this.startQuery(query);

    this.laterSearchCount += 1;

  }


  private void startQuery(final Ura3JourneyQuery query) {

    if (Log.D) Log.d(TAG, "startQuery()");

    // setQuery reports readiness through this listener, and the one-time query is started only
    // from that callback, not directly here.
    this.uraClient.setQuery(query, new Ura3AppClient.OnQueryListener() {

      @Override
      public void onReadyToStartQuery() {
        UraJourneySearchResultsProvider.this.uraClient.startOneTimeQuery();
      }

    });

  }


  /*
   * SEARCH CANCELING
   */

  public void cancelSearch() {

    if (Log.D) Log.d(TAG, "cancelSearch()");

    // The two checks are independent: a paused search has a stopped client but a non-IDLE model,
    // and each side is handled on its own.
    if ( this.uraClient.isQueryRunning() ) {
      this.uraClient.stopQuery();
    }

    if ( this.model.getState() != JourneySearchState.IDLE ) {
      this.model.cancelSearch();
    }

  }


  /*
   * EARLIER / LATER QUERY CREATION
   */

  private Ura3JourneyQuery createEarlierQuery() {

    if (Log.V) Log.v(TAG, "createEarlierQuery()");

    final Ura3JourneyQuery query = this.model.getLastQuery().copy();

    query.setDepartureTime(0L);
    // Arrival limit = earliest arrival among held journeys, minus one second, minus count times
    // the preview window; departure is set to 0. Example: earliest arrival T, a 3600000 ms window
    // and count 2 give T - 1000 - 7200000.
    query.setArrivalTime( this.getEarliestArrivalTimeOfAvailableConnections()
                          - 1000L /* 1sec */
                          - ( this.earlierSearchCount
                              * Configuration.getConfiguration()
                                             .getRouting()
                                             .getPreviewWindowInMillis() ) );

    return query;

  }

  private long getEarliestArrivalTimeOfAvailableConnections() {

    if (Log.V) Log.v(TAG, "getEarliestArrivalTimeOfAvailableConnections()");

    // Starts at Long.MAX_VALUE so any journey's end time can lower it; with no journeys the loop
    // does not run and Long.MAX_VALUE is returned.
    long earliestArrivalTimeOfAvailableConnections = Long.MAX_VALUE;

    for (int i = 0; i < this.model.getJourneyCount(); ++i) {
      earliestArrivalTimeOfAvailableConnections =
        Math.min( earliestArrivalTimeOfAvailableConnections,
                  this.model.getJourney(i).getEndTimeInUnixEpochMillis() );
    }

    return earliestArrivalTimeOfAvailableConnections;

  }


  private Ura3JourneyQuery createLaterQuery() {

    if (Log.V) Log.v(TAG, "createLaterQuery()");

    final Ura3JourneyQuery query = this.model.getLastQuery().copy();

    // Departure = latest departure among held journeys, plus one second, plus count times the
    // preview window, with arrival set to 0. Example: latest departure T, count 1 and a 3600000 ms
    // window give T + 3601000.
    query.setDepartureTime( this.getLatestDepartureTimeOfAvailableConnections()
                            + 1000L /* 1sec */
                            + ( this.laterSearchCount
                                * Configuration.getConfiguration()
                                               .getRouting()
                                               .getPreviewWindowInMillis() ) );
    query.setArrivalTime(0L);

    return query;

  }


  private long getLatestDepartureTimeOfAvailableConnections() {

    if (Log.V) Log.v(TAG, "getLatestDepartureTimeOfAvailableConnections()");

    // Starts at 0, so with no journeys 0 is returned and the later query's departure is just the
    // one-second and window offsets.
    long latestDepartureTimeOfAvailableConnections = 0L;

    for (int i = 0; i < this.model.getJourneyCount(); ++i) {
      latestDepartureTimeOfAvailableConnections =
        Math.max( latestDepartureTimeOfAvailableConnections,
                  this.model.getJourney(i).getStartTimeInUnixEpochMillis() );
    }

    return latestDepartureTimeOfAvailableConnections;

  }


  /*
   * Client Listener
   */

  private void onBeginQuery() {

    if (Log.V) Log.v(TAG, "onBeginQuery()");

  }

  private void onReceiveUraResponse(UraResponseEntity response) {

    if (Log.V) Log.v(TAG, "onReceiveUraResponse()");

    // Null responses and any response that is not a JourneyWrapperResults are ignored, so only
    // journey results reach the model.
    if ( response == null ||
         !( response instanceof JourneyWrapperResults ) ) {
      return;
    }

    this.model.gatherResults( (JourneyWrapperResults) response );

  }

  private void onReceiveEmptyUraResponse() {

    if (Log.D) Log.d(TAG, "onReceiveEmptyUraResponse()");

  }

  private void onFinishProcessingUraQuery() {

    if (Log.V) Log.v(TAG, "onFinishProcessingUraQuery()");

    this.model.finishSearch();

    // The counters are reset only when the finished search brought new results, so repeated
    // earlier or later searches that find nothing keep widening their offset.
    if (this.model.isHasNewResults()) {
      this.earlierSearchCount = 0;
      this.laterSearchCount = 0;
    }

  }

  private void onFailWithoutUraServer() {

    if (Log.V) Log.v(TAG, "onFailWithoutUraServer()");

    // Each failure handler ends the model's search with its own error code instead of calling
    // finishSearch, so the counters are not reset.
    this.model.finishSearchWithError(JourneySearchErrorCode.NO_SERVER);

  }

  private void onFailWithoutInternetConnection() {

    if (Log.V) Log.v(TAG, "onFailWithoutInternetConnection()");

    this.model.finishSearchWithError(JourneySearchErrorCode.NO_INTERNET_CONNECTION);

  }

  private void onFailWithUnknownException() {

    if (Log.V) Log.v(TAG, "onFailWithUnknownException()");

    this.model.finishSearchWithError(JourneySearchErrorCode.UNKNOWN_EXCEPTION);

  }

  private void onFailGettingResponse() {

    if (Log.V) Log.v(TAG, "onFailGettingResponse()");

    this.model.finishSearchWithError(JourneySearchErrorCode.PARSING_RESPONSE_FAILED);

  }


  /*
   * MISCELLANEOUS
   */

  public JourneySearchResults getModel() {

    if (Log.V) Log.v(TAG, "getModel()");

    return this.model;

  }

}
