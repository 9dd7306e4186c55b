/*
 * Holds a numeric value with its bit size, plus a string in data that is the only field marked as
 * an XML attribute. The Parcel constructor and writeToParcel move the three fields in a fixed
 * order: value, then size, then data.
 */
package de.quavatra.smartcardreader.backend.model.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Attribute;

public abstract class AbstractDataType implements Parcelable, DataType {

    private long value;

    private int size;

    @Attribute
    private String data;

    public AbstractDataType() {
        // Nothing to do
    }

    /**
     * Fields are read in the same order writeToParcel writes them. Changing one order without the
     * other would put bytes into the wrong fields.
     */
    public AbstractDataType(final Parcel in) {
        value = in.readLong();
        size = in.readInt();
        data = in.readString();
    }

    /**
     * Value and size are always set together, so getSize describes how many bits the stored value
     * came from.
     */
    @Override
    public void setValue(final long value, final int size) {
        this.value = value;
        this.size = size;
    }

    @Override
    public long getValue() {
        return value;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void setData(final String data) {
        this.data = data;
    }

    @Override
    public String getData() {
        return data;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This order must match the Parcel constructor.
        dest.writeLong(value);
        dest.writeInt(size);
        dest.writeString(data);
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
