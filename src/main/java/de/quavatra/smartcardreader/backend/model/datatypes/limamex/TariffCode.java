/*
 * Field type for a contract's tariff code; state and Parcel reading come from AbstractDataType,
 * and this class only adds a distinct type.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Code of a contract's tariff.
 */
public class TariffCode extends AbstractDataType {

    public TariffCode() {
    }

    protected TariffCode(Parcel in) {
        super(in);
    }

    /**
     * The CREATOR lets a Parcel rebuild a TariffCode; it is looked up by name, so it must stay
     * public and static.
     */
    public static final Parcelable.Creator<TariffCode> CREATOR = new Parcelable.Creator<TariffCode>() {
        @Override
        public TariffCode createFromParcel(Parcel in) {
            return new TariffCode(in);
        }

        @Override
        public TariffCode[] newArray(int size) {
            return new TariffCode[size];
        }
    };
}
