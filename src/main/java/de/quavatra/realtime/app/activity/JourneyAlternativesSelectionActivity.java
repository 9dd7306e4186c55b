/*
 * Lists the alternatives to one journey. A caller packs the original journey and the alternative
 * results with newIntentExtras. onCreate reads them into fields and, on a first start, builds a
 * JourneySearchResultsFragment from the original's id and the result list. After a restore it
 * finds the existing fragment by tag instead. Error reports join general app information with the
 * fragment's own report text.
 */
package de.quavatra.realtime.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.JourneySearchResultsFragment;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.util.ErrorReporter;
import de.quavatra.realtime.app.util.Log;

/**
 * Shows the alternatives of a selected journey in a list.
 */
public class JourneyAlternativesSelectionActivity extends BaseActivity {
    private static final String TAG = JourneyAlternativesSelectionActivity.class.getName();

    /**
     * Both extras keys are prefixed with the class name, so they cannot clash with other extras in
     * the same intent.
     */
    private static final String ORIGINAL_JOURNEY_EXTRAS_KEY = TAG + ".ORIGINAL_JOURNEY_EXTRAS_KEY";
    private static final String ALTERNATIVES_EXTRAS_KEY = TAG + ".ALTERNATIVES_EXTRAS_KEY";

    private static final String ALTERNATIVES_LIST_FRAGMENT_TAG = TAG + ".ALTERNATIVES_LIST_FRAGMENT_TAG";

    private JourneyWrapperResults alternatives;
    private JourneyWrapper originalJourney;

    private JourneySearchResultsFragment alternativesListFragment;

    /**
     * Puts both objects in as Serializable, matching the getSerializable casts in readExtras; the
     * bundle is sized for these two entries.
     */
    public static Bundle newIntentExtras(JourneyWrapper originalJourney, JourneyWrapperResults
            alternatives) {
        if (Log.D) Log.d(TAG, "newIntentExtras()");
        Bundle result = new Bundle(2);
        result.putSerializable(ORIGINAL_JOURNEY_EXTRAS_KEY, originalJourney);
        result.putSerializable(ALTERNATIVES_EXTRAS_KEY, alternatives);
        return result;
    }

    @Override
    public void onResume() {
        if (Log.D) Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Log.D) Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_journey_alternatives);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar_shadow));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Has to run before createFragment, which dereferences both originalJourney and
        // alternatives.
        readExtras();
        // A null state means a first start. After a restore the framework has already re-attached
        // the fragment, so it is only looked up.
        if (null == savedInstanceState) {
            createFragment();
        } else {
            findFragment();
        }
    }

    /**
     * A missing bundle is only logged, and a missing key leaves its field null, so createFragment
     * relies on the caller having used newIntentExtras.
     */
    private void readExtras() {
        if (Log.D) Log.d(TAG, "readExtras()");
        Bundle argumentBundle = getIntent().getExtras();
        if (argumentBundle == null) {
            if (Log.E) Log.e(TAG, "readExtras() - The given argumentBundle is null.");
        } else {
            if (argumentBundle.containsKey(ORIGINAL_JOURNEY_EXTRAS_KEY)) {
                originalJourney = (JourneyWrapper)argumentBundle.getSerializable(ORIGINAL_JOURNEY_EXTRAS_KEY);
            }

            if (argumentBundle.containsKey(ALTERNATIVES_EXTRAS_KEY)) {
                alternatives = (JourneyWrapperResults)argumentBundle.getSerializable(ALTERNATIVES_EXTRAS_KEY);
            }
        }
    }

    private void createFragment() {
        if (Log.D) Log.d(TAG, "createFragment()");
        // Needs the container in the current layout. The null check on the field keeps a second
        // list fragment from being built.
        if (findViewById(R.id.fragment_journey_selection) != null
                && alternativesListFragment == null) {
            // The original journey's id goes along with the alternative results, so the list can
            // refer back to the journey they replace.
            alternativesListFragment = JourneySearchResultsFragment.newInstance(originalJourney.getUuid(),
                    alternatives.getResultList());
            replaceFragment(R.id.fragment_journey_selection, alternativesListFragment,
                    ALTERNATIVES_LIST_FRAGMENT_TAG);
        }
    }

    private void replaceFragment(int container, Fragment fragment, String tag) {
        if (Log.D) Log.d(TAG, "replaceFragment() - tag: " + tag);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace clears whatever the container holds before the new fragment is added under its
        // tag.
        transaction.replace(container, fragment, tag);
        transaction.commit();
    }

    private void findFragment() {
        if (Log.D) Log.d(TAG, "findFragment()");
        FragmentManager manager = getSupportFragmentManager();
        // The tag lookup matches the one used in createFragment. The cast yields null if no
        // fragment was saved under it.
        if (alternativesListFragment == null) {
            alternativesListFragment = (JourneySearchResultsFragment)manager.findFragmentByTag
                    (ALTERNATIVES_LIST_FRAGMENT_TAG);
        }
    }

    @Override
    public void onReportError() {
        if (Log.D) Log.d(TAG, "onReportError()");
        ErrorReporter errorReporter = new ErrorReporter(this);
        // Joins the general information for this class with the fragment's report text, so the
        // fragment must exist by the time the menu item is chosen.
        errorReporter.reportError(errorReporter.generalInformation(JourneyAlternativesSelectionActivity.class) + alternativesListFragment.onReportError(), null, null);
    }
}
