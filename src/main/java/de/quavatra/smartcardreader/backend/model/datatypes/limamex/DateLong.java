/*
 * Field type for four-byte long dates; all state and Parcel reading come from AbstractDataType,
 * and only the type, constructors and creator are added here.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * A date as BCD digits YYYYMMDD in four bytes.
 */
public class DateLong extends AbstractDataType {

    public DateLong() {
    }

    protected DateLong(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DateLong> CREATOR = new Parcelable.Creator<DateLong>() {
        @Override
        public DateLong createFromParcel(Parcel in) {
            return new DateLong(in);
        }

        @Override
        public DateLong[] newArray(int size) {
            return new DateLong[size];
        }
    };
}
