/*
 * Field type for a contract's restriction code; AbstractDataType holds the value, and this class
 * supplies only the constructors and a Parcelable creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Code of a contract's restriction.
 */
public class RestrictCode extends AbstractDataType {

    public RestrictCode() {
    }

    protected RestrictCode(Parcel in) {
        super(in);
    }

    /**
     * Static CREATOR read by Android when unparcelling, so the restored object keeps the
     * RestrictCode type.
     */
    public static final Parcelable.Creator<RestrictCode> CREATOR = new Parcelable.Creator<RestrictCode>() {
        @Override
        public RestrictCode createFromParcel(Parcel in) {
            return new RestrictCode(in);
        }

        @Override
        public RestrictCode[] newArray(int size) {
            return new RestrictCode[size];
        }
    };
}
