package de.quavatra.realtime.app.util.configuration;

/**
 * Settings of the feedback e-mail. The feedback menu item is shown only when enabled.
 */
public class FeedbackConfig implements ConfigEntity {

    // Flag that determines whether the feedback menu item is offered
    private boolean enabled;

    // The recipient of the feedback e-mail
    private String emailAddress;

    public boolean isEnabled() {
        return enabled;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
