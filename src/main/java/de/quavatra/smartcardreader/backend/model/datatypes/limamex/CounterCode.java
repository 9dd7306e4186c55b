/*
 * Field type for a contract's counter code; value storage and Parcel reading are inherited from
 * AbstractDataType, and this class only carries its own type and creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Code telling how a contract's counter is used.
 */
public class CounterCode extends AbstractDataType {

    public CounterCode() {
    }

    protected CounterCode(Parcel in) {
        super(in);
    }

    /**
     * Each subclass needs its own CREATOR so that unparcelling rebuilds a CounterCode and not a
     * bare superclass.
     */
    public static final Parcelable.Creator<CounterCode> CREATOR = new Parcelable.Creator<CounterCode>() {
        @Override
        public CounterCode createFromParcel(Parcel in) {
            return new CounterCode(in);
        }

        @Override
        public CounterCode[] newArray(int size) {
            return new CounterCode[size];
        }
    };
}
