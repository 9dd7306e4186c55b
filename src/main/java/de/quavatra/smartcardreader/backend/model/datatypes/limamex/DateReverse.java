/*
 * Field type for reversed dates; the stored value is kept as read in AbstractDataType, and the
 * interpreters that read it handle the xor.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * A date as the number of days since 1997-01-01, stored xor 0x3FFF.
 */
public class DateReverse extends AbstractDataType {

    public DateReverse() {
    }

    protected DateReverse(Parcel in) {
        super(in);
    }

    /**
     * Looked up by reflection during unparcelling, so a restored field is again a DateReverse and
     * is interpreted as one.
     */
    public static final Parcelable.Creator<DateReverse> CREATOR = new Parcelable.Creator<DateReverse>() {
        @Override
        public DateReverse createFromParcel(Parcel in) {
            return new DateReverse(in);
        }

        @Override
        public DateReverse[] newArray(int size) {
            return new DateReverse[size];
        }
    };
}
