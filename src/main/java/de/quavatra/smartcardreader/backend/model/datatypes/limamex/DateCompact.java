/*
 * Field type for compact dates; the raw day count and its bit size sit in AbstractDataType, and
 * this class adds only constructors and a Parcelable creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * A date as the number of days since 1997-01-01.
 */
public class DateCompact extends AbstractDataType {

    public DateCompact() {
    }

    protected DateCompact(Parcel in) {
        super(in);
    }

    /**
     * Android's unparcelling looks up this static CREATOR by name, so each field type has to
     * declare its own.
     */
    public static final Parcelable.Creator<DateCompact> CREATOR = new Parcelable.Creator<DateCompact>() {
        @Override
        public DateCompact createFromParcel(Parcel in) {
            return new DateCompact(in);
        }

        @Override
        public DateCompact[] newArray(int size) {
            return new DateCompact[size];
        }
    };
}
