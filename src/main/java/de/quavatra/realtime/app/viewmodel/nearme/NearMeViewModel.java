/*
 * Holds the list of nearby stop responses and notifies registered
 * OnSectionedListViewModelChangedListeners of changes. updateResponses swaps in a whole list and
 * compares it with the previous one: a size change fires onViewModelChanged, while an equal size
 * fires onSectionChanged for each position whose element differs by equals. newResponse,
 * removeResponse and moveResponse take the already-updated list from the caller and report a
 * single-section insert, remove or move, so listeners that read responses during the callback see
 * the new state.
 */
package de.quavatra.realtime.app.viewmodel.nearme;

import android.content.Context;

import de.quavatra.realtime.app.fragment.NearMeFragment;
import de.quavatra.realtime.app.model.nearme.NearMeStopInformation;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.viewmodel.OnSectionedListViewModelChangedListener;

import java.util.ArrayList;
import java.util.List;

public class NearMeViewModel {
	private final static String TAG = NearMeViewModel.class.getName();
	
	/**
	 * The field is replaced rather than mutated; the list passed in is stored by reference, so it
	 * is shared with the caller.
	 */
	protected List<NearMeStopInformation> responses = new ArrayList<>();
	private final ArrayList<OnSectionedListViewModelChangedListener> listeners = new ArrayList<>();

	protected final Context context;
	protected final NearMeFragment nearMeFragment;
	
	public NearMeViewModel(NearMeFragment nearMeFragment, List<NearMeStopInformation> nearMeStopInformations) {
		this.context = nearMeFragment.getActivity();
		this.nearMeFragment = nearMeFragment;

		// At construction the previous list is empty and no listener can be registered yet, so
		// this call only stores the list.
		updateResponses(nearMeStopInformations);
	}

	public void addOnViewModelChangedListener(OnSectionedListViewModelChangedListener listener) {
		if (Log.V)
            Log.v(TAG, "addOnViewModelChangedListener()");
		// Null is ignored, but duplicates are not checked: a listener added twice is notified
		// twice, and each remove drops one occurrence.
		if (listener != null) listeners.add(listener);
	}

	public void removeOnModelChangedListener(OnSectionedListViewModelChangedListener listener) {
		if (Log.V) Log.v(TAG, "removeOnViewModelChangedListener()");
		if (listener != null) listeners.remove(listener);
	}

	public void updateResponses(List<NearMeStopInformation> responses) {
		if (Log.V) Log.v(TAG, "updateResponses()");

		// copy of the previous responses to compare against
		List<NearMeStopInformation> tmp = new ArrayList<>(this.responses);
		
		// The snapshot was taken before this assignment, so the comparison sees the old contents
		// even when the field held the list that is passed in again.
		this.responses = responses;
		
		fireChanges(tmp);
	}

	private void fireChanges(List<NearMeStopInformation> previousResponses) {
		if (Log.V) Log.v(TAG, "fireChanges()");

		// Going from 3 to 4 stops fires one full refresh; going from 3 to 3 with only element 1
		// different fires onSectionChanged(1) alone.
		if (previousResponses.size() != responses.size()) {
			fireViewModelChanged();
		} else {
			for (int i = 0; i < responses.size(); i++) {
				if (!responses.get(i).equals(previousResponses.get(i)))
                    fireItemChanged(i);
			}
		}
	}

	private void fireViewModelChanged() {
        if (Log.V) Log.v(TAG, "fireViewModelChanged()");

        for (OnSectionedListViewModelChangedListener listener : listeners) listener.onViewModelChanged();
	}

	private void fireItemChanged(int index) {
        if (Log.V) Log.v(TAG, "fireItemChanged()");
		for (OnSectionedListViewModelChangedListener listener : listeners) listener.onSectionChanged(index);
	}

	public void newResponse(int position, List<NearMeStopInformation> responses){
		if (Log.V) Log.v(TAG, "newResponse() at index " + String.valueOf(position));
		
		// The list is assigned before notifying because NearMeRecyclerAdapter reads responses at
		// the inserted position inside the callback.
		this.responses = responses;
		for (OnSectionedListViewModelChangedListener listener : listeners) listener.onSectionRangeInserted(position, 1);
	}

	public void removeResponse(int position, List<NearMeStopInformation> responses){
		if (Log.V) Log.v(TAG, "removeResponse() at index " + String.valueOf(position));

		this.responses = responses;
		for (OnSectionedListViewModelChangedListener listener : listeners) listener.onSectionRangeRemoved(position, 1);
	}

	public void moveResponse(int fromPosition, int toPosition, List<NearMeStopInformation> responses){
		if (Log.V) Log.v(TAG, "moveResponse() from index " + String.valueOf(fromPosition) + " to index " + String.valueOf(toPosition));

		this.responses = responses;
		for (OnSectionedListViewModelChangedListener listener : listeners) listener.onSectionMoved(fromPosition, toPosition);
	}
}
