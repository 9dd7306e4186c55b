/*
 * Mirrors NearMeViewModel changes in a sectioned RecyclerView adapter that has one
 * NearMeStopPointSection per nearby stop. The constructor registers sectionModelViewListener on
 * the view model, which adds, removes or moves a section as stop responses are inserted, removed
 * or moved, and then redraws the whole list. itemModelViewListener is handed out through
 * getItemModelViewListener for item changes keyed by a section id, and it turns section-relative
 * indexes into absolute adapter positions. The fetch and state helpers pass one call to every
 * current section, and dispose unregisters from the view model.
 */
package de.quavatra.realtime.app.viewmodel.nearme;

import android.content.Context;

import de.quavatra.realtime.app.fragment.NearMeFragment;
import de.quavatra.realtime.app.model.nearme.NearMeStopInformation;
import de.quavatra.realtime.app.model.nearme.NearMeStopPointSection;
import de.quavatra.realtime.app.third_party.Section;
import de.quavatra.realtime.app.third_party.SectionedRecyclerViewAdapter;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.viewmodel.OnListViewModelChangedListener;
import de.quavatra.realtime.app.viewmodel.OnSectionedListViewModelChangedListener;

public class NearMeRecyclerAdapter extends SectionedRecyclerViewAdapter {
	private final static String TAG = NearMeRecyclerAdapter.class.getName();
	
	private final NearMeViewModel nearMeViewModel;
	private final NearMeFragment nearMeFragment;
	private final Context context;

	/**
	 * Keeps sections in the same order as nearMeViewModel.responses, because both are addressed by
	 * the same position.
	 */
	private final OnSectionedListViewModelChangedListener sectionModelViewListener = new OnSectionedListViewModelChangedListener() {
		@Override
		public void onViewModelChanged() {
			if (Log.V) Log.v(TAG, "onViewModelChanged()");
			notifyDataSetChanged();
		}

		@Override
		public void onSectionChanged(int sectionIndex) {
		}

		@Override
		public void onSectionRangeInserted(int startPosition, int itemCount) {
			if (Log.D) Log.d(TAG, "onSectionRangeInserted at position: " + startPosition);
			// Reads the new stop from the view model at startPosition, so the view model must
			// already hold the updated list when it fires; one section is added per call and
			// itemCount is not used.
			NearMeStopInformation nearMeStopInformation = nearMeViewModel.responses.get(startPosition);
			NearMeStopPointSection section = new NearMeStopPointSection(context, NearMeRecyclerAdapter.this, nearMeStopInformation);
			section.setListener(nearMeFragment);
			// The new section starts without footer or message and is put into LOADING state once
			// it has been added.
			section.setHasFooter(false);
			section.setHasMessage(false);
			// The section is keyed by its stop id, the same id that the item listener later passes
			// to getSectionHeaderAbsolutePosition.
			addSection(startPosition, nearMeStopInformation.getStopId(), section);
			section.setState(Section.State.LOADING);
            notifyDataSetChanged();
		}

		@Override
		public void onSectionRangeRemoved(int startPosition, int itemCount) {
			if (Log.D) Log.d(TAG, "onSectionRangeRemoved at position: " + startPosition);
			((NearMeStopPointSection) sections.get(startPosition)).stopFetchingData();
			removeSection(startPosition);
            notifyDataSetChanged();
		}

		@Override
		public void onSectionMoved(int fromPosition, int toPosition) {
			if (Log.D) Log.d(TAG, "onSectionMoved from position " + fromPosition + " to " + toPosition);
			moveSection(fromPosition, toPosition);
            notifyDataSetChanged();
		}
	};

	private final OnListViewModelChangedListener itemModelViewListener = new OnListViewModelChangedListener() {
		@Override
		public void onViewModelChanged() {
			if (Log.V) Log.v(TAG, "onViewModelChanged()");
			notifyDataSetChanged();
		}

		@Override
		public void onItemChanged(int index, String sectionId) {
            // Offsets the index by the section header's absolute position: with the header at 5
            // and index 2, position 7 is notified; -1 means no section has this id, so nothing is
            // notified.
            int sectionHeaderAbsolutePosition = getSectionHeaderAbsolutePosition(sectionId);
            if (sectionHeaderAbsolutePosition != -1) {
                if (Log.V) Log.v(TAG, "onItemChanged() at absolute position " + Integer.toString(sectionHeaderAbsolutePosition + index));
                notifyItemChanged(sectionHeaderAbsolutePosition + index);
            }
		}

		@Override
		public void onItemRangeInserted(int startIndex, int itemCount, String sectionId) {
            int sectionHeaderAbsolutePosition = getSectionHeaderAbsolutePosition(sectionId);
            // Same offset rule as onItemChanged: the inserted range starts at header position plus
            // startIndex and keeps itemCount.
            if (sectionHeaderAbsolutePosition != -1 ) {
                if (Log.V) Log.v(TAG, "onItemRangeInserted() at absolute position " + Integer.toString(sectionHeaderAbsolutePosition + startIndex) + " for stopId " + sectionId);
                notifyItemRangeInserted(sectionHeaderAbsolutePosition + startIndex, itemCount);
            }
		}

		@Override
		public void onItemRangeRemoved(int startIndex, int itemCount, String sectionId) {
            int sectionHeaderAbsolutePosition = getSectionHeaderAbsolutePosition(sectionId);
            if (sectionHeaderAbsolutePosition != -1 ) {
                if (Log.V) Log.v(TAG, "onItemRangeRemoved() at absolute position " + Integer.toString(sectionHeaderAbsolutePosition + startIndex) + " for stopId " + sectionId);
                notifyItemRangeRemoved(sectionHeaderAbsolutePosition + startIndex, itemCount);
            }
		}

		@Override
		public void onItemMoved(int fromIndex, int toIndex, String sectionId) {
            int sectionHeaderAbsolutePosition = getSectionHeaderAbsolutePosition(sectionId);
            if (sectionHeaderAbsolutePosition != -1 ) {
                if (Log.V) Log.v(TAG, "onItemMoved() from absolute position " + Integer.toString(sectionHeaderAbsolutePosition + fromIndex) + " to absolute position " + Integer.toString(sectionHeaderAbsolutePosition + toIndex) + " for stopId " + sectionId);
                // Both ends are shifted by the same header offset, so the move is expressed within
                // that one section.
                notifyItemMoved(sectionHeaderAbsolutePosition + fromIndex, sectionHeaderAbsolutePosition + toIndex);
            }
		}
	};

	public NearMeRecyclerAdapter(NearMeViewModel nearMeViewModel, NearMeFragment nearMeFragment) {
		// The context is the fragment's activity, so the fragment must be attached when the
		// adapter is built.
		context = nearMeFragment.getActivity();

		this.nearMeViewModel = nearMeViewModel;
		this.nearMeFragment = nearMeFragment;

		// Only the section listener is registered here; itemModelViewListener takes effect only
		// once its holder registers it.
		this.nearMeViewModel.addOnViewModelChangedListener(sectionModelViewListener);
	}

	public OnListViewModelChangedListener getItemModelViewListener() {
		return itemModelViewListener;
	}

	/**
	 * The cast relies on every section being a NearMeStopPointSection, which is the only kind
	 * onSectionRangeInserted creates.
	 */
	public void stopFetchingDataForAllSections() {
		for (Section section : sections) {
			((NearMeStopPointSection) section).stopFetchingData();
		}
	}

	public void startFetchingDataForAllSections() {
		for (Section section : sections) {
			((NearMeStopPointSection) section).startFetchingData();
		}
	}

	/**
	 * Applies the same state to every current section, for example LOADING before a new fetch
	 * round.
	 */
	public void setStateForAllSections(Section.State state) {
		for (Section section : sections) {
			section.setState(state);
		}
	}

	/**
	 * Only the section listener is removed here; stopping section fetches is a separate call to
	 * stopFetchingDataForAllSections.
	 */
	public void dispose() {
		if (Log.V) Log.v(TAG, "dispose()");

		nearMeViewModel.removeOnModelChangedListener(sectionModelViewListener);
	}
}
