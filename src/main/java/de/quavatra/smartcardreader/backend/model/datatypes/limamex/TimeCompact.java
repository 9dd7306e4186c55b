/*
 * Field type for compact times of day; AbstractDataType stores the raw minute count and bit size,
 * and this class adds only constructors and a creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * A time of day as the number of minutes since midnight.
 */
public class TimeCompact extends AbstractDataType {

    public TimeCompact() {
    }

    protected TimeCompact(Parcel in) {
        super(in);
    }

    /**
     * Read by reflection when a Parcel is unmarshalled, so the restored field is again a
     * TimeCompact.
     */
    public static final Parcelable.Creator<TimeCompact> CREATOR = new Parcelable.Creator<TimeCompact>() {
        @Override
        public TimeCompact createFromParcel(Parcel in) {
            return new TimeCompact(in);
        }

        @Override
        public TimeCompact[] newArray(int size) {
            return new TimeCompact[size];
        }
    };
}
