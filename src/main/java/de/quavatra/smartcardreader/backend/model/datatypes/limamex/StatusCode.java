/*
 * Field type for a contract's status code; the raw value and size sit in AbstractDataType, and
 * only constructors and a creator are added.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Code of a contract's status.
 */
public class StatusCode extends AbstractDataType {

    public StatusCode() {
    }

    protected StatusCode(Parcel in) {
        super(in);
    }

    /**
     * Android reads this CREATOR by reflection so that unparcelling returns a StatusCode.
     */
    public static final Parcelable.Creator<StatusCode> CREATOR = new Parcelable.Creator<StatusCode>() {
        @Override
        public StatusCode createFromParcel(Parcel in) {
            return new StatusCode(in);
        }

        @Override
        public StatusCode[] newArray(int size) {
            return new StatusCode[size];
        }
    };
}
