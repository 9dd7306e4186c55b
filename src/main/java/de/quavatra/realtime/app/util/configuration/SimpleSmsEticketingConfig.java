package de.quavatra.realtime.app.util.configuration;

import java.util.HashMap;

/**
 * Settings of the ticket sale by SMS: the message text is sent to the phone number. The ticket
 * page is shown only when enabled; Configuration disables it on devices without telephony.
 */
public class SimpleSmsEticketingConfig implements ConfigEntity {

    // Flag that determines whether the ticket page is offered
    private boolean enabled;

    // The number the ticket SMS is sent to
    private String phoneNumber;

    // The text of the ticket SMS
    private String message;

    /**
     * The description shown on the ticket page, keyed by language code (e.g. "en"). The entry
     * "default" is used for languages without an entry of their own.
     */
    private HashMap<String, String> localizedInformation;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMessage() {
        return message;
    }

    public HashMap<String, String> getLocalizedInformation() {
        return localizedInformation;
    }
}
