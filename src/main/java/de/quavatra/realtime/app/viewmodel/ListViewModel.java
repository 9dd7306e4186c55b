package de.quavatra.realtime.app.viewmodel;

import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A {@link ListViewModel} is a class responsible for handling an
 * arbitrary number of items that can be displayed in a list and keeps the list
 * data independent from further data manipulation or binding steps handled by
 * the view, the view holder and the adapter.
 */
public abstract class ListViewModel<T extends BaseAttributes> {
    private static final String TAG = ListViewModel.class.getName();

    /**
     * This is the initial capacity only; the list grows past 256 as needed.
     */
    private static final int DEFAULT_ITEM_ATTRIBUTES_LIST_CAPACITY = 256;

    /**
     * Listeners are notified in the order they were added. A listener added twice is notified
     * twice, and each remove drops only its first occurrence.
     */
    private final ArrayList<OnListViewModelChangedListener> listeners = new ArrayList<>();

    private final ArrayList<T> itemAttributes = new ArrayList<>(DEFAULT_ITEM_ATTRIBUTES_LIST_CAPACITY);

    /**
     * Subscribe an instance of {@link OnListViewModelChangedListener} to receive
     * the various notification events from pushed by the {@link ListViewModel}
     *
     * @param listener The instance to be added to the listener list.
     */
    public void addOnViewModelChangedListener(OnListViewModelChangedListener listener) {
        if (Log.V) {
            Log.v(TAG, "addOnViewModelChangedListener()");
        }
        // Null listeners are ignored, so the notification loops need no null check.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Remove an existing subscribed instance of {@link OnListViewModelChangedListener}
     *
     * @param listener The instance to be removed from the listener list.
     */
    public void removeOnViewModelChangedListener(OnListViewModelChangedListener listener) {
        if (Log.V) {
            Log.v(TAG, "removeOnViewModelChangedListener()");
        }
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Call this method after you've made changes that needs recalculating of the
     * {@link ListViewModel}.
     * <em>This is not about
     * the recalculation of the adapter functionality and the updating of the UI.</em>
     * Just that the {@link ListViewModel} elements are up-to-date for the following
     * adapter operations.
     */
    public void fireViewModelChanged() {
        if (Log.V) {
            Log.v(TAG, "fireViewModelChanged()");
        }
        // Iterates the live listener list. A listener that adds or removes listeners inside its
        // callback makes this loop throw ConcurrentModificationException.
        for (OnListViewModelChangedListener listener : listeners) {
            listener.onViewModelChanged();
        }
    }

    /**
     * Call this method for items in the {@link ListViewModel} when you have changed
     * the data in one of your managed elements and want to inform the adapter.
     *
     * @param position The position in the {@link ListViewModel} that changed.
     */
    public void fireItemChanged(int position) {
        if (Log.V) {
            Log.v(TAG, "fireItemChanged()");
        }
        for (OnListViewModelChangedListener listener : listeners) {
            listener.onItemChanged(position, "");
        }
    }

    /**
     * Call this method when items have been added to the {@link ListViewModel}.
     *
     * @param positionStart Start position where the items were added.
     * @param itemCount     Number of added items.
     */
    public void fireItemRangeInserted(int positionStart, int itemCount) {
        // The add and remove methods never notify. Call this afterwards with the range that was
        // actually inserted.
        if (Log.V) {
            Log.v(TAG, "fireItemRangeInserted()");
        }
        for (OnListViewModelChangedListener listener : listeners) {
            listener.onItemRangeInserted(positionStart, itemCount, "");
        }
    }

    /**
     * Call this method when items have been removed from the {@link ListViewModel}.
     *
     * @param positionStart Start position where the items were removed.
     * @param itemCount     Number of removed items.
     */
    public void fireItemRangeRemoved(int positionStart, int itemCount) {
        if (Log.V) {
            Log.v(TAG, "fireItemRangeRemoved()");
        }
        for (OnListViewModelChangedListener listener : listeners) {
            listener.onItemRangeRemoved(positionStart, itemCount, "");
        }
    }

    /**
     * Return all item attributes managed by this {@link ListViewModel}.
     *
     * @return A list of all {@link ItemAttributes} within this class
     */
    public ArrayList<T> getAllItemAttributes() {
        if (Log.V) {
            Log.v(TAG, "getAllItemAttributes()");
        }
        // Returns a shallow copy. Changing the returned list does not affect the model, but the
        // elements themselves are shared.
        return new ArrayList<>(itemAttributes);
    }

    /**
     * Add an item to the {@link ListViewModel}.
     *
     * @param item the item that needs to be added
     * @return true if successful or false if not
     */
    public boolean addItem(T item) {
        if (Log.V) {
            Log.v(TAG, "addItemAttributes()");
        }
        // ArrayList.add always returns true, and null items are accepted. A null item makes
        // getItemType and getItemId throw at that position.
        return itemAttributes.add(item);
    }

    /**
     * Add an item to a specific position in the {@link ListViewModel}.
     *
     * @param position The position within this list as zero-based index.
     * @param item     The item that needs to be added.
     */
    public void addItem(int position, T item) {
        if (Log.V) {
            Log.v(TAG, "addItemAttributes()");
        }
        // Throws IndexOutOfBoundsException unless 0 <= position <= getItemCount(). A position
        // equal to the count appends.
        itemAttributes.add(position, item);
    }

    /**
     * Appends the items to the end of the {@link ListViewModel}.
     *
     * @param items items to be added
     */
    public boolean addAllItems(Collection<? extends T> items) {
        if (Log.V) {
            Log.v(TAG, "addAllItems()");
        }
        // Returns false only for an empty collection.
        return itemAttributes.addAll(items);
    }

    /**
     * Inserts the items to the given position of the {@link ListViewModel}.
     *
     * @param position Position to insert the new elements
     * @param items    items to be added
     */
    public boolean addAllItems(int position, Collection<? extends T> items) {
        if (Log.V) {
            Log.v(TAG, "addAllItems()");
        }
        // Accepts the same position range as addItem(int, T).
        return itemAttributes.addAll(position, items);
    }


    /**
     * Remove an specific item from the {@link ListViewModel}.
     *
     * @param position position of the item
     * @return the removed item
     */
    public T removeItem(int position) {
        if (Log.V) {
            Log.v(TAG, "removeItemAttributes()");
        }
        // Unlike the getters, an invalid position throws IndexOutOfBoundsException instead of
        // returning a default.
        return itemAttributes.remove(position);
    }

    /**
     * Removes all items
     */
    public void clearItems() {
        if (Log.V) {
            Log.v(TAG, "clearItems()");
        }
        itemAttributes.clear();
    }

    /**
     * Returns the number of elements of this list
     *
     * @return the number of element of this list
     */
    public int getItemCount() {
        if (Log.V) {
            Log.v(TAG, "getItemCount()");
        }
        return itemAttributes.size();
    }

    /**
     * Return the item type for the view that can be used to bind the correct
     * view holder to the item's view in the adapter.
     *
     * @param position The position of the items within the adapter's data set
     * @return The type of the item at <em>position</em>
     */
    public int getItemType(int position) {
        if (Log.V) {
            Log.v(TAG, "getItemViewType()");
        }
        // An out-of-range position returns INVALID_ITEM_TYPE (-1) and logs an error instead of
        // throwing.
        int itemType = BaseAttributes.INVALID_ITEM_TYPE;
        if (isValidPosition(position)) {
            itemType = itemAttributes.get(position).itemType;
        } else {
            if (Log.E) {
                Log.e(TAG, "getItemViewType() - " + position + " is an invalid index, The view model only has "
                        + itemAttributes.size() + " items.");
            }
        }
        return itemType;
    }

    /**
     * Get the ViewHolder related ID for the position in the adapter.
     * If this item has no ID, this method will return {@link BaseAttributes#NO_ID}.
     *
     * @param position Adapter position to query
     * @return the stable ID of the item at position
     */
    public long getItemId(int position) {
        // An out-of-range position returns NO_ID, as does an item created without an id, so -1
        // cannot tell the two apart.
        long itemId = BaseAttributes.NO_ID;
        if (isValidPosition(position)) {
            itemId = itemAttributes.get(position).id;
        } else {
            if (Log.E) {
                Log.e(TAG, "getItemViewType() - " + position + " is an invalid index, The view model only has "
                        + itemAttributes.size() + " items.");
            }
        }
        return itemId;
    }

    /**
     * Check if the given position is valid or not.
     *
     * @param position The position to be checked
     * @return Returns only true if the given position is not negative and smaller than {@link #getItemCount()}.
     */
    public boolean isValidPosition(int position) {
        if (Log.V) {
            Log.v(TAG, "isValidPosition()");
        }
        return (position >= 0) && (position < itemAttributes.size());
    }


    /**
     * Get the {@link ItemAttributes} at the specific position.
     *
     * @param position the items position
     * @return the {@link ItemAttributes} at this position or null if this position is invalid
     */
    public T getItemAttributes(int position) {
        if (Log.V) {
            Log.v(TAG, "getItemAttributes()");
        }
        // Returns null for an invalid position; callers must check before use.
        return isValidPosition(position) ? itemAttributes.get(position) : null;
    }



}
