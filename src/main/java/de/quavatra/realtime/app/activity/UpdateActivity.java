/*
 * Shows the update screen by hosting a single UpdateFragment under a support toolbar with an up
 * button, and forwards error-report requests from the base activity to that fragment. On creation
 * it first looks for a fragment already attached under its tag, for example one kept across a
 * configuration change. Only if none is found does it create a new fragment, passing on the
 * launching intent's extras.
 */
package de.quavatra.realtime.app.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.UpdateFragment;
import de.quavatra.realtime.app.util.Log;

public class UpdateActivity extends BaseActivity {

    private static final String TAG = UpdateActivity.class.getName();
    private static final String UPDATE_FRAGMENT_TAG = TAG + ".UPDATE_FRAGMENT_TAG";

    private UpdateFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Log.D) Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        // Set before the layout is inflated, so the base activity can offer error reporting for
        // this screen; onReportError below answers that request.
        isErrorReportingAvailable = true;
        setContentView(R.layout.activity_update);

        //use new material toolbars and support actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_shadow);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        setTitle(R.string.update);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change the activity object is new and this field is null again,
        // but the FragmentManager has already re-attached the old fragment, so it is looked up by
        // tag first.
        if (fragment == null) {
            // try to restore fragment
            fragment = (UpdateFragment) fragmentManager.findFragmentByTag(UPDATE_FRAGMENT_TAG);
        }

        // A fragment is created only when the tag lookup also found nothing, which stops two
        // fragments stacking in the same container.
        if (fragment == null) {
            // start new UpdateFragment
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragment = new UpdateFragment();
            // The intent extras may be null, in which case the fragment gets no arguments.
            fragment.setArguments(getIntent().getExtras());

            // The tag given here is the one the lookup above searches for on the next creation.
            fragmentTransaction.replace(R.id.fragment_update, fragment, UPDATE_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onReportError() {
        if (Log.D) Log.d(TAG, "onReportError()");

        // Handled entirely by the fragment this activity holds.
        fragment.onReportError();
    }
}
