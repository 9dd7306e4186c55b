/*
 * Runs a location search for the query delivered in the intent extras under SearchManager.QUERY
 * and returns the location the user picks. handleIntent reads the query, shows it in the title and
 * saves it as a recent search suggestion; a SearchFragment built with that query lists the
 * results. When the fragment reports a selection, the location is serialized to JSON with Gson and
 * returned under LOCATION_KEY with RESULT_OK; a null selection returns RESULT_CANCELED.
 */
package de.quavatra.realtime.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.SearchFragment;
import de.quavatra.realtime.app.ura.response.adapter.LocationAdapter;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.Log;

/**
 * Activity showing the results of a location search query and returning the selected location as its result.
 */
public class SearchActivity extends BaseActivity implements SearchFragment.OnLocationItemSelectedListener {

	private static final String TAG = SearchActivity.class.getName();
	private static final String SEARCH_FRAGMENT_TAG = TAG + ".SEARCH_FRAGMENT_TAG";
	/**
	 * The result extra holds the selected location as the JSON string produced by
	 * getLocationAsString.
	 */
	public static final String LOCATION_KEY = TAG + ".LOCATION_KEY";

	private String queryString;
	private SearchFragment searchFragment;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.D) Log.d(TAG, "onCreate()");

		setContentView(R.layout.activity_search);

		// The toolbar serves as the action bar, and its up arrow is handled in
		// onOptionsItemSelected.
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar_shadow));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// handleIntent must run before createFragment because the fragment is built with
		// queryString.
		handleIntent(getIntent());

		// On recreation the FragmentManager has already restored the fragment, so it is only
		// looked up by tag to avoid adding a second one.
		if (savedInstanceState == null) {
			createFragment();
		} else {
			findFragment();
		}
	}

	private void createFragment() {
		if (Log.D) Log.d(TAG, "createFragment()");

		if (findViewById(R.id.fragment_search) != null) {
			if (searchFragment == null) {
				searchFragment = SearchFragment.newInstance(queryString);

				replaceFragment(R.id.fragment_search, searchFragment, SEARCH_FRAGMENT_TAG);
			}
		}
	}

	private void replaceFragment(int fieldId, Fragment fragment, String tag) {
		if (Log.D) Log.d(TAG, "replaceFragment() - tag: " + tag);

		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(fieldId, fragment, tag);
		ft.commit();
	}

	private void findFragment() {
		if (Log.D) Log.d(TAG, "findFragment()");

		final FragmentManager fragmentManager = getSupportFragmentManager();

		if (searchFragment == null) {
			searchFragment = (SearchFragment) fragmentManager.findFragmentByTag(SEARCH_FRAGMENT_TAG);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Log.D) Log.d(TAG, "onNewIntent()");

		// setIntent makes later getIntent calls return this new search. Only the query, the title
		// and the saved suggestions change here; the fragment already shown is left as it is.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Log.D) Log.d(TAG, "handleIntent()");

		// Without extras, queryString keeps its previous value (null on first creation) and
		// nothing is saved.
		if (intent.getExtras() != null) {
			queryString = intent.getExtras().getString(SearchManager.QUERY);
			setTitle(getResources().getString(R.string.search_format, queryString));
			saveSearch(queryString);
		}
	}

	private void saveSearch(String queryString) {
		if (Log.D) Log.d(TAG, "saveSearch() - queryString: " + queryString);

		// The authority must name the app's recent-suggestions provider, and the mode flags must
		// match that provider's setup. QUERIES | 2LINES stores each query with an optional second
		// line, which is null here.
		SearchRecentSuggestions suggestions =
				new SearchRecentSuggestions(this, "de.quavatra.realtime.app.london.SearchSuggestion",
						SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
								| SearchRecentSuggestionsProvider.DATABASE_MODE_2LINES);
		suggestions.saveRecentQuery(queryString, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (Log.D) Log.d(TAG, "onCreateOptionsMenu()");

		getMenuInflater().inflate(R.menu.activity_search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Log.D) Log.d(TAG, "onOptionsItemSelected() - item: " + item.getTitle());

		final boolean returnValue;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Navigates to the parent activity declared for this one in the manifest.
				NavUtils.navigateUpFromSameTask(this);
				returnValue = true;
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		return returnValue;
	}

	@Override
	public void onItemSelected(Location location) {
		if (Log.D) Log.d(TAG, "terminate()");

		// A null location cancels the search instead of returning an empty result.
		if (location != null) {
			final Intent intent = new Intent();
			String locationAsString = getLocationAsString(location);
			intent.putExtra(LOCATION_KEY, locationAsString);
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}

	public String getLocationAsString(Location location) {
		if (Log.V) Log.v(TAG, "getLocationAsString()");

		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(UraResponseEntity.class, new LocationAdapter());
		Gson gson = gsonBuilder.create();

		// Serializing against the UraResponseEntity type makes Gson use the registered
		// LocationAdapter rather than reflecting over the Location fields.
		Type typeOfLocation = new TypeToken<UraResponseEntity>() {}.getType();
		return gson.toJson(location, typeOfLocation);
	}
}
