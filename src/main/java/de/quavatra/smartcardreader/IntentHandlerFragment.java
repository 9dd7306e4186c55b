package de.quavatra.smartcardreader;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * A fragment that takes the NFC intents its host activity receives.
 */
public abstract class IntentHandlerFragment extends Fragment {

    /**
     * Keeps an intent to be handled once the fragment is resumed, e.g. the intent that started
     * the activity.
     *
     * @param intent intent to keep, may be null
     */
    public abstract void setIntent(Intent intent);

    /**
     * Handles an intent at once, e.g. a discovered NFC tag.
     *
     * @param intent intent to handle, may be null
     */
    public abstract void handleIntent(Intent intent);
}
