package de.quavatra.realtime.app.util.configuration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings of the URA server. The url is held without its protocol (e.g.
 * "localhost:18080/ura"); getUraServerFullUrl puts both together. The settings page changes url
 * and protocol separately, so clients created afterwards use the new values.
 */
public class ServerConfig implements ConfigEntity {

    // The protocol of the server, "http" or "https"
    private String protocol;

    // Host, port and path of the server, without the protocol
    private String url;

    // The major version of the URA 1/2 protocol, 1 or 2
    private int protocolVersion;

    // Time in seconds a query may take before it counts as failed
    private int connectionTimeoutInS;

    // How often a failed query is sent before the failure is reported
    private int maxNumberOfConnectionAttempts;

    // Flag that determines whether the client id and location are added to each request
    private boolean extendRequestWithClientInfo;

    private PollingConfig polling;
    private BackupConfig backup;
    private AuthenticationConfig authentication;
    private StringReplacementConfig stringReplacement;
    private StopPointTypeFilterConfig stopPointTypeFilter;
    private OnDemandTrafficConfig onDemandTraffic;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The base URL of the server, protocol and url joined, e.g. "http" and "localhost:18080/ura"
     * give "http://localhost:18080/ura". The clients append their request paths to it. Null when
     * no url is configured.
     */
    public String getUraServerFullUrl() {
        if (url == null) {
            return null;
        }
        return protocol + "://" + url;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getConnectionTimeoutInS() {
        return connectionTimeoutInS;
    }

    public int getMaxNumberOfConnectionAttempts() {
        return maxNumberOfConnectionAttempts;
    }

    public boolean isExtendRequestWithClientInfo() {
        return extendRequestWithClientInfo;
    }

    public PollingConfig getPolling() {
        return polling;
    }

    public BackupConfig getBackup() {
        return backup;
    }

    public AuthenticationConfig getAuthentication() {
        return authentication;
    }

    public StringReplacementConfig getStringReplacement() {
        return stringReplacement;
    }

    public StopPointTypeFilterConfig getStopPointTypeFilter() {
        return stopPointTypeFilter;
    }

    public OnDemandTrafficConfig getOnDemandTraffic() {
        return onDemandTraffic;
    }

    /**
     * Polling of the live data: when enabled, queries are repeated every intervalInS seconds
     * instead of being streamed.
     */
    public static class PollingConfig implements ConfigEntity {

        private boolean enabled;
        private int intervalInS;

        public boolean isEnabled() {
            return enabled;
        }

        public int getIntervalInS() {
            return intervalInS;
        }
    }

    /**
     * A second server that URA 1/2 queries turn to when the main server fails. Its url is a full
     * URL, protocol included.
     */
    public static class BackupConfig implements ConfigEntity {

        private boolean enabled;
        private String url;

        public boolean isEnabled() {
            return enabled;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Access to the server. No value of it is read.
     */
    public static class AuthenticationConfig implements ConfigEntity {
    }

    /**
     * Texts in server responses that are replaced: each key of the map by its value.
     */
    public static class StringReplacementConfig implements ConfigEntity {

        private boolean enabled;
        private HashMap<String, String> map;

        public boolean isEnabled() {
            return enabled;
        }

        public HashMap<String, String> getMap() {
            return map;
        }
    }

    /**
     * Stop point types the static stop data is restricted to when enabled. An empty list means
     * no restriction.
     */
    public static class StopPointTypeFilterConfig implements ConfigEntity {

        private boolean enabled;
        private ArrayList<String> stopPointTypeFilter;

        public boolean isEnabled() {
            return enabled;
        }

        public ArrayList<String> getStopPointTypeFilter() {
            return stopPointTypeFilter;
        }
    }

    /**
     * Where the list of on-demand services at stops is fetched from.
     */
    public static class OnDemandTrafficConfig implements ConfigEntity {

        private String configurationUrl;

        public String getConfigurationUrl() {
            return configurationUrl;
        }
    }
}
