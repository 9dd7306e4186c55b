/*
 * Field type for plain integer fields; the raw value and its bit size are stored by
 * AbstractDataType, and this class only adds its type and creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * An integer field; shown signed within its bit size.
 */
public class Int extends AbstractDataType {

    public Int() {
    }

    protected Int(Parcel in) {
        super(in);
    }

    /**
     * Read by reflection when unparcelling, so the restored field stays an Int.
     */
    public static final Parcelable.Creator<Int> CREATOR = new Parcelable.Creator<Int>() {
        @Override
        public Int createFromParcel(Parcel in) {
            return new Int(in);
        }

        @Override
        public Int[] newArray(int size) {
            return new Int[size];
        }
    };
}
