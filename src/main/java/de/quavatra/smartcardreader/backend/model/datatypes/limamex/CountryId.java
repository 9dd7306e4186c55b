/*
 * Field type for the country field; AbstractDataType holds the value and size, and this class adds
 * only the constructors and the Parcelable creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Country as ISO 3166 numeric code in BCD digits.
 */
public class CountryId extends AbstractDataType {

    public CountryId() {
    }

    protected CountryId(Parcel in) {
        super(in);
    }

    /**
     * Found by reflection when a Parcel is read back, so the restored object keeps the CountryId
     * type.
     */
    public static final Parcelable.Creator<CountryId> CREATOR = new Parcelable.Creator<CountryId>() {
        @Override
        public CountryId createFromParcel(Parcel in) {
            return new CountryId(in);
        }

        @Override
        public CountryId[] newArray(int size) {
            return new CountryId[size];
        }
    };
}
