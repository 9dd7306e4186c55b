package de.quavatra.realtime.app.util;

import android.content.Context;

import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraBaseVersionResponse;
import de.quavatra.realtime.app.ura.response.UraResponse;

import java.util.Arrays;

/**
 * Takes care of checking if the database content needs to be updated,
 * by comparing the server base version with the locally stored version.
 */
public class UraBaseVersionChecker implements UraAppClientListener {

    private UraAppClient uraClient = null;
    private StaticMapDataFacadeSync staticMapDataFacade = null;
    private Context context = null;
    private UraBaseVersionCheckerListener listener = null;

    public UraBaseVersionChecker(Context context) {
        super();
        this.context = context;
    }

    /**
     * Retrieves the current base version from the URA server.
     */
    public void retrieveBaseVersionFromServer() {

        // Only the first call creates the client and starts the query. uraClient is never cleared,
        // so later calls do nothing.
        if (uraClient == null) {

            uraClient = new UraAppClient(context);
            // The checker listener must be set before this call, because every callback uses it
            // without a null check.
            uraClient.setListener(this);

            uraClient.setQuery(createBaseVersionQuery(), new UraAppClient.OnQueryListener() {
                @Override
                public void onReadyToStartQuery() {
                    uraClient.startOneTimeQuery();
                }
            });
        }
    }

    /**
     * Currently does nothing.
     */
    public void performUpdateOfStaticMapDataBase() {
    }

    /**
     * Creates a query to retrieve the base version from the URA server.
     *
     * @return the base version query
     */
    private UraQuery createBaseVersionQuery() {
        final UraQuery uraQuery = new UraQuery();
        // Asks only for the base version, so the response holds no other data.
        uraQuery.setReturnList(Arrays.asList(new String[]{"baseversion"}));
        return uraQuery;
    }

    /**
     * Compares with local base version and notifies the listener.
     */
    private void notifyAboutServerBaseVersion(String serverBaseVersion) {

        lazilyInitializeFacade();

        boolean updateAvailable = false;

        String localBaseVersion = staticMapDataFacade.getBaseVersion();

        // An update is reported only if a local version exists and differs from the server
        // version. With no local version stored, updateAvailable stays false.
        if (localBaseVersion != null && !serverBaseVersion.equals(localBaseVersion)) {
            updateAvailable = true;
        }

        listener.onBaseVersionFromServerRetrieved(serverBaseVersion, updateAvailable);
    }

    /**
     * Creates a staticMapDataFacade object and stores it in the field staticMapDataFacade.
     */
    private void lazilyInitializeFacade() {
        if (staticMapDataFacade == null) {
            staticMapDataFacade = new StaticMapDataFacadeSync(context);
        }
    }

    @Override
    public void onReceiveUraResponse(UraResponse response) {
        // Response type 3 is the base version response
        if (response.getResponseType() == UraResponse.BASE_VERSION_RESPONSE) {
            notifyAboutServerBaseVersion(((UraBaseVersionResponse) response).getVersion());
        }
    }

    @Override
    public void onReceiveEmptyUraResponse() {
        // Empty responses and all failures are reported the same way to the listener: the base
        // version cannot be retrieved.
        listener.onBaseVersionFromServerCannotBeRetrieved();
    }

    @Override
    public void onFinishProcessingUraQuery() {
    }

    @Override
    public void onFailWithoutUraServer() {
        listener.onBaseVersionFromServerCannotBeRetrieved();
    }

    @Override
    public void onFailWithoutInternetConnection() {
        listener.onBaseVersionFromServerCannotBeRetrieved();
    }

    @Override
    public void onFailGettingResponse() {
        listener.onBaseVersionFromServerCannotBeRetrieved();
    }

    @Override
    public void onFailWithUnknownException(Exception exception) {
        listener.onBaseVersionFromServerCannotBeRetrieved();
    }

    public UraBaseVersionCheckerListener getListener() {
        return listener;
    }

    public void setListener(UraBaseVersionCheckerListener listener) {
        this.listener = listener;
    }
}
