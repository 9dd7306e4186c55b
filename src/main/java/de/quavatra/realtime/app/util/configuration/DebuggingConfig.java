/*
 * Holds the debugging settings parsed from the JSON configuration: a mock-data flag, an
 * error-reporting flag and a logging level. Configuration.initConfig may later replace the last
 * two with values stored in shared preferences.
 */
package de.quavatra.realtime.app.util.configuration;

import de.quavatra.realtime.app.util.Log;

public class DebuggingConfig implements ConfigEntity {

    // Flag that determines whether mock data is enabled
    private boolean mockDataEnabled;

    // Flag that determines whether error reporting is enabled
    private boolean errorReportingEnabled;

    /**
     * Set from the config file, or from a stored preference name through Log.LoggingLevel.valueOf;
     * initConfig then hands it to Log.setLoggingLevels.
     */
    private Log.LoggingLevel loggingLevel;



    public boolean isErrorReportingEnabled() {
        return errorReportingEnabled;
    }

    public void setErrorReportingEnabled(boolean errorReportingEnabled) {
        this.errorReportingEnabled = errorReportingEnabled;
    }

    public boolean isMockDataEnabled() {
        return mockDataEnabled;
    }

    public void setMockDataEnabled(boolean mockDataEnabled) {
        this.mockDataEnabled = mockDataEnabled;
    }

    public Log.LoggingLevel getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(Log.LoggingLevel loggingLevel) {
        this.loggingLevel = loggingLevel;
    }
}
