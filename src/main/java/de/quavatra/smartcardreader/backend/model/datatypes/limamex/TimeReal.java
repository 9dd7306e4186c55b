/*
 * Field type for combined date and time values; the raw second count is held by AbstractDataType,
 * and this class adds its own type and Parcelable creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * A date and time as the number of seconds since 1997-01-01 00:00:00.
 */
public class TimeReal extends AbstractDataType {

    public TimeReal() {
    }

    protected TimeReal(Parcel in) {
        super(in);
    }

    /**
     * Each subclass needs its own CREATOR so that unparcelling yields a TimeReal instead of the
     * superclass type.
     */
    public static final Parcelable.Creator<TimeReal> CREATOR = new Parcelable.Creator<TimeReal>() {
        @Override
        public TimeReal createFromParcel(Parcel in) {
            return new TimeReal(in);
        }

        @Override
        public TimeReal[] newArray(int size) {
            return new TimeReal[size];
        }
    };
}
