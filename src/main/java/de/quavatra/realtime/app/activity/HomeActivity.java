/*
 * Builds the page list once in onCreate, lets a FragmentPagerAdapter serve those same fragment
 * objects, and routes every page change through selectPage, which swipes the old page out and the
 * new one in and stores the index. Intents, whether at launch or through newIntentCalled, are
 * sorted by handleIntent into NFC, journey-search, search and suggestion cases. Journey requests
 * go through pendingJourneySearch: showJourneySearch parks a bundle and switches to the journey
 * page, and applyPendingJourneySearch consumes it once, posted after that page resumes. The
 * connectivity receiver is registered only between onResume and onPause.
 */
package de.quavatra.realtime.app.activity;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.GsonBuilder;

import net.hockeyapp.android.FeedbackManager;

import java.util.ArrayList;
import java.util.List;

import de.quavatra.realtime.app.BuildConfig;
import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.broadcastreceiver.ConnectivityChangeReceiver;
import de.quavatra.realtime.app.dialog.IvuColorsAlertDialogBuilder;
import de.quavatra.realtime.app.fragment.AboutFragment;
import de.quavatra.realtime.app.fragment.BookmarksFragment;
import de.quavatra.realtime.app.fragment.JourneySearchFragment;
import de.quavatra.realtime.app.fragment.NearMeFragment;
import de.quavatra.realtime.app.fragment.NfcCardReaderFragment;
import de.quavatra.realtime.app.fragment.StopPointsMapFragment;
import de.quavatra.realtime.app.fragment.TicketFragment;
import de.quavatra.realtime.app.fragment.UpdateCheckerFragment;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.ura.response.adapter.LocationAdapter;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.ErrorReporter;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.view.HomeViewPager;

import static de.quavatra.realtime.app.fragment.JourneySearchSettingsFragment.ARGUMENT_KEY_IS_START_LOCATION;
import static de.quavatra.realtime.app.fragment.JourneySearchSettingsFragment.ARGUMENT_KEY_SELECTED_LOCATION;

/**
 * The start screen: the pages near me, stop map, bookmarks, journey search and, as the
 * configuration says, ticket, card reader and about, in a swipe pager. It reopens the last page,
 * hosts the headless update checker and hands journey-search and NFC intents on to their pages. As the searchable
 * activity it lets SearchActivity pick the location of a search, or takes a suggestion's, as the journey's destination.
 */
public class HomeActivity extends ActionItemBaseActivity implements SwipeNavigationParent,
        BookmarksFragment.OnJourneySearchPresetSelectedListener,
        JourneySearchFragment.OnJourneySearchFragmentResumeListener,
        UpdateCheckerFragment.OnBaseVersionUpdateAvailableListener,
        ConnectivityChangeReceiver.ConnectivityChangedListener {

    private static final String TAG = HomeActivity.class.getName();

    /**
     * Key in the activity's preferences, not in saved state, so the last page is reopened on every
     * launch.
     */
    private static final String SELECTED_INDEX_KEY = HomeActivity.class.getName() + ".SELECTED_INDEX";
    private static final String JOURNEY_SEARCH_PRESET_KEY = TAG + ".JOURNEY_SEARCH_PRESET";
    private static final String UPDATE_CHECKER_FRAGMENT_TAG = TAG + ".UPDATE_CHECKER";
    /**
     * Matched in onActivityResult to pick out the result of SearchActivity.
     */
    private static final int SEARCH_REQUEST_CODE = 1;

    private HomeViewPager viewPager;
    /**
     * Kept aligned with pageTitles by addPage: the same index gives a page and its title.
     */
    private final List<Fragment> pages = new ArrayList<>();
    private final List<Integer> pageTitles = new ArrayList<>();
    /**
     * -1 means no page has been swiped in yet, so the first selectPage has nothing to swipe out.
     */
    private int currentIndex = -1;

    private ConnectivityChangeReceiver connectivityChangeReceiver;

    /**
     * A journey search preset or location selection waiting for the journey page to resume.
     */
    private Bundle pendingJourneySearch;

    /**
     * Extras that open the journey page and search with the start and destination of the preset.
     */
    public static Bundle newIntentExtras(JourneySearchPreset preset) {
        Bundle extras = new Bundle();
        // handleIntent recognises these extras by this key and routes them to the journey page.
        extras.putSerializable(JOURNEY_SEARCH_PRESET_KEY, preset);
        return extras;
    }

    /**
     * Extras that open the journey page with the location as its start (true) or destination.
     */
    public static Bundle newLocationSelectionExtras(Location location, boolean isStart) {
        Bundle extras = new Bundle();
        extras.putSerializable(ARGUMENT_KEY_SELECTED_LOCATION, location);
        // applyPendingJourneySearch reads this with getBoolean, whose default false means
        // destination.
        extras.putBoolean(ARGUMENT_KEY_IS_START_LOCATION, isStart);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.V) Log.v(TAG, "onCreate()");
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_shadow));

        try {
            FeedbackManager.register(this, BuildConfig.HOCKEY_APP_ID);
        } catch (IllegalArgumentException e) {
            // HockeyApp takes only a 32-digit hex app id; without one the error report cannot open.
            Log.w(TAG, "onCreate() - FeedbackManager not registered: " + e.getMessage());
        }

        // Must run before the two lines after it, which both read pages.size().
        createPages();
        viewPager = (HomeViewPager) findViewById(R.id.pager);
        // A limit equal to the page count keeps every page's fragment alive while swiping, so the
        // swipe callbacks reach live pages.
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a restore the fragment manager already holds the checker under this tag; adding
        // again would run a second one.
        if (fragmentManager.findFragmentByTag(UPDATE_CHECKER_FRAGMENT_TAG) == null) {
            fragmentManager.beginTransaction().add(new UpdateCheckerFragment(), UPDATE_CHECKER_FRAGMENT_TAG).commit();
        }

        int index = getPreferences(MODE_PRIVATE).getInt(SELECTED_INDEX_KEY, 0);
        // The stored index is checked because the page count depends on configuration and NFC
        // hardware: a stored 6 with only 5 pages falls back to 0.
        viewPager.setCurrentItem(index < pages.size() ? index : 0, false);
        // Only on a fresh create; after a restore the intent was already handled, and handling it
        // again would reapply a preset or restart a search.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    /**
     * Creates the pages once; after a restore the fragment manager already holds them under the
     * pager's tags.
     */
    private void createPages() {
        Configuration configuration = Configuration.getConfiguration();
        // The order of addPage calls fixes each page's index; the optional pages always come after
        // the four fixed ones.
        addPage(R.string.title_near_me, new NearMeFragment());
        addPage(R.string.title_map, StopPointsMapFragment.newInstance(true));
        addPage(R.string.title_bookmarks, new BookmarksFragment());
        addPage(R.string.title_journey_search, new JourneySearchFragment());
        if (configuration.getSimpleSmsEticketing().isEnabled()) {
            addPage(R.string.title_ticket, new TicketFragment());
        }
        // getDefaultAdapter returns null on a device without NFC, so the card reader page is left
        // out there.
        if (configuration.getNfcReader().isEnabled() && NfcAdapter.getDefaultAdapter(this) != null) {
            addPage(R.string.title_card_reader, new NfcCardReaderFragment());
        }
        if (!configuration.getAppearance().getAndroid().isAboutInActionOverflowEnabled()) {
            addPage(R.string.about, new AboutFragment());
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (int i = 0; i < pages.size(); i++) {
            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>";
            // taking the restored ones keeps pages the same objects the pager shows, so the casts
            // and isAdded checks reach attached fragments.
            Fragment restored = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            if (restored != null) {
                pages.set(i, restored);
            }
        }
    }

    private void addPage(int titleId, Fragment page) {
        pageTitles.add(titleId);
        pages.add(page);
    }

    private void selectPage(int position) {
        // Repeated calls for the same position, such as onResume after onPageSelected, do nothing.
        if (position == currentIndex) {
            return;
        }
        // Every page is cast to OnSwipeNavigationListener, so each page added must implement it.
        if (currentIndex >= 0 && currentIndex < pages.size()) {
            ((OnSwipeNavigationListener) pages.get(currentIndex)).onSwipeOut();
        }
        currentIndex = position;
        getPreferences(MODE_PRIVATE).edit().putInt(SELECTED_INDEX_KEY, position).apply();
        ((OnSwipeNavigationListener) pages.get(position)).onSwipeIn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the first start: with stored index 0, setCurrentItem(0) changes nothing and fires
        // no onPageSelected, so currentIndex stays -1 until this call swipes page 0 in.
        selectPage(viewPager.getCurrentItem());
        // A new receiver each resume, paired with the unregister in onPause; unregistering one
        // that was never registered would throw.
        connectivityChangeReceiver = new ConnectivityChangeReceiver();
        connectivityChangeReceiver.setListener(this);
        IntentFilter filter = new IntentFilter(ConnectivityChangeReceiver.NETWORK_CONNECTIVITY_ACTION_KEY);
        filter.addAction(ConnectivityChangeReceiver.LOCATION_CONNECTIVITY_ACTION_KEY);
        registerReceiver(connectivityChangeReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityChangeReceiver);
        connectivityChangeReceiver = null;
    }

    @Override
    protected void newIntentCalled(Intent intent) {
        // Stored so a later getIntent returns this intent rather than the launch one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Cases are tested in this order; an NFC intent wins even if it carries journey extras.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i) instanceof NfcCardReaderFragment) {
                    viewPager.setCurrentItem(i);
                    // A card reader page not yet attached gets only the page switch, not the
                    // intent.
                    if (pages.get(i).isAdded()) {
                        ((NfcCardReaderFragment) pages.get(i)).handleNewIntent(intent);
                    }
                }
            }
        } else if (intent.getExtras() != null && (intent.hasExtra(JOURNEY_SEARCH_PRESET_KEY)
                || intent.hasExtra(ARGUMENT_KEY_SELECTED_LOCATION))) {
            showJourneySearch(intent.getExtras());
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            startActivityForResult(new Intent(this, SearchActivity.class)
                    .putExtra(SearchManager.QUERY, intent.getStringExtra(SearchManager.QUERY)), SEARCH_REQUEST_CODE);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // a search suggestion, its location in the data (SearchSuggestionContentProvider)
            showDestination(intent.getDataString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted search result carries the location; cancelling leaves the journey page
        // as it is.
        if (requestCode == SEARCH_REQUEST_CODE && resultCode == RESULT_OK) {
            showDestination(data.getStringExtra(SearchActivity.LOCATION_KEY));
        }
    }

    /**
     * Opens the journey page with the location, as SearchActivity and the suggestions encode it, as the destination.
     */
    private void showDestination(String locationAsString) {
        // Gson with the LocationAdapter registered for UraResponseEntity reads the JSON string,
        // and the result is cast to Location; false makes it the destination.
        Location location = (Location) new GsonBuilder().registerTypeAdapter(UraResponseEntity.class,
                new LocationAdapter()).create().fromJson(locationAsString, UraResponseEntity.class);
        showJourneySearch(newLocationSelectionExtras(location, false));
    }

    /**
     * Switches to the journey page; the preset or location is applied when that page resumes.
     */
    private void showJourneySearch(Bundle journeySearch) {
        // Parked before switching: if the page is not resumed yet, its own onResume calls
        // onJourneySearchFragmentResume later and picks the bundle up.
        pendingJourneySearch = journeySearch;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i) instanceof JourneySearchFragment) {
                viewPager.setCurrentItem(i);
                if (pages.get(i).isResumed()) {
                    onJourneySearchFragmentResume((JourneySearchFragment) pages.get(i));
                }
            }
        }
    }

    @Override
    public void onJourneySearchFragmentResume(final JourneySearchFragment fragment) {
        // The page calls this from its own onResume, before its settings resume and, on a fresh view, preselect the
        // device location as the start; applied after them, the preset or location stands.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                applyPendingJourneySearch(fragment);
            }
        });
    }

    private void applyPendingJourneySearch(JourneySearchFragment fragment) {
        if (pendingJourneySearch == null) {
            return;
        }
        Bundle journeySearch = pendingJourneySearch;
        // Cleared before applying, so a later resume of the page does not apply the same request
        // twice.
        pendingJourneySearch = null;
        // A preset takes precedence; any other bundle is treated as a location selection.
        if (journeySearch.containsKey(JOURNEY_SEARCH_PRESET_KEY)) {
            JourneySearchPreset preset = (JourneySearchPreset) journeySearch.getSerializable(JOURNEY_SEARCH_PRESET_KEY);
            if (preset != null) {
                fragment.OnSearchHistoryItemClick(preset);
            }
        } else {
            Location location = (Location) journeySearch.getSerializable(ARGUMENT_KEY_SELECTED_LOCATION);
            if (journeySearch.getBoolean(ARGUMENT_KEY_IS_START_LOCATION)) {
                fragment.setStartLocation(location);
            } else {
                fragment.setDestinationLocation(location);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item starts the system search; as the searchable activity, its ACTION_SEARCH
        // intent comes back here through handleIntent.
        return item.getItemId() == R.id.menu_search ? onSearchRequested() : super.onOptionsItemSelected(item);
    }

    @Override
    public void onJourneySearchPresetSelected(JourneySearchPreset journeySearchPreset) {
        showJourneySearch(newIntentExtras(journeySearchPreset));
    }

    @Override
    public boolean isSwipedIn(OnSwipeNavigationListener page) {
        // Compares by identity against the current page; false before any page is swiped in.
        return currentIndex >= 0 && currentIndex < pages.size() && pages.get(currentIndex) == page;
    }

    @Override
    public void onBaseVersionUpdateAvailable(String baseVersion, String newBaseVersion) {
        if (Log.D) Log.d(TAG, "onBaseVersionUpdateAvailable() " + baseVersion + " -> " + newBaseVersion);
        // Update starts UpdateActivity; cancel only dismisses the dialog.
        new IvuColorsAlertDialogBuilder(this)
                .setTitle(R.string.update)
                .setMessage(R.string.update_available)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(HomeActivity.this, UpdateActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onConnectivityChanged(int status, Intent intent) {
        // The receiver has already asked the update checker to recheck the base version.
        if (Log.D) Log.d(TAG, "onConnectivityChanged() status " + status);
    }

    @Override
    public void onReportError() {
        if (Log.D) Log.d(TAG, "onReportError()");
        ErrorReporter errorReporter = new ErrorReporter(this);
        String report = errorReporter.generalInformation(HomeActivity.class);
        // The journey page adds its own details to the general report; other pages add nothing.
        Fragment page = pages.get(viewPager.getCurrentItem());
        if (page instanceof JourneySearchFragment) {
            report += ((JourneySearchFragment) page).onReportError();
        }
        errorReporter.reportError(report, null, null);
    }

    /**
     * getItem is asked only for positions the fragment manager has no tagged fragment for, so
     * returning list entries keeps the list and the pager in step.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter {

        HomePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(pageTitles.get(position));
        }
    }
}
