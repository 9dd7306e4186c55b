package de.quavatra.realtime.app.viewmodel;

/**
 * Receives the changes of a list view model. The positions are adapter positions; sectionId
 * names the section (stop id) the list belongs to, or is empty for a list outside a section.
 */
public interface OnListViewModelChangedListener {

    /**
     * The whole list has changed.
     */
    void onViewModelChanged();

    /**
     * The item at position has changed.
     */
    void onItemChanged(int position, String sectionId);

    /**
     * itemCount items have been inserted starting at positionStart.
     */
    void onItemRangeInserted(int positionStart, int itemCount, String sectionId);

    /**
     * itemCount items have been removed starting at positionStart.
     */
    void onItemRangeRemoved(int positionStart, int itemCount, String sectionId);

    /**
     * The item at fromPosition has moved to toPosition.
     */
    void onItemMoved(int fromPosition, int toPosition, String sectionId);
}
