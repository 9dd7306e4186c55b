/*
 * Lets the user switch individual stop-point line and destination filters on or off, then returns
 * the edited list to the host activity as its result. The list of filter settings comes from the
 * fragment arguments on first creation and from saved instance state after that, and it is saved
 * again in onSaveInstanceState. The adapter, the checkbox callbacks, the show-all and clear-all
 * buttons and the apply button all read and change the same filterSettings list in place. A row
 * click toggles its checkbox, and onCheckedChanged writes the new value into the matching setting
 * and refreshes the button states.
 */
package de.quavatra.realtime.app.fragment;

import static de.quavatra.realtime.app.util.Log.D;
import static de.quavatra.realtime.app.util.Log.E;
import static de.quavatra.realtime.app.util.Log.I;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.FilterActivity;
import de.quavatra.realtime.app.model.StopPointFilterSetting;
import de.quavatra.realtime.app.util.ErrorReporter;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

public class FilterFragment extends ListFragment implements AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener {

	private static final String TAG = FilterFragment.class.getSimpleName();
	/**
	 * Both keys are prefixed with TAG, so argument and saved-state entries from this fragment stay
	 * apart from any other keys in the same bundles.
	 */
	private static final String ARGUMENT_KEY_FILTER_SETTINGS = TAG + "ARGUMENT_KEY_FILTER_SETTINGS";
	private static final String FILTER_SETTINGS_INSTANCE_STATE_KEY = TAG + "FILTER_SETTINGS_INSTANCE_STATE_KEY";

	/**
	 * Result code that onApplyFilter passes to setResult together with the edited list.
	 */
	public static final int FILTER_ACTIVITY_RESULT = 42;

	/**
	 * Shared by the adapter, the button logic and the returned result; settings are changed in
	 * place through setOn, and the whole list is replaced when it is read from arguments or saved
	 * state.
	 */
	private ArrayList<StopPointFilterSetting> filterSettings = new ArrayList<StopPointFilterSetting>();
	private RelativeLayout root = null;
	private ListViewAdapter listViewAdapter = null;

	private Button applyFilterButton = null;
	private Button clearAllButton = null;
	private Button showAllButton = null;

	public FilterFragment() {
		if (D) {
			Log.d(TAG, "new FilterFragment()");
		}
	}

	public static FilterFragment newInstance(List<StopPointFilterSetting> filterSettings) {
		if (D) {
			Log.d(TAG, "newInstance()");
		}
		FilterFragment fragment = new FilterFragment();
		Bundle arguments = new Bundle();
		// Copied into a fresh ArrayList because putParcelableArrayList takes an ArrayList, so
		// callers may pass any List.
		arguments.putParcelableArrayList(ARGUMENT_KEY_FILTER_SETTINGS, new ArrayList<StopPointFilterSetting>(filterSettings));
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
		if (I) {
			Log.i(TAG, "onCreateView()");
		}

		// Runs every time the view is created. Saved state takes priority over the arguments, so
		// checkbox changes made before a recreation are not reset to the initial settings.
		if(instanceState == null) {
			readArguments();
		} else {
			restoreInstanceState(instanceState);
		}

		// Inflate the layout for this fragment
		root = (RelativeLayout)inflater.inflate(R.layout.fragment_filter, container, false);

		if (root == null) {
			if (E) {
				Log.e(TAG, "onCreateView() - The given listView is null.");
			}
		} else {
			TextView messageTextView = (TextView)root.findViewById(R.id.messageTextView);
			long previewWindowInMin = Configuration.getConfiguration().getAppearance().getPreviewWindowInMin();

			// The localized format string receives the configured preview window as a long number
			// of minutes.
			messageTextView.setText(String.format(getResources().getString(R.string.filter_info_30_min), previewWindowInMin));

			applyFilterButton = (Button)root.findViewById(R.id.applyFilterButton);
			applyFilterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FilterFragment.this.onApplyFilter();
				}
			});

			clearAllButton = (Button)root.findViewById(R.id.clearAllButton);
			clearAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FilterFragment.this.onClearAllClicked();
				}
			});

			showAllButton = (Button)root.findViewById(R.id.showAllButton);
			showAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FilterFragment.this.onShowAllClicked();
				}
			});
		}

		return root;
	}

	/**
	 * Switches every setting on and swaps the button to clear-all. notifyDataSetChanged rebinds
	 * the rows so their checkboxes match, and listViewAdapter must already exist, which it does
	 * only after onStart.
	 */
	private void onShowAllClicked() {
		if(D) Log.d(TAG, "onShowAllClicked()");
		for (StopPointFilterSetting setting : filterSettings) {
			setting.setOn(true);
		}

		showAllButton.setVisibility(View.GONE);
		clearAllButton.setVisibility(View.VISIBLE);

		listViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Mirror of onShowAllClicked: switches every setting off, shows show-all in place of
	 * clear-all, and rebinds the rows.
	 */
	private void onClearAllClicked() {
		for (StopPointFilterSetting setting : filterSettings) {
			setting.setOn(false);
		}

		showAllButton.setVisibility(View.VISIBLE);
		clearAllButton.setVisibility(View.GONE);

		listViewAdapter.notifyDataSetChanged();
	}

	private void readArguments() {
		if(D) Log.d(TAG, "readArguments()");
		// Replaces the default empty list; newInstance always stores this key, so the list is
		// present whenever the fragment was built through it.
		filterSettings = getArguments().getParcelableArrayList(ARGUMENT_KEY_FILTER_SETTINGS);
	}

	private void restoreInstanceState(Bundle instanceState) {
		if(D) Log.d(TAG, "restoreInstanceState()");
		filterSettings = instanceState.getParcelableArrayList(FILTER_SETTINGS_INSTANCE_STATE_KEY);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(D) Log.d(TAG, "onSaveInstanceState()");

		// Stores the live list, including any in-place isOn changes, so restoreInstanceState gets
		// back exactly what the user last saw.
		outState.putParcelableArrayList(FILTER_SETTINGS_INSTANCE_STATE_KEY, filterSettings);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (I) {
			Log.i(TAG, "onStart()");
		}
		// A new adapter is made on each start; it holds no data of its own and reads
		// filterSettings directly, so it reflects whichever list was last read or restored.
		listViewAdapter = new ListViewAdapter();

		getListView().setAdapter(listViewAdapter);
		// ListFragment finds its list by android.R.id.list, so this is the same ListView that
		// getListView returned; it gets the row click handler here.
		ListView listView = (ListView) root.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
	}

	/**
	 * This class handles the filling of the list item views in the filter
	 * list.
	 */
	class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filterSettings.size();
		}

		@Override
		public Object getItem(int position) {
			return filterSettings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
            return 1;
        }

		@Override
        public int getItemViewType(int position) {
            return 0;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemView(position, convertView, parent);
		}
	}

	/**
	 * Reuses convertView when the list offers one, otherwise inflates a row, then binds line name,
	 * destination and checkbox from the setting at position.
	 */
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		RelativeLayout itemLayout = null;

		if (convertView == null) {
			itemLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.list_item_filter, parent, false);
		} else {
			itemLayout = (RelativeLayout) convertView;
		}

		if (itemLayout == null) {
			if (E) {
				Log.e(TAG, "getItemView() - The given RelativeLayout is null.");
			}
		} else {
			TextView lineNameTextView = (TextView) itemLayout.findViewById(R.id.lineNameTextView);
			TextView destinationTextView = (TextView) itemLayout.findViewById(R.id.destinationTextView);

			CheckBox checkBox = (CheckBox) itemLayout.findViewById(R.id.visibilityCheckBox);
			// Listener and position tag are set before setChecked. On a recycled row, setChecked
			// may fire onCheckedChanged, which then writes the setting's own value back to the
			// current position rather than to the row's old position.
			checkBox.setOnCheckedChangeListener(this);
			checkBox.setTag(R.string.index_tag, position);

			StopPointFilterSetting setting = filterSettings.get(position);

			lineNameTextView.setText(setting.getLineName());
			lineNameTextView.setContentDescription(getString(R.string.line_number, setting.getLineName()));

			// The destination line is hidden when the text is null or empty, so rows without a
			// destination show only the line name.
			if ((setting.getDestinationText() != null)&&(!setting.getDestinationText().equals(""))) {
                destinationTextView.setVisibility(View.VISIBLE);
                destinationTextView.setText(setting.getDestinationText());
                destinationTextView.setContentDescription(getString(R.string.towards_format, setting.getDestinationText()));
            } else {
            	destinationTextView.setVisibility(View.GONE);
			}

			checkBox.setChecked(setting.isOn());
            // Blocking focus on the children keeps the checkbox from taking the row's clicks, so
            // onItemClick on the ListView still fires.
            itemLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}

		return itemLayout;
	}

	/**
	 * Sets the buttons from the whole list. Example: with [on, on], only ifAllVisible stays true,
	 * so clear-all is shown and apply is enabled. With [on, off], both flags are false, so
	 * show-all and clear-all keep their visibility and apply stays enabled. With an empty list,
	 * both flags are true; the none-visible branch runs last, so show-all is shown and apply is
	 * disabled.
	 */
	private void updateButtonStates() {
		boolean ifNoneVisible = true;
		boolean ifAllVisible = true;

		for(StopPointFilterSetting setting : filterSettings) {
			ifNoneVisible = ifNoneVisible & !setting.isOn();
			ifAllVisible = ifAllVisible & setting.isOn();
		}

		if(ifAllVisible) {
			showAllButton.setVisibility(View.GONE);
			clearAllButton.setVisibility(View.VISIBLE);
		}

		if(ifNoneVisible) {
			showAllButton.setVisibility(View.VISIBLE);
			clearAllButton.setVisibility(View.GONE);
		}

		// Apply is disabled only when no setting is on, so the activity is never finished with
		// every line hidden.
		applyFilterButton.setEnabled(!ifNoneVisible);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The position comes from the tag set in getItemView. Without a tag, no setting changes,
		// but the buttons are still recomputed.
		Integer position = (Integer) buttonView.getTag(R.string.index_tag);

		if (position != null) {
			filterSettings.get(position).setOn(isChecked);
		}

		updateButtonStates();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Toggling the checkbox triggers onCheckedChanged, which updates the setting and the
		// buttons, so row clicks and checkbox taps share one path.
		CompoundButton checkBox = (CompoundButton) view.findViewById(R.id.visibilityCheckBox);
		checkBox.setChecked(!checkBox.isChecked());
	}

	/**
	 * This method handles the click on the apply filter button.
	 */
	public void onApplyFilter() {

		if (I) {
			Log.i(TAG, "onApplyFilter()");
		}
		Intent returnIntent = new Intent();
		// The list goes back under FilterActivity's key with its current isOn values, and the host
		// activity is then finished.
		returnIntent.putParcelableArrayListExtra(FilterActivity.ARGUMENT_KEY_FILTER_SETTINGS, filterSettings);
		getActivity().setResult(FILTER_ACTIVITY_RESULT, returnIntent);

		if (I) {
			Log.i(TAG, "onApplyFilter() - Finishing activity.");
		}
		getActivity().finish();
	}

	public void onReportError() {
		ErrorReporter errorReporter = new ErrorReporter(getActivity());
		errorReporter.reportError(errorReporter.generalInformation(FilterFragment.class)
				+ filterSettingsToString(), null, null);
	}

	/**
	 * Builds one tab-indented line per setting under a header. If toString throws, the exception
	 * message is appended, the remaining settings are skipped, and the report still ends with a
	 * blank line.
	 */
	private String filterSettingsToString() {
		String errorReport = "FilterSettings.\n";

		try {
		for(StopPointFilterSetting fs: filterSettings) {
			errorReport += "\t" + fs.toString() + "\n";
		}
		} catch (Exception e) {
            errorReport += "\tException occured while compiling filter list: " + e.getLocalizedMessage() + "\n";
		}

		errorReport += "\n";

		return errorReport;
	}
}
