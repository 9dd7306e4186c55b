/*
 * Hosts the line filter screen in one fragment container. On a first start the filter settings
 * list passed in the launch intent goes into a new FilterFragment. After a restore, the fragment
 * that the framework re-attached is looked up by tag instead. Error reports from the menu are
 * passed on to that fragment.
 */
package de.quavatra.realtime.app.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.FilterFragment;
import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;

public class FilterActivity extends BaseActivity {
    private static final String TAG = FilterActivity.class.getName();
    /**
     * Shared by createFragments and findFragments, so a restored fragment can be found under the
     * same tag it was added with.
     */
    private static final String FILTER_FRAGMENT_TAG = TAG + ".FILTER_FRAGMENT_TAG";

    public static final String ARGUMENT_KEY_FILTER_SETTINGS = TAG + ".ARGUMENT_KEY_FILTER_SETTINGS";
    public static final int FILTER_ACTIVITY_RESULT = 42;

    private FilterFragment fragment;
    private FrameLayout fragmentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Log.D) Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        isErrorReportingAvailable = true;
        setContentView(R.layout.activity_filter);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar_shadow));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        fragmentFilter = (FrameLayout)findViewById(R.id.fragmentFilter);
        // A null state means a first start. Otherwise the framework has already restored the
        // fragment, and adding another would put two in the container.
        if (savedInstanceState == null) {
            createFragments();
        } else {
            findFragments();
        }

        setTitle(R.string.line_filters);
    }

    private void createFragments() {
        if (Log.D) Log.d(TAG, "createFragments()");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Null when the extra is absent. The list is handed to the fragment unchanged.
        ArrayList settings = getIntent().getParcelableArrayListExtra(ARGUMENT_KEY_FILTER_SETTINGS);
        // Without the container in the current layout no fragment is created, and the field stays
        // null.
        if (fragmentFilter != null) {
            fragment = FilterFragment.newInstance(settings);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragmentFilter, fragment, FILTER_FRAGMENT_TAG);
            transaction.commit();
        }
    }

    private void findFragments() {
        if (Log.D) Log.d(TAG, "findFragments()");
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentFilter != null) {
            fragment = (FilterFragment)fragmentManager.findFragmentByTag(FILTER_FRAGMENT_TAG);
        }
    }

    @Override
    public void onReportError() {
        if (Log.D) Log.d(TAG, "onReportError()");
        fragment.onReportError();
    }
}
