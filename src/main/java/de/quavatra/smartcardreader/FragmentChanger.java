package de.quavatra.smartcardreader;

/**
 * Implemented by a host activity that passes its NFC intents to the fragment on screen.
 */
public interface FragmentChanger {

    /**
     * Tells the host which fragment is on screen now.
     *
     * @param fragment fragment that gets the next intents
     */
    void setFragment(IntentHandlerFragment fragment);
}
