/*
 * Shows a settings screen with two text preferences, the load server's address and its password,
 * stored under the keys svload_server and svload_password. The activity only puts the nested
 * fragment in its content, and the fragment builds the preference screen in code instead of from
 * an XML resource.
 */
package de.quavatra.smartcardreader.settings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;

import de.quavatra.smartcardreader.R;

/**
 * Settings of the card reader: address (host[:port]) and password of the load server, which
 * LoadSocket reads from the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content puts the fragment in place of the activity's whole
        // content view. The transaction is only scheduled by commit, so the preferences appear
        // once the fragment manager runs it.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new LoadServerPreferenceFragment())
                .commit();
    }

    /**
     * The two load server preferences.
     */
    public static class LoadServerPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());

            EditTextPreference server = new EditTextPreference(getActivity());
            // Readers look the values up by these keys, so renaming one here leaves any value
            // stored under the old key unread.
            server.setKey("svload_server");
            server.setTitle(R.string.svloadServer);
            screen.addPreference(server);

            EditTextPreference password = new EditTextPreference(getActivity());
            password.setKey("svload_password");
            password.setTitle(R.string.svloadPassword);
            // Only the on-screen editor is masked; the value is still persisted as an ordinary
            // string preference.
            password.getEditText().setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            screen.addPreference(password);

            setPreferenceScreen(screen);
        }
    }
}
