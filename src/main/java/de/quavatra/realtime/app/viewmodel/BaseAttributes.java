package de.quavatra.realtime.app.viewmodel;

/**
 * The common and required attributes that every {@link ListViewModel} element
 * has.
 */
public class BaseAttributes {
    /**
     * Will be used as a indicator for a
     * {@link de.quavatra.realtime.app.viewmodel.ListViewModel} if a particular
     * position doesn't hold any elements.
     */
    public static final int INVALID_ITEM_TYPE = -1;
    /**
     * Will be used to indicate that a {@link ListViewModel} element has no ID.
     */
    public static final long NO_ID = -1;

    /**
     * The type of a {@link ListViewModel} element.
     */
    public final int itemType;
    /**
     * The ID of a {@link ListViewModel} element.
     */
    public final long id;

    /**
     * Creates a new {@link BaseAttributes} instance without an id.
     *
     * @param itemType The type of the list element.
     */
    public BaseAttributes(int itemType) {
        // Delegates so both constructors share one assignment path. The element gets NO_ID (-1),
        // the same value ListViewModel.getItemId returns for an out-of-range position.
        this(itemType, NO_ID);
    }

    /**
     * Creates a new {@link BaseAttributes} instance with the given id.
     *
     * @param itemType The type of the list element
     * @param id       The id of the list element
     */
    public BaseAttributes(int itemType, long id) {
        super();
        // Both fields are final, so an element's type and id cannot change after construction. To
        // change them, replace the element in the list.
        this.itemType = itemType;
        this.id = id;
    }

    @Override
    public String toString() {
        return "BaseAttributes{" +
                "itemType=" + itemType +
                ", id=" + id +
                '}';
    }
}
