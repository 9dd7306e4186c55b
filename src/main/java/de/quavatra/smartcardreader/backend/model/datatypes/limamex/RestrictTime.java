/*
 * Field type for a contract's time restriction; value handling is inherited from AbstractDataType,
 * and this class adds only its type and Parcelable creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Code of a contract's time restriction.
 */
public class RestrictTime extends AbstractDataType {

    public RestrictTime() {
    }

    protected RestrictTime(Parcel in) {
        super(in);
    }

    /**
     * Each field type needs its own CREATOR so that a Parcel rebuilds it as a RestrictTime and not
     * the superclass.
     */
    public static final Parcelable.Creator<RestrictTime> CREATOR = new Parcelable.Creator<RestrictTime>() {
        @Override
        public RestrictTime createFromParcel(Parcel in) {
            return new RestrictTime(in);
        }

        @Override
        public RestrictTime[] newArray(int size) {
            return new RestrictTime[size];
        }
    };
}
