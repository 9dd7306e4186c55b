/*
 * Runs realtime queries against the configured server through a Ura3Client, either once or as a
 * repeating poll, and turns its callbacks into Ura3AppClientListener events. A caller passes a
 * query to setQuery, waits for onReadyToStartQuery (which may come after a client id and location
 * are attached), then starts a one-time query or a subscription. Each request schedules a timeout
 * check on a Handler. Responses mark the server as responding, and failures are sorted by
 * exception type and status code into a retry, a stop or a listener failure event. After a
 * finished poll, the same query is stopped and restarted once the polling interval has passed.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

import cz.msebera.android.httpclient.client.HttpResponseException;

import de.quavatra.realtime.app.dialog.InvalidServerDataDialogActivity;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.ura.IUra3ClientListener;
import de.quavatra.realtime.app.ura.Ura3Client;
import de.quavatra.realtime.app.ura.exception.UraException;
import de.quavatra.realtime.app.ura.query.Ura3Query;
import de.quavatra.realtime.app.ura.response.StopPointReferenceConverter;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.ura.response.data.JourneyAlternativeResults;
import de.quavatra.realtime.app.ura.response.data.JourneyResults;
import de.quavatra.realtime.app.ura.response.data.SearchResults;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.ura.response.data.StopPointRef;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.util.configuration.UuidUtil;

/**
 * Registers itself both as the Ura3Client's listener and as the location helper's listener, so
 * query results and location callbacks both arrive here.
 */
public class Ura3AppClient implements IUra3ClientListener, LocationServicesHelper.GoogleApiClientListener {

    private static final String TAG = Ura3AppClient.class.getSimpleName();

    private final Context context;
    /**
     * Decides whether retryQuery restarts a one-time query or a subscription, and whether a
     * finished query schedules another poll.
     */
    private boolean performingOneTimeQuery = false;

    /**
     * Consecutive failed attempts for the current server, compared against getQueryAttempts();
     * reset to 0 by any response and whenever the attempts run out.
     */
    private int queryAttemptCount;
    /**
     * Holds the pending timeout check; it is null when no check is scheduled, and checkForTimeOut
     * does nothing while it is null.
     */
    private Handler serverTimeOutHandler;
    /**
     * Set true by responses, finished queries and 416/502 errors, and false on every start and
     * stop; a scheduled timeout only acts while it is false.
     */
    private boolean serverResponding;
    private boolean weRunOnBackup;
    /**
     * True after one switch of server has already happened, so that running out of attempts a
     * second time reports onFailWithoutUraServer instead of switching again; 416/502 errors clear
     * it.
     */
    private boolean otherServerFailedInRow;
    private int pollingIntervalInS;
    private Handler updateQueryHandler;
    private UraStringReplacer stringReplacer = null;

    private Ura3Query query = null;
    private Ura3Client uraClient = null;
    private Ura3AppClientListener listener = null;
    private UraResponseEntity results = null;
    /**
     * Starts true; startOneTimeQueryWithResults spins on it while listener callbacks clear it, and
     * volatile makes those writes visible to the waiting thread.
     */
    private volatile boolean isQueryRunning = true;

    private OnQueryListener onQueryListener;

    /**
     * True from stopQuery until the next start; while set, late responses, failures and finish
     * callbacks from the cancelled request are ignored.
     */
    private boolean isQueryStopping = false;
    /**
     * Guards writes made through setQueryStopping; reads of isQueryStopping are not synchronized.
     */
    private final Object lock = new Object();

    public Ura3AppClient(Context context) {
        this.context = context;
        setupUraClient();
    }

    private void setupUraClient() {
        if (Log.D) Log.d(TAG, "setupUraClient()" + Thread.currentThread().getName());
        // When no URL is configured, no client is created and uraClient keeps its previous value
        // (null right after construction), so a query can only start once a URL exists.
        String uraServer = getUraServerUrl();

        if (uraServer != null) {
            uraClient = new Ura3Client(uraServer);
            uraClient.isDirectParsingEnabled = false;
            uraClient.setListener(this);
            // The HTTP client waits 60 s longer than the app-level timeout, for example a 10 s
            // setting gives 70000 ms, so checkForTimeOut fires first and decides whether to retry.
            uraClient.setTimeOutInMillis(getTimeOutInS() * 1000 + 60000);
            // The converter is a static field, so this replaces it for every Ura3Client instance.
            Ura3Client.stopPointReferenceConverter = new AppStopPointReferenceConverter();
            // Re-read on every setup, including a server switch, which overrides any value set
            // through setPollingIntervalInS.
            pollingIntervalInS = Configuration.getConfiguration().getServer().getPolling().getIntervalInS();
        } else {
            if (Log.E)
                Log.e(TAG, "setupUraClient() - No server or backup server url provided in configuration.");
        }

        stringReplacer = new UraStringReplacer(Configuration.getConfiguration().getServer().getStringReplacement().getMap());
    }

    public Ura3Query getQuery() {
        return query;
    }

    /**
     * The listener is stored before anything else because the client-info path calls it later from
     * a location callback; without client info it is notified at once. Callers should start a
     * query only after onReadyToStartQuery.
     */
    public void setQuery(Ura3Query query, @NonNull OnQueryListener onQueryListener) {
        this.onQueryListener = onQueryListener;
        this.query = query;

        if (Configuration.getConfiguration().getServer().isExtendRequestWithClientInfo()) {
            onSetClientInfo();
        } else {
            if (this.onQueryListener != null) this.onQueryListener.onReadyToStartQuery();
        }
    }

    private void onSetClientInfo() {
        // The client id is set before the location lookup, so it is sent even when no location
        // arrives.
        query.setClientId(UuidUtil.getUuid(context));

        LocationServicesHelper locationServicesHelper = new LocationServicesHelper();
        locationServicesHelper.setGoogleApiClientListener(this);
        locationServicesHelper.createGoogleApiClient();
    }

    // LocationServicesHelper.GoogleApiClientListener callbacks
    @Override
    public void onConnected(Bundle bundle, Location currentLocation) {
        if (Log.D) Log.d(TAG, "GoogleApiClient.onConnected()");
        if (currentLocation != null) {
            // The location is sent as "[lat,lon]"; for example 52.5 and 13.4 give "[52.5,13.4]".
            query.setClientLocation("[" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + "]");
        }
        if (onQueryListener != null) onQueryListener.onReadyToStartQuery();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (Log.D) Log.d(TAG, "GoogleApiClient.onConnectionSuspended()");
        // A suspended or failed connection still releases the caller, only without a client
        // location.
        if (onQueryListener != null) onQueryListener.onReadyToStartQuery();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (Log.D) Log.d(TAG, "GoogleApiClient.onConnectionFailed()");
        if (onQueryListener != null) onQueryListener.onReadyToStartQuery();
    }

    private String getUraServerUrl() {
        return Configuration.getConfiguration().getServer().getUraServerFullUrl();
    }

    public Ura3AppClientListener getListener() {
        return listener;
    }

    public void setListener(Ura3AppClientListener listener) {
        this.listener = listener;
    }

    /**
     * Blocks the calling thread. It swaps in a listener that keeps the last SearchResults, starts
     * a one-time query and polls isQueryRunning every 10 ms until a finish or failure callback
     * clears it. results changes only when a SearchResults arrived, so it can hold a previous
     * call's value or null. If this ran on the main thread, it would block the main-looper timeout
     * check that startOneTimeQuery schedules.
     */
    public UraResponseEntity startOneTimeQueryWithResults() {
        if (Log.D) Log.d(TAG, "startOneTimeQueryWithResults()");
        // Set before starting, so that a false value left over from an earlier call cannot end the
        // wait loop at once.
        isQueryRunning = true;
        setListener(new Ura3AppClientListener() {
            private UraResponseEntity mapData;

            @Override
            public void onBeginQuery() {
                if (Log.V) Log.v(TAG, "onBeginQuery()");
            }

            @Override
            public void onReceiveUraResponse(UraResponseEntity responseEntity) {
                if (Log.D) Log.d(TAG, "onReceiveUraResponse()");
                if (responseEntity != null) {
                    // Responses that are not search results are ignored here.
                    if (responseEntity instanceof SearchResults) {
                        mapData = responseEntity;
                    }
                }
            }

            @Override
            public void onFinishProcessingUraQuery() {
                if (Log.D) Log.d(TAG, "onFinishProcessingUraQuery()");
                if (mapData != null) {
                    results = mapData;
                }
                isQueryRunning = false;

                // Cancels the pending timeout so that no retry starts after a successful finish.
                if (serverTimeOutHandler != null)
                    serverTimeOutHandler.removeCallbacks(checkForTimeOutRunnable);
            }

            @Override
            public void onReceiveEmptyUraResponse() {
                if (Log.D)
                    Log.d(TAG, "The base version on the server is empty. Stopping onJourneyUpdate.");
                isQueryRunning = false;
            }

            @Override
            public void onFailWithoutUraServer() {
                if (Log.D) Log.d(TAG, "The server is not available. Stopping onJourneyUpdate.");
                isQueryRunning = false;
            }

            @Override
            public void onFailWithoutInternetConnection() {
                if (Log.D)
                    Log.d(TAG, "the Internet connection is not available. Stopping onJourneyUpdate.");
                isQueryRunning = false;
            }

            @Override
            public void onFailWithUnknownException(Exception e) {
                if (Log.D) Log.d(TAG, "Couldn't get data from server: " + e.getLocalizedMessage());
                isQueryRunning = false;
            }

            @Override
            public void onFailGettingResponse() {
                if (Log.D)
                    Log.d(TAG, "Couldn't get data from server - protocol versions do not seem to match");
                isQueryRunning = false;
            }
        });
        startOneTimeQuery();
        // Timeout retries keep the flag set, so the loop ends only through a failure or finish
        // callback or through an interrupt.
        while (isQueryRunning) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                isQueryRunning = false;
                // Restores the interrupt flag, which was cleared when InterruptedException was
                // thrown, so callers further up can still see it.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return results;
    }


    public void startOneTimeQuery() {
        if (Log.D) Log.d(TAG, "startOneTimeQuery()");

        // The previous timeout check is removed before the new request, so an old check cannot
        // cancel the new query.
        serverResponding = false;
        if (serverTimeOutHandler != null) {
            serverTimeOutHandler.removeCallbacks(checkForTimeOutRunnable);
            serverTimeOutHandler = null;
        }

        performingOneTimeQuery = true;
        // The stopping flag is cleared before queryAsync so that early callbacks of this request
        // are not dropped.
        setQueryStopping(false);
        uraClient.setProtocolVersion(1, -1);
        if (listener != null) listener.onBeginQuery();
        uraClient.queryAsync(query);

        // Uses the main looper, so the timeout runs even when the calling thread has no Looper of
        // its own.
        serverTimeOutHandler = new Handler(Looper.getMainLooper());
        serverTimeOutHandler.postDelayed(checkForTimeOutRunnable, getTimeOutInS() * 1000L);

    }

    @Override
    public void onReceiveUraResponse(UraResponseEntity responseEntity) {
        if (Log.D) Log.d(TAG, "onReceiveUraResponse()");

        // Any response resets the attempt count and marks the server as responding, which turns
        // the pending timeout check into a no-op.
        queryAttemptCount = 0;
        serverResponding = true;
        UraResponseEntity deliveredEntity = responseEntity;
        // Journey results are wrapped before delivery; when the wrapper holds fewer results than
        // the raw response, some journeys were dropped as invalid, and this is only logged.
        if (deliveredEntity instanceof Journey) {
            deliveredEntity = JourneyWrapper.getJourneyWrapperForJourney((Journey) deliveredEntity);
        } else if (deliveredEntity instanceof JourneyAlternativeResults) {
            deliveredEntity = new JourneyWrapperResults((JourneyAlternativeResults) deliveredEntity);
            if (((JourneyWrapperResults) deliveredEntity).getResultCount() != ((JourneyResults) responseEntity).getResultCount()) {
                if (Log.D) Log.d(TAG, "JourneyResults contains invalid journeys");
            }
        } else if (deliveredEntity instanceof JourneyResults) {
            deliveredEntity = new JourneyWrapperResults((JourneyResults) deliveredEntity);
            if (((JourneyWrapperResults) deliveredEntity).getResultCount() != ((JourneyResults) responseEntity).getResultCount()) {
                if (Log.D) Log.d(TAG, "JourneyResults contains invalid journeys");
            }
        }

        // The null checks drop the response when wrapping produced nothing.
        if (deliveredEntity != null && Configuration.getConfiguration().getServer().getStringReplacement().isEnabled()) {
            stringReplacer.replaceOccurrences(deliveredEntity);
        }

        // Suppressed while stopping, so data from a cancelled request never reaches the listener;
        // listener must be set at this point.
        if (deliveredEntity != null && !isQueryStopping) listener.onReceiveUraResponse(deliveredEntity);
    }

    private void showInvalidDataDialog() {
        if (Log.D) Log.d(TAG, "showInvalidDataDialog()");

        Intent dialogIntent = new Intent(context, InvalidServerDataDialogActivity.class);
        // Passes the last raw server response text to the dialog.
        dialogIntent.putExtras(InvalidServerDataDialogActivity.newIntentExtras(uraClient.lastResponseToString()));
        // NEW_TASK is needed because the stored context need not be an Activity.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    @Override
    public void onFailWithException(Exception e) {

        // Failures arriving after stopQuery belong to a cancelled request and are ignored.
        if (isQueryStopping) {
            if (Log.D) Log.d(TAG, "onFailWithException() - query already stopped!");
            return;
        }

        // UraException domains other than the three handled here fall through to the status-code
        // and unknown-error handling below.
        if (e instanceof UraException) {
            if (Log.D) Log.d(TAG, "onFailWithUraException()");

            UraException ue = (UraException) e;

            // HTTP 416 and 502 count as an empty but valid answer: the server counts as responding
            // and the server-switch state is reset before stopping.
            if (ue.getDomain().equals("de.quavatra.realtime.app.UraHttpStatusErrorDomain") && ue.getCode() == 416) {
                serverResponding = true;
                otherServerFailedInRow = false;
                listener.onReceiveEmptyUraResponse();
                stopQuery();
                return;
            } else if (ue.getDomain().equals("de.quavatra.realtime.app.UraHttpStatusErrorDomain") && ue.getCode() == 502) {
                serverResponding = true;
                otherServerFailedInRow = false;
                listener.onReceiveEmptyUraResponse();
                stopQuery();
                return;
            } else if (ue.getDomain().equals("de.quavatra.realtime.app.UraInvalidResponseErrorDomain")) {
                // Stopping first cancels the request and its timers; the retry then clears the
                // stopping flag again.
                stopQuery();
                queryAttemptCount++;
                if (queryAttemptCount < getQueryAttempts()) {
                    retryQuery();
                } else {
                    showInvalidDataDialog();
                    listener.onFailGettingResponse();
                    queryAttemptCount = 0;
                }
                return;
            }
        } else {
            // A non-Ura exception is first checked against the device's connectivity; if a network
            // is still connected, handling continues with the status codes.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                if (Log.E)
                    Log.e(TAG, "onFailWithUnknownException() - Active connection failed while receiving data", e);
                stopQuery();
                listener.onFailWithoutInternetConnection();
                return;
            }
        }
        if (e instanceof HttpResponseException) {
            // Only 302, 400 and 404 get special handling; any other status falls through to the
            // unknown-error path.
            switch (((HttpResponseException) e).getStatusCode()) {
                case 302:
                    // Found
                    stopQuery();
                    listener.onFailWithoutInternetConnection();
                    return;
                case 400:
                    // Bad Request
                    stopQuery();
                    // Uses the same counting as invalid data, but without the dialog.
                    queryAttemptCount++;
                    if (queryAttemptCount < getQueryAttempts()) {
                        retryQuery();
                    } else {
                        listener.onFailGettingResponse();
                        queryAttemptCount = 0;
                    }
                    return;
                case 404:
                    // Not Found
                    stopQuery();
                    listener.onFailWithoutUraServer();
                    return;
            }
        }

        // If the method execution did
        // not reach one of these earlier returns, the exception was
        // uncorrectable and the query was unsuccessful.
        if (Log.E)
            Log.e(TAG, "onFailWithUnknownException() - Uncorrectable Exception: " + e.getMessage());
        // The listener is notified before the query is stopped and marked as stopping.
        listener.onFailWithUnknownException(e);
        stopQuery();
    }

    @Override
    public void onFinishProcessingUraQuery() {
        if (Log.D) Log.d(TAG, "onFinishProcessingUraQuery()");
        serverResponding = true;

        // was it an update request?
        // or just a one time query?
        if (performingOneTimeQuery || isQueryStopping) {
            // A stopped query ends here silently, so the listener gets no finish event for
            // cancelled work.
            if (isQueryStopping) return;

            if (Log.D) Log.d(TAG, "performingOneTimeQuery");
            // notify the client
            listener.onFinishProcessingUraQuery();
            return;
        }

        // isStreamUpdates returns false, so every finished subscription takes the polling branch.
        if (isStreamUpdates()) {
            // This shouldn't happen since, in stream mode, the server doesn't
            // close
            // the connection. Log.
            if (Log.E)
                Log.e(TAG, "onFinishProcessingUraQuery() - Error: Server closed connection.");
        } else {
            // Server returned data fine.
            // Tell the listener.
            listener.onFinishProcessingUraQuery();

            // Update again after x seconds

            if (updateQueryHandler == null) updateQueryHandler = new Handler();
            // new Handler() binds to the looper of the thread running this callback; a 30 s
            // interval schedules the restart after 30000 ms.
            updateQueryHandler.postDelayed(repeatQueryRunnable, getPollingIntervalInS() * 1000L);
        }

    }

    /**
     * Cancels the request, removes both scheduled runnables and marks the query as stopping. The
     * attempt count and performingOneTimeQuery are kept, because retryQuery depends on both.
     */
    public void stopQuery() {
        if (Log.D) Log.d(TAG, "stopQuery()");

        uraClient.cancelAsyncQuery();

        if (serverTimeOutHandler != null) {
            serverTimeOutHandler.removeCallbacks(checkForTimeOutRunnable);
            serverTimeOutHandler = null;
        }

        if (updateQueryHandler != null) {
            updateQueryHandler.removeCallbacks(repeatQueryRunnable);
            updateQueryHandler = null;
        }

        serverResponding = false;
        setQueryStopping(true);
    }

    // MARK: private helper methods

    private final Runnable checkForTimeOutRunnable = new Runnable() {

        @Override
        public void run() {
            checkForTimeOut();
        }
    };

    private final Runnable repeatQueryRunnable = new Runnable() {

        @Override
        public void run() {
            repeatQuery();
        }
    };

    /**
     * With 3 attempts, timeouts 1 and 2 retry the same query. The third time, the first exhausted
     * round flips weRunOnBackup, rebuilds the client through setupUraClient and retries with the
     * count reset to 0. If that round also runs out, onFailWithoutUraServer is reported.
     */
    private void checkForTimeOut() {
        if (Log.D) Log.d(TAG, "checkForTimeOut()");

        // The null check makes a check left over after stopQuery inert, because stopQuery sets the
        // handler to null.
        if (!serverResponding && serverTimeOutHandler != null) {
            // the server hasn't responded yet and it might not do so.
            if (Log.W) Log.w(TAG, "checkForTimeOut() - Timeout #" + queryAttemptCount);
            serverTimeOutHandler.removeCallbacks(checkForTimeOutRunnable);
            serverTimeOutHandler = null;

            stopQuery();
            queryAttemptCount++;
            if (queryAttemptCount < getQueryAttempts()) {
                stopQuery();
                retryQuery();
            } else {
                // the server didn't respond within the configured number of attempts
                if (otherServerFailedInRow) {
                    listener.onFailWithoutUraServer();
                } else {
                    weRunOnBackup = !weRunOnBackup;
                    otherServerFailedInRow = true;
                    setupUraClient();
                    retryQuery();
                }
                queryAttemptCount = 0;
            }
        }
    }

    /**
     * Restarts in the same mode that failed, as recorded in performingOneTimeQuery.
     */
    private void retryQuery() {
        if (Log.D) Log.d(TAG, "retryQuery()");

        if (performingOneTimeQuery) {
            startOneTimeQuery();
        } else {
            startSubscribingToQuery();
        }
    }

    private void repeatQuery() {
        if (Log.D) Log.d(TAG, "repeatQuery()");

        // Stopping first cancels the previous request and its timers before the same query is sent
        // again.
        stopQuery(); // clear old query
        startSubscribingToQuery();
    }

    /**
     * Must run on a thread with a Looper: the log line calls Looper.myLooper() and the timeout
     * uses new Handler() on the current thread.
     */
    void startSubscribingToQuery() {
        if (Log.D) Log.d(TAG, "startSubscribingToQuery() " + Looper.myLooper().getThread().getName());

        serverResponding = false;
        if (serverTimeOutHandler != null) {
            serverTimeOutHandler.removeCallbacks(checkForTimeOutRunnable);
            serverTimeOutHandler = null;
        }
        // Marks the query as a poll, so a finished request schedules the next one.
        performingOneTimeQuery = false;
        setQueryStopping(false);

        uraClient.setProtocolVersion(1, -1);
        if (listener != null) listener.onBeginQuery();
        uraClient.queryAsync(query);

        serverTimeOutHandler = new Handler();
        serverTimeOutHandler.postDelayed(checkForTimeOutRunnable, getTimeOutInS() * 1000L);
    }

    private int getTimeOutInS() {
        return Configuration.getConfiguration().getServer().getConnectionTimeoutInS();
    }

    private boolean isStreamUpdates() {
        return false;
    }

    /**
     * With a value of 1 or less, the first failure already uses up the attempts, since a count of
     * 1 is not below 1.
     */
    private int getQueryAttempts() {
        return Configuration.getConfiguration().getServer().getMaxNumberOfConnectionAttempts();
    }

    private int getPollingIntervalInS() {
        return pollingIntervalInS;
    }

    /**
     * Takes effect for following polls until the next setupUraClient call reads the configured
     * interval again.
     */
    void setPollingIntervalInS(int pollingIntervalInS) {
        this.pollingIntervalInS = pollingIntervalInS;
    }

    private void setQueryStopping(boolean isQueryStopping) {
        synchronized (lock) {
            this.isQueryStopping = isQueryStopping;
        }
    }

    public boolean isQueryRunning() {
        if (Log.V) Log.v(TAG, "isQueryRunning()");
        return isQueryRunning;
    }

    /**
     * Converts a stop point reference into a StopPoint that carries only its id.
     */
    class AppStopPointReferenceConverter implements StopPointReferenceConverter {

        private AppStopPointReferenceConverter() {
        }

        @Override
        public StopPoint convert(StopPointRef stopPointRef) {
            StopPoint stopPoint = new StopPoint();
            stopPoint.setStopPointId(stopPointRef.getStopPointId());

            return stopPoint;
        }
    }

    /**
     * Tells the caller that the query, with any client info, is ready to be started.
     */
    public interface OnQueryListener {
        void onReadyToStartQuery();
    }
}
