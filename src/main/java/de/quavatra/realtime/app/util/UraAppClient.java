/*
 * Runs URA queries once or by repeated polling through a single UraClient, and turns its low-level
 * callbacks into higher-level outcomes for a UraAppClientListener. A caller sets the listener and
 * calls setQuery, which may add a client id and last known location before signalling readiness
 * through OnQueryListener; only then should startOneTimeQuery or startSubscribingToQuery run. Each
 * start posts a timeout check on a Handler, and responses set serverResponding. If the check finds
 * no response, the query is retried up to the configured attempt count, then the client swaps once
 * between primary and backup server before reporting failure. Finished polling queries are
 * re-issued after the configured interval.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpResponseException;

import de.quavatra.realtime.app.ura.IUraClientListener;
import de.quavatra.realtime.app.ura.UraClient;
import de.quavatra.realtime.app.ura.exception.UraException;
import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraResponse;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.util.configuration.UuidUtil;

import java.net.HttpURLConnection;

/**
 * Communicates with an URA server. On a high level it takes care of setting
 * up a UraClient and uses it to query the server for a given query. Whenever
 * something goes wrong, it knows how to deal with it. In particular, UraAppClient
 * checks if the server responds correctly within a certain amount of time and
 * also knows how and when to switch to a backup server. And it provides
 * server responses back to its caller using the UraAppClientListener
 * interface.
 */
public class UraAppClient implements IUraClientListener, LocationServicesHelper.GoogleApiClientListener {

    private static final String TAG = UraAppClient.class.getSimpleName();

    /**
     * Decides which start method retryQuery re-runs, and whether a finished query is rescheduled
     * for polling.
     */
    private boolean performingOneTimeQuery = false;
    /**
     * Read and written only through the lock-guarded accessors; stopQuery sets it so a late
     * onFinishProcessingUraQuery does not schedule another poll.
     */
    private boolean queryStopped;
    /**
     * Cleared at each start and in stopQuery; set by a non-version response, by a finished query
     * that returned a version response, or by a 416 or 502 status. checkForTimeOut reads it to
     * decide whether to retry.
     */
    private boolean serverResponding;
    /**
     * Selects the URL in setupUraClient; starts false, so the constructor connects to the primary
     * server, and checkForTimeOut toggles it after the attempts run out.
     */
    private boolean weRunOnBackup;
    /**
     * Set when checkForTimeOut swaps servers and cleared by any response that proves the server
     * works; if still set when the swapped-to server also runs out of attempts, the listener gets
     * onFailWithoutUraServer.
     */
    private boolean otherServerFailedInRow;
    /**
     * Counts consecutive timeouts and HTTP 400 failures together; reset to 0 by any response and
     * after the attempts run out.
     */
    private int queryAttemptCount;

    private UraStringReplacer stringReplacer = null;
    private UraQuery query = null;
    private UraClient uraClient = null;
    private UraAppClientListener listener = null;
    private Context context = null;
    /**
     * Both handlers are created with new Handler(), so they bind to the Looper of the thread that
     * starts the query or finishes processing it.
     */
    private Handler serverTimeOutHandler;
    private Handler updateQueryHandler;

    private final Object lock = new Object();
    /**
     * Posted by onFinishProcessingUraQuery after the polling interval; removed by stopQuery.
     */
    private Runnable repeatQueryRunnable = new Runnable() {
        @Override
        public void run() {
            repeatQuery();
        }
    };
    /**
     * Posted by each start method after the configured timeout; at most one is pending because
     * each start first removes the previous one.
     */
    private Runnable checkForTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            checkForTimeOut();
        }
    };

    /**
     * A version response alone does not mark the server as responding; the mark is applied only
     * when the whole query finishes.
     */
    private boolean receivedUraVersionResponseFromServer;

    private OnQueryListener onQueryListener;

    /**
     * Called once the query carries any client info it needs, whether or not a location could be
     * obtained.
     */
    public interface OnQueryListener {
        void onReadyToStartQuery();
    }

    public UraAppClient(Context context) {
        super();

        if (Log.D) {
            Log.d(TAG, "new UraAppClient()");
        }

        this.context = context;

        // Must run before any query starts, because every start, stop and retry calls methods on
        // uraClient.
        setupUraClient();

        // Built once from the configured map; onReceiveUraResponse applies it only if string
        // replacement is enabled.
        stringReplacer = new UraStringReplacer(Configuration.getConfiguration().
                getServer().getStringReplacement().getMap());
    }

    /**
     * Sets up the actual UraClient, with which we then communicate with the URA server.
     * We use always only one single client and decide by use of the backup field,
     * if we use the primary or the backup server url.
     */
    private void setupUraClient() {

        if (Log.D) {
            Log.d(TAG, "setupUraClient()");
        }

        String uraServerUrl = null;

        // If weRunOnBackup is set but the backup is disabled, no URL is chosen, the error branch
        // runs and the previous uraClient instance stays in use.
        if (weRunOnBackup && Configuration.getConfiguration().getServer().getBackup().isEnabled()) {
            uraServerUrl = getUraBackupUrl();
        } else if (!weRunOnBackup) {
            uraServerUrl = getUraServerUrl();
        }

        if (uraServerUrl != null) {
            uraClient = new UraClient(uraServerUrl);
            uraClient.setListener(this);
            // The client time-out is the configured time-out plus 60 seconds
            uraClient.setTimeOutInMillis((int) ((60 * 1000L) +
                    (getTimeOutInS() * 1000L)));
        } else {
            if (Log.E) {
                Log.e(TAG, "setupUraClient() - No server or backup server url "
                        + "provided in configuration.");
            }
        }
    }

    /**
     * Starts an endless query.
     */
    void startSubscribingToQuery() {

        if (Log.D) {
            Log.d(TAG, "startSubscribingToQuery()");
        }

        serverResponding = false;
        receivedUraVersionResponseFromServer = false;

        // Removes a check left from an earlier run so that a stale timeout cannot count against
        // this query.
        if (serverTimeOutHandler != null) {
            serverTimeOutHandler.removeCallbacks(checkForTimeOutRunnable);
            serverTimeOutHandler = null;
        }

        performingOneTimeQuery = false;
        setQueryStopped(false);
        // isStreamUpdates always returns false, so the subscription is sent as a plain request and
        // kept alive by polling.
        query.setStream(isStreamUpdates());

        uraClient.setProtocolVersion(Configuration.getConfiguration().getServer().
                getProtocolVersion(), -1);
        uraClient.queryAsync(query);

        serverTimeOutHandler = new Handler();
        serverTimeOutHandler.postDelayed(checkForTimeOutRunnable,
                getTimeOutInS() * 1000L);
    }

    public void stopQuery() {

        if (Log.D) {
            Log.d(TAG, "stopQuery()");
        }

        // Also removes both pending runnables, so no timeout check or polling repeat fires after a
        // stop.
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
        setQueryStopped(true);
    }

    /**
     * Starts a single query.
     */
    public void startOneTimeQuery() {

        if (Log.D) {
            Log.d(TAG, "startOneTimeQuery()");
        }

        serverResponding = false;

        if (serverTimeOutHandler != null) {
            serverTimeOutHandler.removeCallbacks(checkForTimeOutRunnable);
            serverTimeOutHandler = null;
        }

        // Makes a retry start another one-time query and keeps onFinishProcessingUraQuery from
        // scheduling a poll.
        performingOneTimeQuery = true;
        setQueryStopped(false);
        query.setStream(false);

        uraClient.setProtocolVersion(Configuration.getConfiguration().getServer().
                getProtocolVersion(), -1);
        uraClient.queryAsync(query);

        serverTimeOutHandler = new Handler();
        serverTimeOutHandler.postDelayed(checkForTimeOutRunnable,
                getTimeOutInS() * 1000L);
    }

    /**
     * Stops the current query and starts subscribing to it again.
     */
    private void repeatQuery() {

        if (Log.V) {
            Log.v(TAG, "repeatQuery()");
        }

        // Stopping first cancels the old request and its callbacks before the new query and
        // timeout check are set up.
        stopQuery();
        startSubscribingToQuery();
    }

    /**
     * If the server did not return a response within the foreseeable time, we query it again.
     */
    private void checkForTimeOut() {

        if (Log.V) {
            Log.v(TAG, "checkForTimeOut()");
        }

        serverTimeOutHandler.removeCallbacks(checkForTimeOutRunnable);

        if (!serverResponding && serverTimeOutHandler != null) {

            if (Log.W) {
                Log.w(TAG, "checkForTimeOut() - Timeout #" + queryAttemptCount);
            }

            serverTimeOutHandler = null;
            stopQuery();

            // With 3 configured attempts, timeouts 1 and 2 retry the same server; timeout 3 swaps
            // servers and resets the count; three more timeouts on the other server, with no
            // response in between, end in onFailWithoutUraServer. With 1 attempt or fewer, the
            // first timeout swaps at once.
            queryAttemptCount++;

            if (queryAttemptCount < getQueryAttempts()) {

                stopQuery();
                retryQuery();

            } else {

                if (otherServerFailedInRow) {
                    listener.onFailWithoutUraServer();
                } else {
                    weRunOnBackup = !weRunOnBackup;
                    otherServerFailedInRow = true;

                    // Rebuilds uraClient for the toggled server before retrying, so the retry goes
                    // to the other URL.
                    setupUraClient();
                    retryQuery();
                }

                queryAttemptCount = 0;
            }
        }
    }

    /**
     * Calls startOneTimeQuery(), if performingOneTimeQuery is true,
     * otherwise calls startSubscribingToQuery().
     */
    private void retryQuery() {

        if (Log.V) {
            Log.v(TAG, "retryQuery()");
        }

        if (performingOneTimeQuery) {
            startOneTimeQuery();
        } else {
            startSubscribingToQuery();
        }
    }

    /**
     * Each part has its own try, so a failure while building the request text still lets the
     * response text be added, and the reverse.
     */
    String getLastRequestResponseInformation() {

        if (Log.V) {
            Log.v(TAG, "getLastRequestResponseInformation()");
        }

        String logMessage = "";

        try {
            logMessage += "Last URA request URL:\n" + this.uraClient.lastRequestToString() + "\n";
        } catch (Exception e) {
            logMessage += "Last URA request URL:\n" +
                    "Exception occurred while compiling last URA request: " +
                    e.getLocalizedMessage() + "\n";
        }

        logMessage += "\nLast URA server response:\n";
        try {
            logMessage += this.uraClient.lastResponseToString() + "\n";
        } catch (Exception e) {
            logMessage += "Exception occurred while compiling last URA response: " +
                    e.getLocalizedMessage() + "\n";
        }
        logMessage += "\n";

        return logMessage;
    }

    @Override
    public void onFailWithException(Exception exception) {

        if (Log.W) {
            Log.w(TAG, "onFailWithException()");
        }

        // The checks run in order, and each handled case returns; a UraException that matches no
        // case falls through to the unknown-exception report at the end.
        if (exception instanceof UraException) {

            final UraException uraException = (UraException) exception;

            // An invalid-response error with code 0 and no raw connection string is treated as an
            // empty reply: the query restarts without counting an attempt.
            if (uraException.getDomain().
                    equals("de.quavatra.realtime.app.UraInvalidResponseErrorDomain") &&
                    uraException.getCode() == 0 &&
                    uraException.getUserInfo().get("de.quavatra.realtime.app.UraRawConnectionStringKey") == null) {

                if (Log.D) {
                    Log.d(TAG, "onFailWithUraException() - Empty server response: " +
                            uraException.getUserInfo().get("de.quavatra.realtime.app.UraRawConnectionStringKey"));
                }

                stopQuery();
                retryQuery();

                if (Log.D) {
                    Log.d(TAG, "onFailWithUraException() - Ignored error: " +
                            uraException.getMessage());
                }

                return;
            }

            // A 416 status counts as a live server with no data, so the listener gets an empty
            // response and the query stops without a retry.
            if (uraException.getDomain().equals("de.quavatra.realtime.app.UraHttpStatusErrorDomain")
                    && uraException.getCode() == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {

                serverResponding = true;
                otherServerFailedInRow = false;
                listener.onReceiveEmptyUraResponse();
                stopQuery();

                return;
            }

            // A 502 status is handled exactly like 416: live server, empty response, no retry.
            if (uraException.getDomain().equals("de.quavatra.realtime.app.UraHttpStatusErrorDomain")
                    && uraException.getCode() == HttpStatus.SC_BAD_GATEWAY) {

                serverResponding = true;
                otherServerFailedInRow = false;
                listener.onReceiveEmptyUraResponse();
                stopQuery();

                return;
            }

            // Any other invalid-response error is reported as a failure to get a response, with no
            // retry.
            if (uraException.getDomain().equals("de.quavatra.realtime.app.UraInvalidResponseErrorDomain")) {
                listener.onFailGettingResponse();
                stopQuery();

                return;
            }
        } else {

            // For exceptions that are not UraException, the device network is checked first; with
            // no active connected network the failure is reported as missing internet.
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                if (Log.E) {
                    Log.e(TAG, "onFailWithoutInternetConnection() - Active connection "
                            + "failed while receiving data", exception);
                }

                stopQuery();
                listener.onFailWithoutInternetConnection();

                return;
            }
        }

        // Reached only with a working network: 404 means no URA server, 302 is reported as missing
        // internet, and 400 counts toward the same attempt limit as timeouts.
        if (exception instanceof HttpResponseException) {
            final HttpResponseException httpException = (HttpResponseException) exception;
            switch (httpException.getStatusCode()) {

                case HttpURLConnection.HTTP_NOT_FOUND: {
                    stopQuery();
                    listener.onFailWithoutUraServer();
                    return;
                }

                case HttpURLConnection.HTTP_MOVED_TEMP: {
                    stopQuery();
                    listener.onFailWithoutInternetConnection();
                    return;
                }

                case HttpURLConnection.HTTP_BAD_REQUEST: {
                    stopQuery();

                    queryAttemptCount++;

                    // With 3 attempts, two 400 failures retry, and the third resets the count and
                    // reports onFailGettingResponse.
                    if (queryAttemptCount < getQueryAttempts()) {
                        this.retryQuery();
                    } else {
                        queryAttemptCount = 0;
                        listener.onFailGettingResponse();
                    }

                    return;
                }
            }
        }

        // Other HTTP statuses, other exception types and unmatched UraExceptions all end here.
        if (Log.E) {
            Log.e(TAG, "onFailWithUnknownException() - Uncorrectable Exception: "
                    + exception.getMessage());
        }

        listener.onFailWithUnknownException(exception);
        this.stopQuery();
    }

    @Override
    public void onReceiveUraResponse(final UraResponse response) {

        if (Log.V) {
            Log.v(TAG, "onReceiveUraResponse()");
        }

        // Any response, version responses included, ends a run of failed attempts.
        queryAttemptCount = 0;

        // Response type 4 is the URA version response
        if (!(response.getResponseType() == UraResponse.URA_VERSION_RESPONSE)) {
            serverResponding = true;
            otherServerFailedInRow = false;
        } else {
            receivedUraVersionResponseFromServer = true;
        }

        // The replacement is applied before the response reaches the listener, so the listener
        // only sees the replaced content.
        if (Configuration.getConfiguration().getServer().getStringReplacement().isEnabled()) {
            stringReplacer.replaceOccurrences(response);
        }

        listener.onReceiveUraResponse(response);
    }

    @Override
    public void onFinishProcessingUraQuery() {

        if (Log.V) {
            Log.v(TAG, "onFinishProcessingUraQuery()");
        }

        // Version responses are counted here rather than in onReceiveUraResponse, so a server
        // counts as responding only once it has finished a whole query.
        if (receivedUraVersionResponseFromServer) {
            // We count an UraVersionResponse as a sign of a working server.
            serverResponding = true;
        }

        // Only an active subscription is rescheduled; one-time or stopped queries are just
        // forwarded to the listener.
        if (!performingOneTimeQuery && !isQueryStopped()) {

            if (isStreamUpdates()) {

                if (Log.E) {
                    Log.e(TAG, "onFinishProcessingUraQuery() - Error: Server "
                            + "closed connection.");
                }

            } else {
                listener.onFinishProcessingUraQuery();

                // The handler is reused across polls and cleared only by stopQuery.
                if (updateQueryHandler == null) {
                    updateQueryHandler = new Handler();
                }
                // With a 20 s interval, repeatQuery runs after 20000 ms and calls stopQuery, then
                // startSubscribingToQuery with a fresh timeout check.
                updateQueryHandler.postDelayed(repeatQueryRunnable,
                        getPollingIntervalInS() * 1000L);
            }
        } else {
            listener.onFinishProcessingUraQuery();
        }
    }

    public UraQuery getQuery() {
        return query;
    }

    /**
     * onQueryListener must be set before onSetClientInfo runs, because the location callbacks call
     * it; without client info it is called at once, on the caller's thread.
     */
    public void setQuery(UraQuery query, @NonNull OnQueryListener onQueryListener) {
        this.onQueryListener = onQueryListener;
        this.query = query;
        if (Configuration.getConfiguration().getServer().isExtendRequestWithClientInfo()) {
            onSetClientInfo();
        } else {
            this.onQueryListener.onReadyToStartQuery();
        }
    }

    private void onSetClientInfo() {
        if (Log.D) {
            Log.d(TAG, "onSetClientInfo()");
        }
        // The client id is attached before the location lookup starts, so it is present even if
        // the lookup fails.
        query.setClientId(UuidUtil.getUuid(context));
        // Exactly one of onConnected, onConnectionSuspended or onConnectionFailed then calls
        // onReadyToStartQuery, so the query can start with or without a location.
        LocationServicesHelper locationServicesHelper = new LocationServicesHelper();
        locationServicesHelper.setGoogleApiClientListener(this);
        locationServicesHelper.createGoogleApiClient();
    }

    @Override
    public void onConnected(Bundle bundle, Location lastLocation) {
        if (Log.D) {
            Log.d(TAG, "GoogleApiClient.onConnected()");
        }
        // With no last known location, the query is sent with no location; otherwise it is set in
        // the form "[52.5,13.4]" from latitude and longitude.
        if (lastLocation != null) {
            query.setClientLocation("[" +
                    lastLocation.getLatitude() + "," +
                    lastLocation.getLongitude() +
                    "]");
        }
        onQueryListener.onReadyToStartQuery();
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (Log.D) {
            Log.d(TAG, "GoogleApiClient.onConnectionSuspended()");
        }
        // Suspension still releases the caller, so the query starts without a location.
        onQueryListener.onReadyToStartQuery();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (Log.D) {
            Log.d(TAG, "GoogleApiClient.onConnectionFailed()");
        }
        // A failed connection likewise lets the query start without a location.
        onQueryListener.onReadyToStartQuery();
    }

    private String getUraServerUrl() {
        return Configuration.getConfiguration().getServer().
                getUraServerFullUrl();
    }

    private String getUraBackupUrl() {
        return Configuration.getConfiguration().getServer().
                getBackup().getUrl();
    }

    private int getTimeOutInS() {
        return Configuration.getConfiguration().getServer()
                .getConnectionTimeoutInS();
    }

    private int getQueryAttempts() {
        return Configuration.getConfiguration().getServer().
                getMaxNumberOfConnectionAttempts();
    }

    /**
     * A constant false, so the streaming branch in onFinishProcessingUraQuery is not taken and
     * subscriptions always poll.
     */
    private boolean isStreamUpdates() {
        return false;
    }

    private int getPollingIntervalInS() {
        return Configuration.getConfiguration().getServer().getPolling()
                .getIntervalInS();
    }

    public UraAppClientListener getListener() {
        return listener;
    }

    public void setListener(UraAppClientListener listener) {
        this.listener = listener;
    }

    /**
     * Guarded by lock because the flag is read in callbacks and written by start and stop calls.
     */
    private void setQueryStopped(final boolean queryStopped) {
        synchronized (lock) {
            this.queryStopped = queryStopped;
        }
    }

    private boolean isQueryStopped() {
        synchronized (lock) {
            return queryStopped;
        }
    }
}
