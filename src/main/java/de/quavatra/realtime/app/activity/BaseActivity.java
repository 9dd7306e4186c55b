package de.quavatra.realtime.app.activity;

import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.WidgetHelper;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * This is the base class for all activities.
 * The class offers a function to get access to the information
 * if the app is currently visible or not.
 */
public class BaseActivity extends ActionBarActivity {
    /**
     * One static flag is shared by all activities. On a switch between two activities, the pause
     * of one clears it and the resume of the next sets it again.
     */
    private static boolean isVisible = false;
    /**
     * Whether this activity offers the error report menu item. It is only shown if error
     * reporting is also enabled in the configuration.
     */
    protected boolean isErrorReportingAvailable = false;

    /**
     * This method returns whether the app is currently visible to the user.
     */
    public static boolean isVisible() {
        return isVisible;
    }

    /**
     * Marks the app as visible and rebuilds the options menu.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        // Rebuilds the menu so that report item visibility follows the current configuration after
        // returning to the screen.
        invalidateOptionsMenu();
    }

    /**
     * Marks the app as no longer visible and refreshes the widgets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        // Widgets are refreshed every time any activity pauses, and are marked as refreshed by
        // leaving the app.
        WidgetHelper.immediateRefresh(this);
        WidgetHelper.setIsRefreshedByLeavingTheApp(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_base, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_report);
        // Both the subclass opt-in and the configuration flag must be true for the report item to
        // show.
        boolean visible = isErrorReportingAvailable && Configuration.getConfiguration().getDebugging().isErrorReportingEnabled();
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_report);
        // Checked again on every prepare, because the configuration may have changed since the
        // menu was created.
        boolean visible = isErrorReportingAvailable && Configuration.getConfiguration().getDebugging().isErrorReportingEnabled();
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Log.D) Log.d(BaseActivity.class.getName(), "onOptionsItemSelected()");
        boolean consumed;
        switch (item.getItemId()) {
            // Subclasses supply the report content by overriding onReportError; the default does
            // nothing.
            case R.id.menu_report:
                onReportError();
                consumed = false;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * This method gets called when the user clicks on the ReportError button
     * that appears either in the Menu or in the Overflow Menu (depending on
     * the Version of the Android OS).
     */
    public void onReportError() {
    }
}
