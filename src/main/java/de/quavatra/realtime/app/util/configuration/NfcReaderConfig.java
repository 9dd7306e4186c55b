package de.quavatra.realtime.app.util.configuration;

/**
 * Settings of the NFC card reader. The card reading page is offered only when enabled.
 */
public class NfcReaderConfig implements ConfigEntity {

    // Flag that determines whether the card reading page is offered
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
