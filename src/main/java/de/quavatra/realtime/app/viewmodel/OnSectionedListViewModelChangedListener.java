package de.quavatra.realtime.app.viewmodel;

/**
 * Receives the changes of a view model whose elements are shown as sections of a list.
 * Positions and counts are given in sections.
 */
public interface OnSectionedListViewModelChangedListener {

    /**
     * The whole list of sections has changed.
     */
    void onViewModelChanged();

    /**
     * The section at sectionIndex has changed.
     */
    void onSectionChanged(int sectionIndex);

    /**
     * itemCount sections have been inserted starting at startPosition.
     */
    void onSectionRangeInserted(int startPosition, int itemCount);

    /**
     * itemCount sections have been removed starting at startPosition.
     */
    void onSectionRangeRemoved(int startPosition, int itemCount);

    /**
     * The section at fromPosition has moved to toPosition.
     */
    void onSectionMoved(int fromPosition, int toPosition);
}
