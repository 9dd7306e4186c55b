package de.quavatra.realtime.app.viewmodel;

import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.util.Log;

/**
 * An item attribute contains all relevant informations to display a list item.
 */
public class ItemAttributes extends BaseAttributes {
    private static final String TAG = ItemAttributes.class.getName();

    /**
     * A reusable instance for displaying the item's type.
     */
    public final Drawable avatar;
    /**
     * The item's title
     */
    public final String title;

    /**
     * Creates a new item attribute with the given data.
     *
     * @param itemType The list element type.
     * @param avatar   The list element avatar.
     * @param title    The list element title.
     */
    public ItemAttributes(int itemType, Drawable avatar, String title) {
        super(itemType);
        if (Log.V) {
            Log.v(TAG, "new ItemAttributes()");
        }
        this.avatar = avatar;
        this.title = title;
    }

    /**
     * Check two instances of ItemAttributes for equality.
     * If their titles are equal the method returns true.
     */
    @Override
    public boolean equals(Object o) {
        // Equality depends only on title; itemType, id and avatar are ignored. A null title throws
        // NullPointerException when compared with another instance of this class.
        return this == o || !(o == null || getClass() != o.getClass()) && this.title.equals(((ItemAttributes) o).title);
    }

    @Override
    public int hashCode() {
        // Hashes the title alone to match equals. A null title throws here as well.
        return this.title.hashCode();
    }
}
