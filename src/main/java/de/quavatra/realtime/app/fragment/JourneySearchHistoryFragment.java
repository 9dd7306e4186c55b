/*
 * Shows the user's stored journey search history as a list and forwards taps on its entries to an
 * outside listener. onCreateView inflates the layout, wires the clear button and fills the
 * recycler once. onResume makes this fragment the adapter's click listener and reloads, and
 * onPause removes it again. refreshData rereads the history, shows or hides the clear button,
 * updates the hasSearchHistory flag and hands the list to the adapter; clearing and onSwipeIn also
 * go through it. setListener needs to have been called before an entry is tapped, since each tap
 * is passed straight on.
 */
package de.quavatra.realtime.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.util.JourneySearchHistory;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.viewmodel.journeySearchHistory.JourneySearchHistoryRecyclerAdapter;

import java.util.List;

/**
 * A Fragment showing and handling a JourneySearch History of a user.
 * <p></p>
 * Clicks on history items are passed to the {@link OnSearchHistoryItemActionListener} set via {@link #setListener}.
 */
public class JourneySearchHistoryFragment extends Fragment implements JourneySearchHistoryRecyclerAdapter.OnItemActionListener {

    private static final String TAG = JourneySearchHistoryFragment.class.getSimpleName();
    private OnSearchHistoryItemActionListener listener;
    /**
     * Reflects the outcome of the latest refreshData and stays false until the first refresh.
     */
    private boolean hasSearchHistory;

    private JourneySearchHistoryRecyclerAdapter recyclerAdapter;

    private View root;
    private Button clearHistoryButton;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment JourneySearchHistoryFragment.
     */
    public static JourneySearchHistoryFragment newInstance() {
        if (Log.D) Log.d(TAG, "newInstance()");
        return new JourneySearchHistoryFragment();
    }

    public void setListener(OnSearchHistoryItemActionListener listener) {
        this.listener = listener;
    }

    public boolean hasSearchHistory() { return hasSearchHistory; }

    public JourneySearchHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (Log.D) Log.d(TAG, "onCreateView()");
        root = inflater.inflate(R.layout.fragment_journey_search_history, container, false);

        setupViews();
        return root;
    }

    private void setupViews() {

        clearHistoryButton = root.findViewById(R.id.clearHistoryButton);
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getContext is null while the fragment is detached, in which case the click does
                // nothing.
                if (getContext() != null) {
                    JourneySearchHistory.removeAllSearchHistories(getContext());
                    // Reloading after clearing empties the list and hides this button.
                    refreshData();
                }
            }
        });

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        if (Log.V) Log.v(TAG, "setupRecyclerView()");

        RecyclerView recycler = root.findViewById(R.id.recycler);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);
        recycler.setNestedScrollingEnabled(false);
        recyclerAdapter = new JourneySearchHistoryRecyclerAdapter(getContext());
        // The first fill happens here; onResume reloads again right afterwards.
        recyclerAdapter.setSearchHistories(JourneySearchHistory.getSearchHistory(getContext()));
        recycler.setAdapter(recyclerAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        if (Log.D) Log.d(TAG, "onResume()");
        super.onResume();

        // The adapter holds this fragment only between onResume and onPause, so taps made while
        // paused are not forwarded.
        recyclerAdapter.setListener(this);
        refreshData();
    }

    /**
     * Reloads the JourneySearch History and updates the views.
     */
    public void refreshData() {
        // Skipped when the fragment is not added, for example when onSwipeIn arrives before
        // attachment or after detachment, because getContext would then be null.
        if (isAdded()) {
            List<JourneySearchPreset> searchHistory = JourneySearchHistory.getSearchHistory(getContext());

            // For example, two stored presets make the button visible and set the flag to true,
            // while an empty list hides the button with GONE so it takes no space.
            if (searchHistory.size() > 0) {
                hasSearchHistory = true;
                clearHistoryButton.setVisibility(View.VISIBLE);
            } else {
                hasSearchHistory = false;
                clearHistoryButton.setVisibility(View.GONE);
            }
            recyclerAdapter.setSearchHistories(searchHistory);
            // Redraws every row for the newly loaded list.
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        if (Log.D) Log.d(TAG, "onPause()");
        super.onPause();

        // Dropping the reference keeps the adapter from calling back into a paused fragment.
        recyclerAdapter.setListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void OnSearchHistoryItemClick(JourneySearchPreset searchHistItem) {
        if (Log.D) Log.d(TAG, "OnSearchHistoryItemClick()");
        // Hands the tapped preset to whoever registered through setListener.
        listener.OnSearchHistoryItemClick(searchHistItem);
    }

    /**
     * Called when this Fragment "comes in" from left or right; reloads the data.
     */
    public void onSwipeIn() {
        if (Log.V) Log.v(TAG, "onSwipeIn()");
        // Reloads so the list picks up searches stored while another page was showing.
        refreshData();
    }

    /**
     * Receives clicks on items of the JourneySearch History.
     */
    interface OnSearchHistoryItemActionListener {
        void OnSearchHistoryItemClick(JourneySearchPreset searchHistItem);
    }
}
